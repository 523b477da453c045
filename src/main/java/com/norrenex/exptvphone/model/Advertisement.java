/*
 * Holders for the ads answer built by HttpUtils.getAdList: each ad keeps its list of pictures, and
 * each picture keeps its address and its aspect text.
 */
package com.norrenex.exptvphone.model;

import java.util.ArrayList;

/**
 * A start-up ad with its backgrounds, one per screen aspect.
 */
public class Advertisement {
	/**
	 * Held as given, and getPicList returns this same list, so changes a caller makes to it show
	 * here.
	 */
	private ArrayList<Background> picList;

	public Advertisement(ArrayList<Background> picList) {
		this.picList = picList;
	}

	public ArrayList<Background> getPicList() {
		return picList;
	}

	/**
	 * One picture of an ad; releasedAt carries its aspect (height / width) as text, e.g. "1.78".
	 */
	public static class Background {
		private String url;
		private String releasedAt;

		public Background(String url, String releasedAt) {
			this.url = url;
			this.releasedAt = releasedAt;
		}

		public String getUrl() {
			return url;
		}

		public String getReleasedAt() {
			return releasedAt;
		}
	}
}
