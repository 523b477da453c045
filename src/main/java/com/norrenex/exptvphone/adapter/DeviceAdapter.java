/*
 * Shows a list of devices, each labelled with the resource part of its JID and carrying a checkbox
 * whose state is kept in mChecked, one Boolean per device. Starting states come from a map keyed
 * by that same resource string. Clicks write back into mChecked, which callers read through
 * getmChecked.
 */
package com.norrenex.exptvphone.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrenex.exptvphone.R;
import com.norrenex.exptvphone.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

@SuppressLint("UseSparseArrays")
public class DeviceAdapter extends BaseAdapter{
	public Context mContext;
	private LayoutInflater mInflater;
	private HashMap<Integer, View> viewMap;
	private List<Boolean> mChecked;
	private int mDeviceCount;
	public ArrayList<Device> mDeviceList;
	
	public DeviceAdapter(Context context, ArrayList<Device> deviceList, HashMap<String, Boolean> bundleMap) {
		mContext = context;
		mDeviceList = deviceList;
		// The count is fixed here, so devices added to the list later are not shown.
		mDeviceCount = mDeviceList.size();
		mInflater = LayoutInflater.from(mContext);
		mChecked = new ArrayList<Boolean>();
		viewMap = new HashMap<Integer, View>();
		// A device missing from bundleMap starts unchecked; a map holding only "tv1" -> true
		// checks that device and leaves every other one false.
		for (int i = 0; i < mDeviceCount; i++) {
			if(bundleMap.get(StringUtils.parseResource(deviceList.get(i).getJid())) != null){
				mChecked.add(bundleMap.get(StringUtils.parseResource(deviceList.get(i).getJid())));
			}else{
				mChecked.add(false);
			}
		}
	}

	public List<Boolean> getmChecked() {
		return mChecked;
	}

	@Override
	public int getCount() {
		return mDeviceCount;
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions 0 to count-2 give 0 and the last gives -1; a one-item list gives 0 for
		// position 0, because the first test matches position 0 directly.
		if (position == 0 || (position > 0 && position < getCount() - 1)) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		if (mDeviceCount > 0) {
			view = mInflater.inflate(R.layout.tv_list, null);

			final TextView text = (TextView) view.findViewById(R.id.device_name);
			text.setText(StringUtils.parseResource(mDeviceList.get(position).getJid()));
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextSize(18);
			text.setTextColor(Color.WHITE);

			ViewHolder holder = new ViewHolder();
			holder.selected = (CheckBox) view.findViewById(R.id.myCheckBox);
			// With a single device it is forced to checked and cannot be toggled, so one device is
			// always selected.
			if(mDeviceCount == 1){
				mChecked.set(0, true);
				holder.selected.setClickable(false);
			}else{
				// The first view built for a position is cached together with its click listener.
				// Later calls drop the fresh inflation and return that cached view, so each
				// position keeps one listener.
				if (viewMap.get(position) == null) {
					viewMap.put(position, view);
					holder.selected.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							CheckBox cb = (CheckBox) v;
							mChecked.set(position, cb.isChecked());
						}
					});
					view.setTag(holder);
				} else {
					view = viewMap.get(position);
					holder = (ViewHolder) view.getTag();
				}
			}

			// The checkbox state is set from mChecked on every call, so the cached view shows the
			// latest value.
			holder.selected.setChecked(mChecked.get(position));
		}

		return view;
	}

	static class ViewHolder {
		CheckBox selected;
	}
}
