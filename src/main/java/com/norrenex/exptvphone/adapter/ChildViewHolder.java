/*
 * Holds one child row's schedule list and the layout shown when there is no schedule.
 */
package com.norrenex.exptvphone.adapter;

import android.widget.LinearLayout;
import android.widget.ListView;

class ChildViewHolder {
	ListView epgList;
	LinearLayout notodatepg;
}
