package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * The class LinearSwitchIQPacket is for the linear channel service used by the client on the TV side.
 *
 */
public class LinearSwitchIQPacket extends IQ {
	
	private final String xml;

	public String getChildElementXML() {
		return xml;
	}
	
	public LinearSwitchIQPacket() {
		xml = "";
	}
	
	/**
	 * IQPacketProvider passes the escaped inner content it parsed, which this wraps in companion
	 * again.
	 */
	public LinearSwitchIQPacket(String body) {
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n"+ 
					body + "\n" + 
				"</companion>";
	}
	
	/**
	 * Builds a play request for the given channel.
	 * @param channelUrL
	 * @param channelId
	 */
	public LinearSwitchIQPacket(String channelUrL, String channelId) {
			// The values are not escaped, and unlike the body constructor this output ends with a
			// newline.
			xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n" + 
 				  "<play>\n" + 
 				  "<channelUrl>" + channelUrL + "</channelUrl>\n" + 
 				  "<channelId>" + channelId + "</channelId>\n" + 
 				  "</play>\n" + 
 				  "</companion>\n";
	} 
}
