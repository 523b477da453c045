/*
 * Holds a VOD switch IQ child element. It is either empty, a received body rewrapped in a
 * companion element as IQPacketProvider produces, or a play request built from content URL, id and
 * start NPT.
 */
package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * The class VODSwitchIQPacket is for the VOD service used by the client on the TV side.
 *
 */
public class VODSwitchIQPacket extends IQ {
	
	private final String xml;

	public String getChildElementXML() {
		return xml;
	}
	
	public VODSwitchIQPacket() {
		xml = "";
	}
	
	/**
	 * The body must be inner XML without its own companion element, because this constructor adds
	 * one.
	 */
	public VODSwitchIQPacket(String body) {
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n" +
				body + "\n"+
				"</companion>";
	}

	public VODSwitchIQPacket(String contentUrl, String contentId, String startNPT) {
					xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n" +
							"<play>\n" +
							"<contentUrl>" + contentUrl + "</contentUrl>\n" +
							"<contentId>" + contentId + "</contentId>\n" +
							"<startNPT>" + startNPT + "</startNPT>\n" +
							"</play>\n" +
							"</companion>\n";
	}

}
