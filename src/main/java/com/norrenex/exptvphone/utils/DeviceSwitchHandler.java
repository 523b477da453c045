/*
 * SAX handler for the device-switch answer. It collects each element's text and, at the closing
 * tag, turns result into an index and keeps a non-empty playUrl. HttpUtils runs the parse and sets
 * the connection-error code itself when the request or the parse fails.
 */
package com.norrenex.exptvphone.utils;

import com.norrenex.exptvphone.TVAtHandApp;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the portal's device-switch answer, e.g.
 * &lt;deviceSwitch&gt;&lt;result&gt;success&lt;/result&gt;&lt;playUrl&gt;...&lt;/playUrl&gt;&lt;/deviceSwitch&gt;.
 * The result is the index of its name in TVAtHandApp.respCodeString.
 */
public class DeviceSwitchHandler extends DefaultHandler {

	static final int RESULT_CONNECTION_ERROR = 5;
	static final int RESULT_UNKNOWN = 6;

	/**
	 * Stays RESULT_UNKNOWN when the answer has no result element.
	 */
	private int result = RESULT_UNKNOWN;
	private String playUrl = null;
	private StringBuilder text = new StringBuilder();

	public int getResult() {
		return result;
	}

	void setResult(int result) {
		this.result = result;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if ("result".equals(qName)) {
			result = RESULT_UNKNOWN;
			String[] names = TVAtHandApp.getInstance().respCodeString;
			// A later equal name overrides an earlier one. No match leaves RESULT_UNKNOWN, which
			// HttpUtils counts as failure because it accepts only 0.
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(value))
					result = i;
			}
		} else if ("playUrl".equals(qName) && value.length() > 0) {
			playUrl = value;
		}
	}
}
