/*
 * Turns the child element of an incoming IQ into either a VOD switch packet or a linear switch
 * packet. parseIQ reads the pull parser event by event and rebuilds the inner XML into a buffer.
 * It also notes which marker element it has seen. On the closing companion tag it hands the
 * buffered body to the matching packet class, which wraps it in a new companion element.
 */
package com.norrenex.exptvphone.XMPPService;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class IQPacketProvider implements IQProvider {
	private static final String TAG = "IQPacketProvider";
	/**
	 * The VOD Switch IQPacket
	 */
	private final static  int XMPP_IQ_VODSWITCH = 0;
	/**
	 * The Linear Switch IQPacket
	 */
	private final static int XMPP_IQ_LINEARSWITCH = 1;
	private final static int XMPP_IQ_NONE = 2;
	private int packetType;
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		StringBuffer bf = new StringBuffer();

		// default identifier
		packetType = XMPP_IQ_NONE;
		
		
		while(true) {
			switch(parser.next()) {
			case XmlPullParser.START_TAG:
				// Start tags are rebuilt from the name alone, so attributes on inner elements are
				// lost from the body.
				bf.append('<').append(parser.getName()).append('>');
				
				// The last marker tag seen decides the type, so a body with contentId after
				// currentChannelId becomes a VOD switch.
				if("contentId".equals(parser.getName())) {
					packetType = XMPP_IQ_VODSWITCH;
				}
				
				if("currentChannelId".equals(parser.getName())) {
					packetType = XMPP_IQ_LINEARSWITCH;
				}
				
				break;
			case XmlPullParser.TEXT:
				bf.append(StringUtils.escapeForXML(parser.getText()));
				break;
			case XmlPullParser.END_TAG:
				if("companion".equals(parser.getName()))
				{
					if(packetType == XMPP_IQ_VODSWITCH) {
						return new VODSwitchIQPacket(bf.toString().trim());						
					} else {
						// any packet that is not a VOD switch is treated as a linear switch;
						// bf holds the inner content of the companion node
						if(packetType == XMPP_IQ_LINEARSWITCH) {
							Log.i(TAG, "entering into parseIQ()............................");
						}
						
						return new LinearSwitchIQPacket(bf.toString().trim());						
					}
					
				}
				else
				{
					bf.append("</" + parser.getName() + ">");
				}
			}
		}
	}
}
