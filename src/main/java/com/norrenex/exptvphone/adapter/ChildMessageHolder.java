/*
 * Bundles a child row's views with its fetched schedule so one message carries both.
 */
package com.norrenex.exptvphone.adapter;

import com.norrenex.exptvphone.model.Epg;

class ChildMessageHolder {
	public ChildMessageHolder(ChildViewHolder childholder, Epg epg) {
		this.childholder = childholder;
		this.epg = epg;
	}

	ChildViewHolder childholder;
	Epg epg;

}
