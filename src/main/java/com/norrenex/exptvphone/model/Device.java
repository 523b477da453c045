/*
 * Splits a device's full JID once, in the constructor, into its resource (the alias) and the type
 * and id on either side of the first underscore. Two devices are equal exactly when their full
 * JIDs are equal.
 */
package com.norrenex.exptvphone.model;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An online device of the account, known by its full JID; the resource is "<type>_<id>", e.g.
 * "STB_1".
 */
public class Device {
	private String jid;
	private String alias;
	private String id;
	private String type;

	public Device(String jid) {
		this.jid = jid;
		alias = StringUtils.parseResource(jid);
		int idx = alias.indexOf("_");
		// Only the first underscore splits, so "STB_1_2" gives type "STB" and id "1_2". With no
		// underscore, the whole resource is the type.
		if (idx != -1) {
			type = alias.substring(0, idx);
			id = alias.substring(idx + 1);
		} else {
			type = alias;
			id = "";
		}
	}

	public String getJid() {
		return jid;
	}

	public String getAlias() {
		return alias;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Device) && jid.equals(((Device) o).jid);
	}

	@Override
	public int hashCode() {
		return jid.hashCode();
	}
}
