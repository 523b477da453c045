/*
 * Shows live TV channels in two levels, a horizontal strip of categories above an expandable list
 * of the chosen category's channels, all hosted inside a SelectView. onCreate builds the views,
 * binds the XMPP service and calls obtainChannelLists. That starts a background thread which loads
 * every channel, derives the categories and builds one channel list per category, then posts
 * message 4 so EffectInVisiableHandler installs the adapters on the UI thread. The same thread
 * then runs updateCurrentProgram, which fills the now and next program maps by channel id. Index i
 * of categoryList and of channelLists always name the same category, and index 0 holds all
 * channels.
 */
package com.norrenex.exptvphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norrenex.exptvphone.XMPPService.IXMPPClientService;
import com.norrenex.exptvphone.adapter.CategoryAdapter;
import com.norrenex.exptvphone.adapter.ExpandChannelAdapter;
import com.norrenex.exptvphone.model.Channel;
import com.norrenex.exptvphone.model.Epg;
import com.norrenex.exptvphone.model.MessageHolder;
import com.norrenex.exptvphone.model.Program;
import com.norrenex.exptvphone.model.ViewHolder;
import com.norrenex.exptvphone.utils.HttpUtils;
import com.norrenex.exptvphone.view.HorizontalListView;
import com.norrenex.exptvphone.view.MyExpandbleListview;
import com.norrenex.exptvphone.view.SelectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint({ "HandlerLeak", "ShowToast" })
public class HttpLive extends Activity{
	private static final String TAG = "HttpLive";
	// Static, so the last group clicked is shared by every instance and survives recreation of the
	// activity; onResume scrolls the list back to it.
	private static int selectedPosition = 0;
	// Also used as the handler's message code 0, meaning no channel list could be loaded.
	public static final int EPG_NOT_AVAILABLE = 0;
	private AlertDialog mAlertDialg;
	private ProgressDialog progressDialog;
	private SelectView selectView;
	public final static int XMPP_CMD_SCREENCHANGE = 6;
	private TVAtHandApp tvAtHandApp;
	private View zhiboView;
	private HorizontalListView horizontalListView;
	private Context context;
	private CategoryAdapter categoryAdapter;
	private Context mContext;
	private ArrayList<Channel> channelList;
	private ArrayList<ArrayList<Channel>> channelLists;
	private ArrayList<String> categoryList;
	public MyExpandbleListview myExpandbleListView;
	private ExpandChannelAdapter expandChannelAdapter;
	public int section = 0;
	private ImageButton pullImageButton;
	private ImageButton pushImageButton;
	private TextView weekTimeTextView;
	// Keyed by channel id and written from the background refresh thread; a channel whose lookup
	// failed is stored with a null program.
	public HashMap<String, Program> nowPlayingProgramMap;
	public HashMap<String, Program> nextPlayingProgramMap;
	private Boolean flag;
	// Set in the constructor, so getInstance returns the most recently constructed activity, even
	// one already destroyed.
	private static HttpLive httpLive;
	public HttpLive() {
		super();
		httpLive = this;
	}

	// Read only by setDate, under the keys "first" to "seventh".
	private HashMap<String, Epg> sevenEpgMap;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		zhiboView = View.inflate(this, R.layout.httplive, null);

