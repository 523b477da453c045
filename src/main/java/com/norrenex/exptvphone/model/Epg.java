/*
 * Holds one day's guide as HttpUtils.getTodayEpgList parses it: the date text from the answer and
 * its programmes in answer order.
 */
package com.norrenex.exptvphone.model;

import java.util.ArrayList;

/**
 * The programme guide of one channel for one day; the date is "yyyy-MM-dd" text.
 */
public class Epg {
	private String dateFormated;
	private ArrayList<Program> epgList;

	public Epg(String dateFormated, ArrayList<Program> epgList) {
		this.dateFormated = dateFormated;
		this.epgList = epgList;
	}

	public ArrayList<Program> getEpgList() {
		return epgList;
	}

	public String getDateFormated() {
		return dateFormated;
	}
}
