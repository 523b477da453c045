/*
 * Holds the permission name string for the XMPP client service.
 */
package com.norrenex.exptvphone;

public final class Manifest {
	public final static class permission {
		public final static String XMPPClientService =
			    ".XMPPService.XMPPClientService";

	};
};
