/*
 * Holds one guide entry as the portal sends it. HttpUtils.toPrograms builds these from the
 * broadcastStartAt and fullTitle fields of each JSON object.
 */
package com.norrenex.exptvphone.model;

/**
 * One programme of a channel's guide; the start is "yyyy-MM-dd'T'HH:mm:ss" text.
 */
public class Program {
	private String broadcastStartAt;
	private String fullTitle;

	public Program(String broadcastStartAt, String fullTitle) {
		this.broadcastStartAt = broadcastStartAt;
		this.fullTitle = fullTitle;
	}

	public String getBroadcastStartAt() {
		return broadcastStartAt;
	}

	public String getFullTitle() {
		return fullTitle;
	}
}
