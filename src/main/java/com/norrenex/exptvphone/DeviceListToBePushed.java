/*
 * Popup of checkable online devices that sends each chosen device an XMPP command to switch
 * playback to what the host screen is playing. Choices are stored per JID resource in the app's
 * bundle map. That map is saved and used to preselect rows, and on first use every online device
 * is marked chosen. On confirm, the command depends on the context. For HttpLive, a channel URL is
 * first fetched on a worker thread. For PlayActivity, the activity's current URL and ID are sent,
 * and for HttpVOD, a content ID with a start position. Cancel only dismisses.
 */
package com.norrenex.exptvphone;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrenex.exptvphone.XMPPService.XMPPClientService;
import com.norrenex.exptvphone.adapter.DeviceAdapter;
import com.norrenex.exptvphone.adapter.ExpandChannelAdapter;
import com.norrenex.exptvphone.model.Channel;
import com.norrenex.exptvphone.model.Device;
import com.norrenex.exptvphone.model.Resource;
import com.norrenex.exptvphone.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import static org.jivesoftware.smack.util.StringUtils.parseResource;

public class DeviceListToBePushed extends PopupWindow implements
		View.OnKeyListener {
	private static final String TAG = "DeviceListToBePushed";
	private Context mContext;
	private ListView deviceListView;
	private DeviceAdapter deviceAdapter;
	private ArrayList<Device> deviceList;
	public View mView;
	private int mOnlineDevCount;
	/**
	 * mPlayType chooses between the VOD and linear command when hosted by PlayActivity;
	 * mContentID, when not null, replaces HttpVOD's own content ID.
	 */
	public String mPlayType;
	public String mContentID;
	public String currentNPT;
	private LayoutInflater mInflate;
	private RelativeLayout relativeLayout;
	private TextView enterDeviceList;
	private TextView cancelDeviceList;

	private ExpandChannelAdapter expandChannelAdapter;
	private HttpLive httpBroadcast;

	private TVAtHandApp tvatHandApp;

	private Toast selectDeviceToast;
	private Toast noBundleToast;
	/** 绑定关系列表 */
	private HashMap<String, Boolean> mBundleMap;

	public DeviceListToBePushed(Context mContext) {
		// Chains to the three-argument constructor with a null contentId and playType.
		this(mContext, null);
	}

	public DeviceListToBePushed(Context mContext, String mContentID) {
		this(mContext, mContentID, null);
	}

	public DeviceListToBePushed(Context context, String contentId,
			String playType) {
		super(context);
		this.mContext = context;
		this.mContentID = contentId;
		this.mPlayType = playType;

		tvatHandApp = TVAtHandApp.getInstance();
		expandChannelAdapter = ExpandChannelAdapter.getInstance();
		// The HttpLive singleton supplies the selected channel position, which indexes the
		// ExpandChannelAdapter singleton's channel list.
		httpBroadcast = HttpLive.getInstance();

		// Invisible TextView used only as the anchor passed to showAtLocation in setMenuEvent.
		TextView localTextView = new TextView(mContext);
		localTextView.setVisibility(View.GONE);
		mView = localTextView;

		mInflate = LayoutInflater.from(mContext);

		relativeLayout = (RelativeLayout) mInflate.inflate(R.layout.list, null);
		setContentView(relativeLayout);
		this.setWidth(700);
		this.setHeight(LayoutParams.WRAP_CONTENT);

		this.setFocusable(true);
		deviceListView = (ListView) relativeLayout.findViewById(R.id.Tv_list);
		enterDeviceList = (TextView) relativeLayout
				.findViewById(R.id.enterDevicelist);
		cancelDeviceList = (TextView) relativeLayout
				.findViewById(R.id.cancelDevicelist);

		Log.e("tracelog", "....................." + tvatHandApp.isBundled());
		selectDeviceToast = Toast.makeText(mContext, "请先选择设备",
				Toast.LENGTH_SHORT);
		noBundleToast = Toast.makeText(mContext, "无在线设备", Toast.LENGTH_SHORT);

		deviceList = (ArrayList<Device>) tvatHandApp.getOnlineDeviceList()
				.clone();
		mOnlineDevCount = deviceList.size();

		// 尚未绑定时，将所有在线设备加入绑定地图
		if (!tvatHandApp.isBundled()) {
			// The flag is set first, so later popups keep saved choices instead of reselecting
			// all. Keys are JID resources, e.g. "tv1" from "user@host/tv1".
			tvatHandApp.setBundleFlag(true);
			Log.e("tvatHandApp.isBundled()==", "false");
			for (int i = 0; i < mOnlineDevCount; i++) {
				tvatHandApp.updateBundleMap(
						parseResource(deviceList.get(i).getJid()), true);
				tvatHandApp.saveBundleMap();
			}
		}
		mBundleMap = tvatHandApp.getBundleMap();

		
		// The adapter gets the bundle map so rows start checked per the saved choices; its
		// getmChecked list is indexed like deviceList.
		deviceAdapter = new DeviceAdapter(mContext, deviceList, mBundleMap);
		deviceListView.setAdapter(deviceAdapter);

		enterDeviceList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies each row's check into the bundle map, pairing row i with snapshot device
				// i, and saves after every update.
				for (int i = 0; i < mOnlineDevCount; i++) {
					tvatHandApp
							.updateBundleMap(
									parseResource(deviceList.get(i).getJid()),
									deviceAdapter.getmChecked().get(i));
					tvatHandApp.saveBundleMap();
					Log.e("......................",
							deviceAdapter.getmChecked().get(i) + "");

				}
				// Sending walks the app's current online list, not the snapshot, so only devices
				// still online and marked true in the map get the command.
				ArrayList<Device> onDevLst = tvatHandApp.getOnlineDeviceList();
				HashMap<String, Boolean> bundleMap = tvatHandApp
						.getBundleMap();
				boolean bSend = false;
				if (onDevLst == null || onDevLst.isEmpty()) {
					selectDeviceToast.show();
				} else {
			
					for (Device dev : onDevLst) {
						final String jid = dev.getJid();
						String resource = parseResource(jid);

						if (!tvatHandApp.isBundled()) {
							tvatHandApp.updateBundleMap(resource, true);
						}
				
						// containsKey guards the unboxing, since a resource never stored would
						// give null.
						if (bundleMap.containsKey(resource) && bundleMap.get(resource)) {
							if (mContext != null) {
								
								if (mContext instanceof HttpLive) {
									final ArrayList<Channel> mChannelListLive = expandChannelAdapter
											.getmChannelList();
									// The channel position comes from the HttpLive singleton,
									// while the command goes through mContext's XMPP service.
									final int selectedPosition = httpBroadcast
											.getSelectedPosition();
									Log.i(TAG, "selected_id:" + selectedPosition);
									final String resourcesEndPoint = mChannelListLive
											.get(selectedPosition)
											.getResourcesEndPoint();
									// The lookup is a blocking request, so it runs off the main thread;
									// a failure's toast is shown back on it.
									new Thread(new Runnable() {
										@Override
										public void run() {
											ArrayList<Resource> channelUrl = new ArrayList<Resource>();
											int statusCode = HttpUtils
													.getChannelUrl(
															resourcesEndPoint,
															tvatHandApp
																	.getUserName(),
															channelUrl);
											// Only a 200 with at least one resource sends, using
											// the first URL and the channel's number; a 200 with
											// an empty list does nothing.
											if (statusCode == 200) {
												if (!channelUrl.isEmpty()) {

													String mUrl = channelUrl.get(0)
															.getUrl();

													((HttpLive) mContext).mXMPPService
															.sendCommand(XMPPClientService.XMPP_CMD_LINEAR_SWITCHPLAY,
																	mUrl,
																	mChannelListLive
																			.get(selectedPosition)
																			.getNum(),
																	null, jid);

												}
											} else {
												// Status 400, 401 and 403 map to hint codes E5201,
												// E5202 and E5203; any other status shows a toast
												// with empty text.
												String errTxt = "";
												if (statusCode == 400) {
													errTxt = TVAtHandApp.hintInformation
															.get("E5201")
															.getMessage();
												} else if (statusCode == 401) {
													errTxt = TVAtHandApp.hintInformation
															.get("E5202")
															.getMessage();
												} else if (statusCode == 403) {
													errTxt = TVAtHandApp.hintInformation
															.get("E5203")
															.getMessage();
												}
												final String text = errTxt;
												((HttpLive) mContext).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext, text,
																Toast.LENGTH_SHORT).show();
													}
												});
											}
										}
									}).start();
								} else if (mContext instanceof PlayActivity) {
									Log.i(TAG, "playActivity live" + "-----"
											+ "playUrl:"
											+ ((PlayActivity) mContext).playUrl);
									// mPlayType is read here, so a PlayActivity host needs the
									// three-argument constructor. VOD passes currentNPT so the
									// device resumes at the phone's position; linear passes no
									// position.
									if (mPlayType.equals(TVAtHandApp.PLAY_TYPE_VOD)) {
										((PlayActivity) mContext).mXMPPService
												.sendCommand(
														XMPPClientService.XMPP_CMD_VOD_SWITCHPLAY,
														((PlayActivity) mContext).playUrl,
														((PlayActivity) mContext).playID,
														((PlayActivity) mContext).currentNPT,
														jid);
									} else {
										((PlayActivity) mContext).mXMPPService
												.sendCommand(
														XMPPClientService.XMPP_CMD_LINEAR_SWITCHPLAY,
														((PlayActivity) mContext).playUrl,
														((PlayActivity) mContext).playID,
														null, jid);
									}
								} else if (mContext instanceof HttpVOD) {

									// A content ID given to the constructor starts at position
									// "0"; otherwise the activity's own content ID and current NPT
									// are sent.
									if (mContentID != null) {
										Log.i(TAG, "js + mContentID:"
												+ mContentID);
										((HttpVOD) mContext).mXMPPService
												.sendCommand(
														XMPPClientService.XMPP_CMD_VOD_SWITCHPLAY,
														null, mContentID,
														Integer.toString(0),
														jid);

									} else {
										Log.i(TAG, "mContentID:" + mContentID);
										Log.i(TAG,
												((HttpVOD) mContext).mContentID);
										((HttpVOD) mContext).mXMPPService
												.sendCommand(
														XMPPClientService.XMPP_CMD_VOD_SWITCHPLAY,
														null,
														((HttpVOD) mContext).mContentID,
														((HttpVOD) mContext).mCurrentNPT,
														jid);
									}

								}
								// Dismissed after each send, but the loop goes on, so every
								// remaining chosen device still gets the command.
								dismiss();
							}
							bSend = true;
						}
					}
					// After a confirm the flag is always set; if no online device was marked true,
					// the no-device toast shows.
					tvatHandApp.setBundleFlag(true);
					if (!bSend) {
						noBundleToast.show();
					}
				}
			}
	  });

		cancelDeviceList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel discards unsaved checks; the bundle map keeps its last saved state,
				// including the all-true state the constructor may have written.
				dismiss();
			}
		});

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void setMenuEvent() {

		// Same show rule as the pull list; an empty snapshot shows the select-device toast
		// instead.
		if (!deviceList.isEmpty() && this != null && !isShowing()
				&& deviceList != null) {
			showAtLocation(mView, Gravity.CENTER, 0, 0);
		}
		if (deviceList.isEmpty()) {
			selectDeviceToast.show();
		}

	}

	public void dismiss() {
		// Logs the snapshot's device count before the normal dismiss.
		Log.d("poptrace", "mOnlineDevCount = " + mOnlineDevCount);
		super.dismiss();
	}

	public DeviceAdapter getAdapter() {
		// Lets callers read the adapter, including its current row checks.
		return deviceAdapter;
	}
}
