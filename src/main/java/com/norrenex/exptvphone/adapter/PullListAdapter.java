/*
 * Adapts the device list to rows inflated from pulllist, one row per device in list order. The
 * list is held by reference, so the caller's later changes show after notifyDataSetChanged.
 */
package com.norrenex.exptvphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrenex.exptvphone.R;
import com.norrenex.exptvphone.model.Device;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

/** 拉屏设备列表，每行显示设备 JID 的资源部分 */
public class PullListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Device> mDeviceList;

	public PullListAdapter(Context context, ArrayList<Device> deviceList) {
		mInflater = LayoutInflater.from(context);
		mDeviceList = deviceList;
	}

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.pulllist, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.pulldevice_name);
		// parseResource keeps only the part after the slash of the full JID, e.g. a JID ending in
		// "/STB_1" shows as STB_1. A JID without a slash shows as empty text.
		name.setText(StringUtils.parseResource(mDeviceList.get(position).getJid()));
		return convertView;
	}
}
