/*
 * Only public fields, with no constructor logic; both stay null until a caller assigns them.
 */
package com.norrenex.exptvphone.model;

import android.widget.TextView;

/**
 * Views of one channel row: the now and the next programme.
 */
public class ViewHolder {
	public TextView programName;
	public TextView nextProgramName;
}
