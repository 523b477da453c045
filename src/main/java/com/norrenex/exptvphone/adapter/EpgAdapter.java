/*
 * Lists one schedule's programmes as single-line text rows, each showing a start time and the full
 * title. If the schedule or its list is null, it shows no rows.
 */
package com.norrenex.exptvphone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrenex.exptvphone.model.Epg;
import com.norrenex.exptvphone.model.Program;

import java.util.ArrayList;

public class EpgAdapter extends BaseAdapter {
	private ArrayList<Program> epgProgramList;
	private Context mContext;
	public EpgAdapter(Context context, Epg epg) {
		mContext = context;
		if(epg !=null){
		    if(epg.getEpgList()!=null){
		    	epgProgramList = epg.getEpgList();
		    }
		}

	}

	public int getCount() {
		return epgProgramList != null ? epgProgramList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call, and convertView is not reused.
		TextView textview = new TextView(mContext);
		textview.setSingleLine(true);
		if(epgProgramList !=null){
			String startTime = epgProgramList.get(position).getBroadcastStartAt();
			// Keeps the text from just after "T" through the two minute digits, so a start of the
			// form ...T20:30:00 becomes 20:30.
			startTime = startTime.substring(startTime.indexOf("T")+1, startTime.indexOf(":")+3);
			String fullTitle = epgProgramList.get(position).getFullTitle();
			textview.setHeight(60);
			textview.setGravity(Gravity.CENTER_VERTICAL);
			textview.setWidth(320);
			textview.setTextColor(Color.BLACK);
			textview.setTextSize(16);
			textview.setText("          " + startTime +"   "+ fullTitle);	
		}
		return textview;
	}
}
