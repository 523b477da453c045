/*
 * Declares what an XMPP client service offers: the connection and server name, login, commands
 * sent to a target, roster item changes, and friend and device lists.
 */
package com.norrenex.exptvphone.XMPPService;

import org.jivesoftware.smack.XMPPConnection;

public interface IXMPPClientService {

	public XMPPConnection getConnection();

	public String getServerName();

	public String login(String account, String password, String netType);

	public void sendCommand(int command, String target, String param1,
			String param2, String param3);

	public void getFriendList(String[] strArray);

	public void addRosterItem(String roster, String rosterName);

	public void deleteRosterItem(String roster);

	public void getDeviceList(String []deviceList);
	
	public int getDeviceCount();
}
