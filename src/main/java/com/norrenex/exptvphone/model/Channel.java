/*
 * Plain holder of one channel as HttpUtils.getChannelList builds it from the portal's JSON. Every
 * field is set once by the constructor and only read afterwards.
 */
package com.norrenex.exptvphone.model;

import java.util.ArrayList;

/**
 * A live channel of the TV portal's channel list.
 */
public class Channel {
	private String id;
	private String num;
	private String name;
	private String logoUrl;
	private ArrayList<String> categories;
	/**
	 * Both endpoints are used as full addresses: HttpUtils only appends a query string to them,
	 * "?date=" for the guide and "?userId=" for the streams.
	 */
	private String programsEndPoint;
	private String resourcesEndPoint;

	public Channel(String id, String num, String name, String logoUrl,
			ArrayList<String> categories, String programsEndPoint,
			String resourcesEndPoint) {
		this.id = id;
		this.num = num;
		this.name = name;
		this.logoUrl = logoUrl;
		this.categories = categories;
		this.programsEndPoint = programsEndPoint;
		this.resourcesEndPoint = resourcesEndPoint;
	}

	public String getId() {
		return id;
	}

	public String getNum() {
		return num;
	}

	public String getName() {
		return name;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	public String getProgramsEndPoint() {
		return programsEndPoint;
	}

	public String getResourcesEndPoint() {
		return resourcesEndPoint;
	}
}
