/*
 * Popup listing the devices that were online when it was built. When its context is an HttpLive
 * screen, picking one sends an XMPP query command to that device's JID through the activity's XMPP
 * service. The list is a shallow copy of the app's online list, so adapter positions keep pointing
 * to the same devices while the popup lives. setMenuEvent shows the popup centred, or a toast when
 * no device is online.
 */
package com.norrenex.exptvphone;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrenex.exptvphone.XMPPService.XMPPClientService;
import com.norrenex.exptvphone.adapter.PullListAdapter;
import com.norrenex.exptvphone.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListToBePulled extends PopupWindow implements
		View.OnKeyListener {
	private static final String TAG = "DeviceListToBePulled";
	private Context mContext;
	private ListView deviceListView;
	private PullListAdapter pullListAdapter;
	private ArrayList<Device> deviceList;
	public View mView;

	private int mOnlineDevCount;

	private LayoutInflater mInflate;
	private TVAtHandApp tvAtHandApp;
	private RelativeLayout relativeLayout;
	private Toast noOnLineDeviceToast;

	/** 绑定关系列表 */
	private HashMap<String, Boolean> mBundleMap;

	public DeviceListToBePulled(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		tvAtHandApp = TVAtHandApp
				.getInstance();
		// The hidden (GONE) TextView serves only as the anchor view for
		// showAtLocation.
		TextView localTextView = new TextView(mContext);
		localTextView.setVisibility(View.GONE);
		mView = localTextView;

		// 列出在线设备，给设备一个指令用于拉屏
		mInflate = LayoutInflater.from(mContext);
		relativeLayout = (RelativeLayout) mInflate.inflate(
				R.layout.list_pulllist, null);
		setContentView(relativeLayout);
		// Fixed width of 650 pixels; the height follows the list's content.
		this.setWidth(650);
		this.setHeight(LayoutParams.WRAP_CONTENT);

		// Focusable so the popup takes touch and key focus and list rows can be picked.
		this.setFocusable(true);
		deviceListView = (ListView) relativeLayout.findViewById(R.id.Tv_list);

		noOnLineDeviceToast = Toast.makeText(mContext, "无在线设备",
				Toast.LENGTH_SHORT);

		// Cloned so later changes to the app's online list cannot shift positions under the item
		// click handler.
		deviceList = (ArrayList<Device>) tvAtHandApp.getOnlineDeviceList()
				.clone();
		mOnlineDevCount = deviceList.size();

		pullListAdapter = new PullListAdapter(mContext, deviceList);
		deviceListView.setAdapter(pullListAdapter);

		

		deviceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "进行拉屏");
				// In any other context the click is only logged and nothing is sent.
				if (mContext instanceof HttpLive) {
					((HttpLive) mContext).mXMPPService.sendCommand(
							XMPPClientService.XMPP_CMD_QUERY, null, null, null,
							deviceList.get(position).getJid());
				}
			}
		});

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event unconsumed, so default handling still applies.
		return false;
	}

	public void setMenuEvent() {

		// Shows the popup only when there is a device and it is not already up, so repeated calls
		// don't show it twice; an empty list gets the toast instead.
		if (!deviceList.isEmpty() && this != null && !isShowing()
				&& deviceList != null) {
			showAtLocation(mView, Gravity.CENTER, 0, 0);
		}
		if (deviceList.isEmpty()) {
			noOnLineDeviceToast.show();
		}

	}

}
