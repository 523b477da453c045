/*
 * Holds one stream entry. HttpUtils.getChannelUrl adds one per JSON object of a channel's
 * resources answer.
 */
package com.norrenex.exptvphone.model;

/**
 * A stream resource of a channel: its type (e.g. "hls") and address.
 */
public class Resource {
	private String type;
	private String url;

	public Resource(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
