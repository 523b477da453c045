package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * The class InforQueryIQPacket is the info query sent to the client on the TV side.
 *
 */
public class InforQueryIQPacket extends IQ{
	
	private final String xml;
	
	public String getChildElementXML() {
		return xml;
	}

	public InforQueryIQPacket() {
		// The default query carries only an empty info element.
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n" +
				"<info/>\n" +
				"</companion>";
	}
	
	/**
	 * body is inserted verbatim and must be well-formed XML to keep the companion element valid.
	 */
	public InforQueryIQPacket(String body) {
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n"+
				body + "\n" + 
				"</companion>";
	}
}
