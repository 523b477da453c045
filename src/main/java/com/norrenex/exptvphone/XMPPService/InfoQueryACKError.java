package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Error acknowledgement for an info query: no child element content, only the error element that
 * an error IQ must carry (a server drops an error IQ without it).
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
		setError(new XMPPError(XMPPError.Condition.item_not_found));
	}
	

}
