/*
 * Carries a programme and the row views it belongs to in one object, so both can travel as a
 * single message payload to the code that writes the row.
 */
package com.norrenex.exptvphone.model;

/**
 * Pairs a channel row's views with its now-playing programme (HttpLive message 101).
 */
public class MessageHolder {
	private Program nowPlayingProgram;
	private ViewHolder viewHolder;

	public MessageHolder(Program nowPlayingProgram, ViewHolder viewHolder) {
		this.nowPlayingProgram = nowPlayingProgram;
		this.viewHolder = viewHolder;
	}

	public Program getNowPlayingProgram() {
		return nowPlayingProgram;
	}

	public ViewHolder getViewHolder() {
		return viewHolder;
	}
}
