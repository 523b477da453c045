/*
 * Builds the switch play acknowledgement that reports only the current NPT. The start NPT string
 * is given as currentNPT inside a companion response info element.
 */
package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.packet.IQ;

/**
 * 
 * For VOD Switch
 * Acknowledgement carrying the current NPT
 * 
 */
public class SwitchPlayACKNPT extends IQ {
	
	private final String xml;
	
	public SwitchPlayACKNPT(String startNPT) {	
		xml = "<companion xmlns='http://protocol.cisco.com/companion/1.0'>\n"+
			    "<response>\n"+
			    "<info>\n"+
			    "<currentNPT>" + startNPT + "</currentNPT>\n"+
			    "</info>\n"+
			    "</response>\n"+
			    "</companion>\n";                   
	}

	public String getChildElementXML() {
		return xml;
	}
}
