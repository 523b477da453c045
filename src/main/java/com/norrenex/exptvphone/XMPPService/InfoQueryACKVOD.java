/*
 * Builds the reply to an info query that reports the current VOD playback state. It gives the
 * content URL and id, the NPT position and the play scale, nested as companion, response and info.
 */
package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * For VOD Switch
 * The info query response carrying the current content url, id, NPT and scale
 *
 */
public class InfoQueryACKVOD extends IQ {
	
	private final String xml;
	
	public String getChildElementXML() {
		return xml;
	}
	
	public InfoQueryACKVOD() {
		xml = "";
	}
	
	public InfoQueryACKVOD(String currentContentUrl, 
			               String currentContentId,
			               String currentNPT,
			               String currentScale) {
		// Each value sits verbatim between its tags, so a null argument shows up as the text null
		// and markup characters are not escaped.
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n" +   
				"<response>\n" +                                          
				"<info>\n" +                                              
				"<currentContentUrl>" + currentContentUrl + "</currentContentUrl>\n" +         
				"<currentContentId>" + currentContentId + "</currentContentId>\n" +      
				"<currentNPT>" + currentNPT + "</currentNPT>\n" +                   
				"<currentScale>" + currentScale + "</currentScale>\n" +                 
				"</info>\n" +                                             
				"</response>\n" +                                         
				"</companion>";                                                     
	}

}