		tvAtHandApp = (TVAtHandApp) getApplication();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork() // or
																		// .detectAll()
																		// for
																		// all
																		// detectable
																		// problems
				.penaltyLog().build());
		// penaltyDeath kills the process when a leaked SQLite object is detected, not just logs
		// it.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		// bind XMPP service
		Intent intent = new Intent(getPackageName() + ".XMPPService");
		//bind service,make activity bond to service
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		
		progressDialog = new ProgressDialog(this);

		selectView = new SelectView(this, null);

		setContentView(selectView);

		context = this;
		// Created here on the main thread, so every message posted to it from the loader thread is
		// handled on the UI thread.
		mtimeHandler = new EffectInVisiableHandler();
		channelLists = new ArrayList<ArrayList<Channel>>();
		channelList = null;

		horizontalListView = (HorizontalListView) zhiboView.findViewById(R.id.categorylayout);
		myExpandbleListView = (MyExpandbleListview) zhiboView.findViewById(R.id.channel_list);
		myExpandbleListView.setIndicatorBounds(100, 100);
		// Returning false lets the list still expand or collapse the group after the adapter
		// records the selection.
		myExpandbleListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				selectedPosition = groupPosition;
				Log.i(TAG, "ID:" + selectedPosition);
				expandChannelAdapter.setSelectItem(groupPosition);
				return false;
			}

		});
		// Keeps a single group open: scrolls so the previous group sits at the top, then collapses
		// every other group.
		myExpandbleListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != 0) {
					myExpandbleListView.setSelection(groupPosition - 1);
				}
				for (int i = 0; i < expandChannelAdapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						myExpandbleListView.collapseGroup(i);
					}
				}
			}
		});

		selectView.addMyView(zhiboView);


		executorService = Executors.newFixedThreadPool(3);	
		// Defaults to true when the extra is absent; passed to every ExpandChannelAdapter built
		// later.
		flag=getIntent().getBooleanExtra(getPackageName()+".accountnumber", true);
		nowPlayingProgramMap=new HashMap<String, Program>();
		nextPlayingProgramMap=new HashMap<String,Program>();
		
		// The dialog stays up until the handler receives message 4 or 3, or the loader finds no
		// channels.
		showWaitDialog();
		obtainChannelLists();
	}

	// Returns whether channelLists already holds entries at the moment the thread is started; the
	// loading itself finishes later on that thread.
	public boolean obtainChannelLists() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				channelList = tvAtHandApp.getChannelList(TVAtHandApp.CHANNEL_LIST_CATEGORY_ALL);
				// A null list means loading failed, so the handler shows the empty-state text
				// instead of building adapters.
				if (channelList == null) {
					Message msg = mtimeHandler
							.obtainMessage(HttpLive.EPG_NOT_AVAILABLE);
					mtimeHandler.sendMessage(msg);
					progressDialog.dismiss();
				} else {
					// Must run before any per-category loading, since categoryList.get(i) for i
					// from 1 drives the fetch for channelLists index i.
					categoryList = getCategoryList();
					Log.e("trace", "null.........");
					// Index 0 is the full list, matching the first category label built by
					// getCategoryList.
					channelLists.add(channelList);
					for (int i = 1; i < categoryList.size(); i++) {
			 			ArrayList<Channel> myChannelList = HttpUtils.getChannelList(tvAtHandApp,categoryList.get(i));

				 		channelLists.add(myChannelList);
					}

					// The padding entries are the literal string "null", which the category click
					// handler ignores.
					if (categoryList.size() < 7) {
						for (int i = 0; i < 7 - categoryList.size(); i++) {
							categoryList.add("null");
						}
					}
					// Posted before the program refresh starts, so the lists appear without
					// waiting for per-channel program lookups.
					mtimeHandler.sendEmptyMessage(4);
					// Called directly, so the first refresh pass runs on this loader thread.
					updateCurrentProgram.run();
				}
			}
		}).start();
		return !channelLists.isEmpty();
	}

	public static HttpLive getInstance() {
		return httpLive;
	}

	public ArrayList<ArrayList<Channel>> getChannelLists() {
		return channelLists;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	// Called for the back key while the logo is hidden, to restore the button bar, device list and
	// logo.
	public void dismissEPG() {

		selectView.setbuttonbarnull(false);
		selectView.setDeviceListNull(false);
		selectView.setLogoNull(false);
		Log.e("trace", "dismiss");
	}
	
	@Override
	protected void onResume() {
		myExpandbleListView.setSelection(selectedPosition);
		if (tvAtHandApp.isTrialUser() == true){
			selectView.setSpinnerNull(false);
		} else {
			selectView.setSpinnerNull(true);
		}
		
		// Registers this activity with the application under its HttpLive slot on every resume.
		tvAtHandApp.setActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_HTTPLIVE, this);
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The popup is closed on pause so it is not left attached to a window that is going away.
		if (selectView.pullList != null) {
			selectView.pullList.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With the logo shown, back asks for confirmation and the key then still reaches the
			// default handling; otherwise it only restores the hidden bars and is consumed.
			if (selectView.logo.isShown()) {
				showQuitDialog();
			} else {
				dismissEPG();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);

	}

	public IXMPPClientService mXMPPService;

	public ServiceConnection serviceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's client interface; onDestroy uses it to close the
			// XMPP connection.
			mXMPPService = ((IXMPPClientService) service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mXMPPService = null;
		}
	};

	public EffectInVisiableHandler mtimeHandler;

	// Message codes: 4 installs the adapters, 0 shows the empty text, 3 only closes the wait
	// dialog, 101 fills one row's program text.
	private class EffectInVisiableHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
					if (channelList != null){
					categoryAdapter = new CategoryAdapter(categoryList,
							context);
					horizontalListView.setAdapter(categoryAdapter);
					horizontalListView.setBackgroundResource(R.drawable.bg1);
					horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Placeholder slots added by the loader are skipped, so
									// tapping them changes nothing.
									if (!categoryList.get(position).equals("null")) {
										section = position;
										// a position in the old list means nothing in the new one
										selectedPosition = 0;
										expandChannelAdapter = new ExpandChannelAdapter(
												context,channelLists.get(position), flag);
										categoryAdapter.setSelectItem(position);
										categoryAdapter.notifyDataSetChanged();
										myExpandbleListView.setAdapter(expandChannelAdapter);
									}
								}
							});
					// The channel list opens on the full list at index 0 until a category is
					// tapped.
					expandChannelAdapter = new ExpandChannelAdapter(context,channelLists.get(0), flag);
				}
				selectView.setbuttonbarnull(false);
				// Runs even when channelList is null, in which case expandChannelAdapter may still
				// be unset.
				myExpandbleListView.setAdapter(expandChannelAdapter);
				progressDialog.dismiss();
				break;
			case EPG_NOT_AVAILABLE:
				TextView tv = (TextView)zhiboView.findViewById(R.id.text);
				tv.setText("暂无频道信息，请再次刷新(点击底部的直播按钮)");
				tv.setTextSize(20);
				selectView.setbuttonbarnull(false);
				break;
			case 3:
				progressDialog.dismiss();
				break;
			// arg1 is the row position and obj a MessageHolder carrying the row's ViewHolder and
			// its current program.
			case 101:
				
				int position=msg.arg1 ;
				// Only visible positions are written, because a ViewHolder for a row off screen
				// may already have been reused for another position.
				if(position>=myExpandbleListView.getFirstVisiblePosition() && position<=myExpandbleListView.getLastVisiblePosition()){
					MessageHolder myHolder=(MessageHolder)msg.obj;
					Program NowPlayingProgram = myHolder.getNowPlayingProgram();
					ViewHolder holder=myHolder.getViewHolder();
					if(NowPlayingProgram!=null){
						// Takes the text from just after "T" to two characters past the first
						// colon, so "xT20:30:00" gives "20:30", assuming the first colon follows
						// the T.
						String starttime=NowPlayingProgram.getBroadcastStartAt().substring(NowPlayingProgram.getBroadcastStartAt().indexOf("T")+1, NowPlayingProgram.getBroadcastStartAt().indexOf(":")+3);
						// Stores the full start string in the adapter, keyed by the row position
						// as a string.
						expandChannelAdapter.programMap.put(String.valueOf(position), NowPlayingProgram.getBroadcastStartAt());
						String programname=NowPlayingProgram.getFullTitle();
						holder.programName.setText(starttime+programname);
					}else{
						holder.programName.setText("");
					}
				}
				
				break;
			}
		}
		
	}

	public ExecutorService executorService;

	// Returns "全部" first, then each category in order of first appearance with duplicates dropped;
	// channels tagged [A, B] and [B, C] give [全部, A, B, C].
	public ArrayList<String> getCategoryList() {

		int length = channelList.size();
		Channel ch;
		ArrayList<String> categoryList = new ArrayList<String>();
		categoryList.add("全部");
		if (channelList != null && length > 0){
		for (int i = 0; i < length; i++) {
			ch = channelList.get(i);
			ArrayList<String> names = ch.getCategories();

			if (!names.isEmpty()) {
				for (int j = 0; j < names.size(); j++) {
					if (!categoryList.contains(names.get(j))) {
						categoryList.add(names.get(j));
					}
				}
			}
		}
		return categoryList;
		} else {
			return categoryList;
		}
	}

	// Confirming finishes this activity and opens HomeActivity for trial users or LoginActivity
	// otherwise, with both class names built from the package name.
	public void showQuitDialog() {
		mAlertDialg = new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定退出登录?")
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlertDialg.dismiss();
			}
		})
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				Intent intent = new Intent();
				if(tvAtHandApp.isTrialUser()){
					intent.setClassName(mContext, getPackageName()+".HomeActivity");
				} else {
					intent.setClassName(mContext, getPackageName()+".LoginActivity");
				}
				startActivity(intent);
			}
		}).show();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The service is only set once bound, so the connection is closed only when
		// onServiceConnected ran.
		if (mXMPPService != null) {

			this.mXMPPService.getConnection().disconnect();
		}
		unbindService(serviceConnection);
		// shutdown stops new tasks from being accepted but lets running ones finish.
		executorService.shutdown();
	}

	public void showWaitDialog() {
		progressDialog.setMessage("数据加载中，请稍等...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@SuppressWarnings("deprecation")
	private void setDate(int i) {
		String month = null;
		String day = null;
		switch (i) {
		case 0:
			month = sevenEpgMap.get("first").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("first").getDateFormated().substring(8, 10);
			break;
		case 1:
			month = sevenEpgMap.get("second").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("second").getDateFormated().substring(8, 10);
			break;
		case 2:
			month = sevenEpgMap.get("third").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("third").getDateFormated().substring(8, 10);
			break;
		case 3:
			month = sevenEpgMap.get("fourth").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("fourth").getDateFormated()
					.substring(8, 10);
			break;
		case 4:
			month = sevenEpgMap.get("fifth").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("fifth").getDateFormated().substring(8, 10);
			break;
		case 5:
			month = sevenEpgMap.get("sixth").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("sixth").getDateFormated().substring(8, 10);
			break;
		case 6:
			month = sevenEpgMap.get("seventh").getDateFormated().substring(5, 7);
			day = sevenEpgMap.get("seventh").getDateFormated()
					.substring(8, 10);
			break;
		}

		weekTimeTextView.setText(month+"月"+day+"日");
	}
	// Each pass fetches, per channel, the first "future" program into nextPlayingProgramMap and
	// the current program into nowPlayingProgramMap.
	private Runnable updateCurrentProgram = new Runnable(){
        @SuppressWarnings({ "deprecation", "static-access" })
		public void run() {
            for(int i=0;i<channelList.size();i++){	
            		HashMap<String, ArrayList<Program>> mHashMap = null;
					// A failed lookup is only logged; mHashMap stays null and that channel's next
					// program keeps its previous value.
					try {
						mHashMap = HttpUtils.getPlayingList(channelList.get(i).getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
	            	if (mHashMap != null) {
	            		ArrayList<Program> nextPlayingList = mHashMap
	            				.get("future");
	            		if (nextPlayingList != null && nextPlayingList.size() > 0) {
	            			nextPlayingProgramMap.put(channelList.get(i).getId(), nextPlayingList.get(0));
	            		}	
	            	}
	            	Program NowPlayingProgram = null;
					try {
						NowPlayingProgram = HttpUtils.getNowPlayingProgram(channelList.get(i).getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
	            		// Written unconditionally, so a failed lookup replaces the stored program
	            		// with null.
	            		nowPlayingProgramMap.put(channelList.get(i).getId(), NowPlayingProgram);
            	
            }
            
            // The 100 second sleep blocks only this background thread, never the UI thread.
            try {
				Thread.sleep(100000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            // After each pass a new thread runs it again, so the refresh repeats every 100 seconds
            // until the activity is destroyed, and no stack grows.
            if (!isDestroyed()) {
                new Thread(updateCurrentProgram).start();
            }
        }
	 };
	  
}
