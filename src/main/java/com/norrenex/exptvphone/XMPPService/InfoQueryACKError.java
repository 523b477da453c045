package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * Error acknowledgement for an info query, carrying no child element content.
 *
 */
public class InfoQueryACKError extends IQ {
	
	/**
	 * Always empty, so the IQ carries no child element.
	 */
	private final String xml;
	
	public String getChildElementXML() {
		return xml;
	}
	
	public InfoQueryACKError() {
		xml = "";
	}
	

}
