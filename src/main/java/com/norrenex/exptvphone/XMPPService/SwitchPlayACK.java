package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * For VOD Switch
 * Acknowledgement of a switch play request
 *
 */
public class SwitchPlayACK extends IQ {
	private final String xml;
	
	public SwitchPlayACK() {
		xml = "";
	}
	
	/**
	 * Builds a response with the given response code and text.
	 * @param respCode
	 * @param respText
	 */
	public SwitchPlayACK(String respCode, String respText) {
		// respCode and respText are inserted verbatim, so the caller escapes them for XML.
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n"+
				"<response>\n" +
				"<responseCode>" + respCode + "</responseCode>\n" +
				"<responseText>" + respText + "</responseText>\n" +
				"</response>\n" +
				"</companion>\n";
	}

	public String getChildElementXML() {
		return xml;
	}
	
}
