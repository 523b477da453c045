/*
 * The constructor only passes its arguments through, so this behaves exactly like
 * ExpandableListView.
 */
package com.norrenex.exptvphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/** 频道列表（布局 httplive 的 channel_list） */
public class MyExpandbleListview extends ExpandableListView {

	public MyExpandbleListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
