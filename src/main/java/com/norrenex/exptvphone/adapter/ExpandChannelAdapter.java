/*
 * Backs an expandable channel list in which each group row shows a channel's icon, its name, and
 * its current and next programmes, and each group's single child shows that channel's schedule.
 * The first time a child is drawn, its schedule is fetched on a worker thread, cached in
 * localEpgMap under the group position, and passed to the main thread through mTimeHandler as
 * message 0. Tapping a row's play button looks up an HLS address on another thread and starts
 * PlayActivity when that address answers 200. The outcome goes to mTimeHandler as message 3, which
 * closes the wait dialog and shows any error text.
 */
package com.norrenex.exptvphone.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrenex.exptvphone.HttpLive;
import com.norrenex.exptvphone.PlayActivity;
import com.norrenex.exptvphone.R;
import com.norrenex.exptvphone.TVAtHandApp;
import com.norrenex.exptvphone.model.Channel;
import com.norrenex.exptvphone.model.Epg;
import com.norrenex.exptvphone.model.Program;
import com.norrenex.exptvphone.model.Resource;
import com.norrenex.exptvphone.model.ViewHolder;
import com.norrenex.exptvphone.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class ExpandChannelAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "ExpandChannelAdapter";

    /**
     * Connect and read timeouts of 6 seconds each apply when probing the chosen stream address.
     */
    private static final int HTTP_CONNECTION_TIMEOUT_MS = 6000;
    private static final int HTTP_READ_TIMEOUT_MS = 6000;
    
    /**
     * Passed as the third entry of the PlayActivity extras array.
     */
    private static final String QUALITY_HIGH = "0";
    
    /**
     * The resource type to match; the first resource of this type supplies the stream address.
     */
    private final String type="hls";

	public Context mContext;
	private LayoutInflater mInflater;
	private LayoutInflater childInflater;
	private EpgAdapter todayEpg;
	/**
	 * Keyed by group position as a string. A key whose value is null means a fetch finished with
	 * no schedule, so containsKey separates "fetched" from "not yet fetched".
	 */
	private Map<String, Epg> localEpgMap;
	/**
	 * Group position to the start time used to pick the schedule row to scroll to.
	 */
	public HashMap<String, String> programMap;
	private TVAtHandApp myApp;

	private ProgressDialog progressDialog; 
	
	/**
	 * Returns the adapter constructed most recently, or null if none has been built yet.
	 */
	public static ExpandChannelAdapter getInstance() {
		return expandChannelAdapter;
	}

	private static ExpandChannelAdapter expandChannelAdapter;
	/**
	 * Shared by all groups and not reset between them, so when no start time matches, the previous
	 * group's index is used.
	 */
	private int currentProgramNumeber = 0;
	private HttpLive httpBroadcast;
	private ArrayList<Channel> mChannelList;

	/**
	 * Group position drawn highlighted; -1 highlights none.
	 */
	private int selectItem = -1;

	/**
	 * Channel lists indexed by HttpLive's section; the play click reads channels from here rather
	 * than from mChannelList.
	 */
	private ArrayList<ArrayList<Channel>> channelLists;
	private int ID = 0;
	/**
	 * Written on the main thread by the play click and read by its worker thread.
	 */
	private String resourcesEndPoint;
	private String ChannelID;

	public ArrayList<Channel> getmChannelList() {
		return mChannelList;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	/**
	 * mContext is later cast to HttpLive in getGroupView and in the play click, so the context
	 * passed here must be that activity.
	 */
	public ExpandChannelAdapter(Context context, ArrayList<Channel> channelList, Boolean type) {
		mContext = context;
		mChannelList = channelList;
		expandChannelAdapter = this;
		progressDialog = new ProgressDialog(mContext);
		mInflater = LayoutInflater.from(mContext);
		childInflater = LayoutInflater.from(mContext);
		// filled by the fetch threads while the main thread reads it
		localEpgMap = Collections.synchronizedMap(new HashMap<String, Epg>());
		programMap = new HashMap<String, String>();
		httpBroadcast = HttpLive.getInstance();
		channelLists = httpBroadcast.getChannelLists();
		myApp = TVAtHandApp.getInstance();
	}

	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	/**
	 * Returns the group position whose play button was clicked last.
	 */
	public int getID() {
		return ID;
	}

	/**
	 * Builds a fresh child view on each call. It fills the view at once from the cache, or starts
	 * a fetch that fills it later through mTimeHandler.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childholder = new ChildViewHolder();
		View view = childInflater.inflate(R.layout.phone_epg, null);
		childholder.epgList = (ListView) view.findViewById(R.id.todayepglist);
		 childholder.epgList.setBackgroundResource(R.drawable.child_bg);
		childholder.notodatepg = (LinearLayout) view.findViewById(R.id.notodayepg);
		// containsKey is true even when the stored schedule is null, and that case leads to the
		// else branch below, so no second fetch starts.
		if (localEpgMap.containsKey(String.valueOf(groupPosition))) {
			if (localEpgMap.get(String.valueOf(groupPosition)) != null
					&& localEpgMap.get(String.valueOf(groupPosition))
							.getEpgList() != null
					&& localEpgMap.get(String.valueOf(groupPosition))
							.getEpgList().size() != 0) {
				childholder.notodatepg.setVisibility(View.GONE);
				todayEpg = new EpgAdapter(mContext,
						localEpgMap.get(String.valueOf(groupPosition)));
				childholder.epgList.setAdapter(todayEpg);
				// Finds the schedule row whose start time equals the group's programMap entry,
				// ignoring case; if several match, the last one wins.
				for (int j = 0; j < localEpgMap.get(String.valueOf(groupPosition)).getEpgList().size(); j++) {
					if (programMap.get(String.valueOf(groupPosition)) != null && programMap
									.get(String.valueOf(groupPosition))
									.equalsIgnoreCase(
											localEpgMap
													.get(String
															.valueOf(groupPosition))
													.getEpgList()
													.get(j)
													.getBroadcastStartAt())) {
						currentProgramNumeber = j;
					}
					Log.e("epgdebug",
							"currentnumber"
									+ localEpgMap
											.get(String
													.valueOf(groupPosition))
											.getEpgList().get(j)
											.getBroadcastStartAt());
				}
				Log.e("epgdebug",
						"currentnumber"
								+ programMap.get(String
										.valueOf(groupPosition)));
				childholder.epgList.setSelection(currentProgramNumeber);
			} else {
				// Only the list is hidden; the empty-schedule layout stays as inflated.
				childholder.epgList.setVisibility(View.GONE);
			}
			Log.e("epgdebug", "todayepg");
		} else {
			// The network call runs off the main thread, and all view changes are passed to
			// mTimeHandler. Until the result is stored, further calls for this group start more
			// fetches.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Epg todayepglist = HttpUtils.getTodayEpgList(
							mChannelList.get(groupPosition)
									.getProgramsEndPoint());
					// Stored before the message is sent, because the handler looks the schedule up
					// in localEpgMap again.
					localEpgMap.put(String.valueOf(groupPosition),todayepglist);

					 Message msg = Message.obtain();
					 msg.obj = new ChildMessageHolder(childholder, todayepglist);
					 msg.what = 0;
					 // arg1 carries the group position so the handler can read programMap and
					 // localEpgMap.
					 msg.arg1 = groupPosition;
					 mTimeHandler.sendMessage(msg);
				}
			}).start();
		}
		return view;
	}

	/**
	 * A Handler built without a Looper binds to the current thread's Looper, so the adapter has to
	 * be constructed on the main thread for these view updates to run there.
	 */
	private Handler mTimeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ChildMessageHolder childholder = (ChildMessageHolder) msg.obj;
				Epg todayepglist = childholder.epg;
				// A null schedule, a null list or an empty list each hide the list view.
				if ((null != todayepglist) && (null != todayepglist.getEpgList())) {
					if (todayepglist.getEpgList().size() != 0) {
						childholder.childholder.notodatepg
								.setVisibility(View.GONE);
						// this group's own list: the shared todayEpg may hold another group's
						childholder.childholder.epgList
								.setAdapter(new EpgAdapter(mContext, todayepglist));
						for (int i = 0; i < todayepglist
								.getEpgList().size(); i++) {
							if (programMap.get(String.valueOf(msg.arg1)) != null && programMap
											.get(String.valueOf(msg.arg1))
											.equalsIgnoreCase(
													localEpgMap
															.get(String
																	.valueOf(msg.arg1))
															.getEpgList()
															.get(i)
															.getBroadcastStartAt())) {
								currentProgramNumeber = i;
							}
						}
						childholder.childholder.epgList
								.setSelection(currentProgramNumeber);
					} else {
						childholder.childholder.epgList
								.setVisibility(View.GONE);
					}
				} else {
					childholder.childholder.epgList
							.setVisibility(View.GONE);
				}

				break;
				
			// Message 3 ends every play attempt. On success obj is never set, so no toast appears;
			// when the code is not 200, 400, 401 or 403, obj is an empty string.
			case 3:
				progressDialog.dismiss();
				String text = (String)msg.obj;
				if(text != null && text != ""){
					Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
				}
				break;	

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mChannelList.size();
	}
	
	/**
	 * Dismissed by handler message 3 when the play attempt finishes.
	 */
	public void showWaitDialog() {
        progressDialog.setMessage("数据加载中，请稍等...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View view = mInflater.inflate(R.layout.channel_name, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.Channel_name);
		holder.programName = (TextView) view.findViewById(R.id.NowProgram_name);
		holder.nextProgramName = (TextView) view
				.findViewById(R.id.FutureProgram_name);
		TextView Channel_icon = (TextView) view.findViewById(R.id.Channel_icon);
		TextView playVideo = (TextView) view.findViewById(R.id.playVideo);
		// Icons are looked up by channel name; a channel with no entry gets a null background.
		Drawable drawable = TVAtHandApp.getInstance().getDrawableGroup().get(mChannelList.get(groupPosition).getName());
		Channel_icon.setBackgroundDrawable(drawable);

		playVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the clicked position for getID before any network work starts.
				ID = groupPosition;
				showWaitDialog();
                // 获得当前点击频道的信息
                Channel channelInfo = channelLists.get(((HttpLive) mContext).section).get(
                        groupPosition);
                // 获得当前点击频道的资源点
                resourcesEndPoint = channelInfo.getResourcesEndPoint();
                ChannelID = channelInfo.getNum();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Resource> channelUrlList = new ArrayList<Resource>();
                        String hlsUrl = null;
                        String exceptionInfo = "";
                        // The message is taken with what = 3 up front, so each branch below only
                        // has to set obj.
                        Message msg = mTimeHandler.obtainMessage(3);
                        // Fills channelUrlList with the channel's resources and returns the HTTP
                        // status of that request.
                        int responseCode = HttpUtils.getChannelUrl(
                                resourcesEndPoint, myApp.getUserName(), channelUrlList);
                        if (responseCode == 200) {
                            if (channelUrlList != null && !channelUrlList.isEmpty()) {
                                for (int i = 0; i < channelUrlList.size(); i++) {
                                    if (channelUrlList.get(i).getType().equals(
                                            type)) {
                                        hlsUrl = channelUrlList.get(i).getUrl();
                                        break;
                                    }
                                }
                            }
                            if (hlsUrl != null) {
                                try {
                                    URL inUrl = new URL(hlsUrl);
                                    HttpURLConnection inConn = (HttpURLConnection) inUrl
                                            .openConnection();
                                    inConn
                                            .setConnectTimeout(HTTP_CONNECTION_TIMEOUT_MS);
                                    inConn.setReadTimeout(HTTP_READ_TIMEOUT_MS);
                                    // getResponseCode sends the request. HttpURLConnection follows
                                    // redirects by default, so getURL then gives the final address
                                    // handed to the player.
                                    int retCode = inConn.getResponseCode();
                                    Log.i(TAG,"retCode===========================" + retCode);
                                    if (retCode == 200) {
                                        String resetUrl = inConn.getURL().toString();
                                        Intent i = new Intent();
                        				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// The array order is stream address, channel number,
										// quality, play type, under a key built from the package
										// name.
										String[] data = {resetUrl, ChannelID,
                    							QUALITY_HIGH, TVAtHandApp.PLAY_TYPE_LINEAR};
                    			        		i.putExtra(mContext.getPackageName() + ".PlayActivity.extras", data);
                    			        		i.setClass(mContext, PlayActivity.class);
                        				mContext.startActivity(i);
                                    }
                                    inConn.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    exceptionInfo = e.getLocalizedMessage();
                                    msg.obj = exceptionInfo;
                                }
                            } else {
                                // A 200 response with no HLS resource reports the same hint as
                                // status 403.
                                exceptionInfo = TVAtHandApp.hintInformation.get("E5203").getMessage();
                                msg.obj = exceptionInfo;
                            }
                        } else {
                        	if(responseCode == 400){
                        		exceptionInfo = TVAtHandApp.hintInformation.get("E5201").getMessage();
                        	}else if(responseCode == 401){
                        		exceptionInfo = TVAtHandApp.hintInformation.get("E5202").getMessage();
                        	}else if(responseCode == 403){
                        		exceptionInfo = TVAtHandApp.hintInformation.get("E5203").getMessage();
                        	}
                            msg.obj = exceptionInfo;
                        }
                        Log.i(TAG, "msg>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+msg);
                        mTimeHandler.sendMessage(msg);
                    }
                }).start();
			}
		});
		tvTitle.setText(mChannelList.get(groupPosition).getName());
		holder.programName.setGravity(Gravity.CENTER_VERTICAL);
		// Current and next programmes come from HttpLive's maps keyed by channel id; a missing
		// entry shows the placeholder text.
		Program NowPlayingProgram = ((HttpLive) mContext).nowPlayingProgramMap
				.get(mChannelList.get(groupPosition).getId());
		Program FuturePlayingProgram = ((HttpLive) mContext).nextPlayingProgramMap
				.get(mChannelList.get(groupPosition).getId());
		if (NowPlayingProgram != null) {
			// Cuts the start time down to hours and minutes, so a value ending in T08:05:00 shows
			// as 08:05.
			String starttime = NowPlayingProgram.getBroadcastStartAt().substring(NowPlayingProgram.getBroadcastStartAt().indexOf("T")+1, NowPlayingProgram.getBroadcastStartAt().indexOf(":")+3);
			programMap.put(String.valueOf(groupPosition),NowPlayingProgram.getBroadcastStartAt());
			String programname = NowPlayingProgram.getFullTitle();
			holder.programName.setText("正在播放:" + starttime + programname);
		} else {
			holder.programName.setText("正在播出:" + "暂无节目信息");
		}

		if (FuturePlayingProgram != null) {
			String starttime = FuturePlayingProgram.getBroadcastStartAt().substring(
					FuturePlayingProgram.getBroadcastStartAt().indexOf("T")+1,
					FuturePlayingProgram.getBroadcastStartAt().indexOf(":")+3);
			// When both programmes exist, the next one's start time overwrites the current one's,
			// so the opened schedule scrolls to the upcoming entry.
			programMap.put(String.valueOf(groupPosition),FuturePlayingProgram.getBroadcastStartAt());
			String programname = FuturePlayingProgram.getFullTitle();
			holder.nextProgramName.setText("稍后播出:" + starttime + programname);
		} else {
			holder.nextProgramName.setText("稍后播出:" + "暂无节目信息");
		}
		// The row matching setSelectItem gets the selected background and white text; every other
		// row gets the normal background and dark text.
		if (groupPosition == selectItem) {
			view.setBackgroundResource(R.drawable.bg_livetv_list_selected);
			holder.programName.setTextColor(Color.WHITE);
			tvTitle.setTextColor(Color.WHITE);
		} else {
			view.setBackgroundResource(R.drawable.bg_livetv_list);
			holder.programName.setTextColor(mContext.getResources().getColor(R.color.black_t));
			tvTitle.setTextColor(Color.BLACK);
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
