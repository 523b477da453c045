/*
 * Builds the reply to an info query that reports the current linear channel. It returns the
 * channel URL and id inside a companion response info element.
 */
package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * The servcie is for the client on the TV
 * send the currentChannelUrl and currentChannelId
 *
 */
public class InfoQueryACKLinear extends IQ {
	
	private final String xml;
	
	public String getChildElementXML() {
		return xml;
	}
	
	public InfoQueryACKLinear() {
		// With no arguments the child element is empty, so the IQ carries no payload.
		xml = "";
	}
	
	public InfoQueryACKLinear(String currentChannelUrl, 
							  String currentChannelId) {
		// Values are joined in without escaping, so callers must pass text that is already valid
		// inside an XML element.
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n" +                 
				"<response>\n" +                                          
				"<info>\n" +                                              
				"<currentChannelUrl>" + currentChannelUrl + "</currentChannelUrl>\n" + 
				"<currentChannelId>" + currentChannelId + "</currentChannelId>\n" +     
				"</info>\n" +                                             
				"</response>\n" +                                         
				"</companion>";                                  		
	}


}
