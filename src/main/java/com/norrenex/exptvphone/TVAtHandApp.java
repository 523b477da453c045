/*
 * Application singleton that holds shared state for a phone app that controls TV set-top devices:
 * login and bundle flags, credentials, the online device list, cached channel lists with logos,
 * current play info and the activity currently in front. onCreate must run first: it loads
 * persisted flags and credentials from private preferences, builds the JID from the stored user
 * name and the device id, and starts a background thread whose error hints are merged into
 * hintInformation on the main thread. Most other methods read or write these fields and often hand
 * them to HttpUtils. Setters that persist commit right away, so values survive a restart.
 */
package com.norrenex.exptvphone;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norrenex.exptvphone.model.Channel;
import com.norrenex.exptvphone.model.Device;
import com.norrenex.exptvphone.model.ErrorMessage;
import com.norrenex.exptvphone.utils.DeviceSwitchHandler;
import com.norrenex.exptvphone.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The static fields are shared by every caller through getInstance, so a change made by one screen
 * is seen by all.
 */
public class TVAtHandApp extends Application {

	private static final String KEY_BUNDLE_FLAG = "BUNDLED";
	private static final String KEY_LOGIN_FLAG = "LOGINED";
	private static final String KEY_NAME_JID = "JID";
	private static final String KEY_LOGIN_USERNAME = "USERNAME";
	private static final String KEY_LOGIN_PASSWORD = "PASSWORD";
	private static final String BUNDLE_SHAREPREF_NAME = "BundleMap";
	
	/**
	 * Not read by any method in this class, so nothing here caps the size of the device list.
	 */
	private static final int MAX_STB_COUNT = 10;
	
	private static final String XMPPSERVER = "chat.tvservice.example";
	public static final String PLAY_TYPE_VOD = "0";
	public static final String PLAY_TYPE_LINEAR = "1";
	
	/**
	 * Current playback fields, public and written directly or through setVODPlayInfo and
	 * setLinearPlayInfo; onCreate resets all of them to null.
	 */
	public String mCurrentChannelId;
	public String mCurrentChannelUrl;
	public String mCurrentScale;
	public String mCurrentNPT;
	public String mCurrentContentId;
	public String mCurrentContentUrl;
	
	private static final int APP_STATE_HOME = 0;
	private static final int APP_STATE_LOGIN = 1;
	private static final int APP_STATE_BROADCAST = 2;
	private static final int APP_STATE_VOD = 3;
	private static final int APP_STATE_REMOTECONTROLLER = 4;
	private static final int APP_STATE_NONE = 5;
	/**
	 * Values accepted by setNetworkState; onCreate starts in the disconnected state (4).
	 */
	public static final int OCN_CLOUD_NETWORK_DISCONNECT = 4;
	public static final int OCN_CLOUD_NETWORK_CONNECT = 5;
	private static final String RESOURCE_PAD_PREFIX = "AndroidPhone_";
	private static final String TAG = "TVAtHandApp";

	private static final String TVATHAND_PREFERENCES = "Tvathand_Preferences";
	
	/**
	 * Category keys for getChannelList; any other value makes it return null.
	 */
	public static final int CHANNEL_LIST_CATEGORY_ALL = 0;
	public static final int CHANNEL_LIST_CATEGORY_CCTV = 1;
	public static final int CHANNEL_LIST_CATEGORY_SHANGHAI = 2;
	public static final int CHANNEL_LIST_CATEGORY_STARTV = 3;

	/**
	 * Slot keys for setActivityInstance and getActivityInstance.
	 */
	public static final int TVATHAND_ACTIVITY_LOGINACTIVITY = 0;
	public static final int TVATHAND_ACTIVITY_HTTPLIVE = 1;
	public static final int TVATHAND_ACTIVITY_HTTPVOD = 2;
	public static final int TVATHAND_ACTIVITY_PLAYACTIVITY = 3;
	
	/**
	 * Action codes for updateDeviceList.
	 */
	public static final int DEVLST_ACTION_REMOVE = 0;
	public static final int DEVLST_ACTION_ADD = 1;
	
	private static String mJid;
	private static String mPasswd;
	private static String mUserName;
	private static String mUid;
	private static String mDeviceId;
	private static String mErrorMessageUpdatedDate;
	private static int mAppState;
	private SharedPreferences.Editor mEditor;
	private static  ArrayList<Device> mDevList = null;
	private ArrayList<Channel> mChannelListAll = null;
	private ArrayList<Channel> mChannelListShanghai = null;
	private ArrayList<Channel> mChannelListCCTV = null;
	private ArrayList<Channel> mChannelListStarTV = null;
	private HashMap<String, Drawable> mDrawableGroup = null;
	private SharedPreferences sp;
	private HashMap<String, Boolean> mBundleMap = null;
	private static boolean bBundled = false;
	private static boolean bLogined = false;
	private int mNetworkState;
	
	/**
	 * Set in the constructor, so getInstance returns non-null only once the platform has built the
	 * Application object.
	 */
	private static TVAtHandApp sMe;

	
	public TVAtHandApp() {
		sMe = this;
	}
	
	public static TVAtHandApp getInstance() {
		return sMe;
	}

	private static  ArrayList<Channel> mChannelList = null;
	
	private Activity mPlayActivity;
	private Activity mHttpVOD;
	private Activity mHttpLive;
	private Activity mLoginActivity;
	
	
	
	/**
	 * Default error hints keyed by error code, with two empty extra fields per entry. Entries
	 * fetched in onCreate are added with putAll, so a fetched code overwrites the default text for
	 * the same key.
	 */
	public static HashMap<String, ErrorMessage> hintInformation =new HashMap<String, ErrorMessage>(){
        {
        	
            put("E5101",new ErrorMessage("登录失败(E5101)", "", ""));
            put("E5102",new ErrorMessage("登录失败(E5102)", "", ""));
            put("E5103",new ErrorMessage("登录失败(E5103)", "", ""));
            put("E5104",new ErrorMessage("节目无法播放(E5104)", "", ""));
            put("E5105",new ErrorMessage("节目无法播放(E5105)", "", ""));
            put("E5106",new ErrorMessage("节目无法播放(E5106)", "", ""));
            put("E5107",new ErrorMessage("未知错误(E5107)", "", ""));
            put("E5108",new ErrorMessage("操作失败(E5108)", "", ""));
            put("E5109",new ErrorMessage("操作失败(E5109)", "", ""));
            put("E5110",new ErrorMessage("应用更新失败(E5110)", "", ""));

            put("E5201",new ErrorMessage("节目无法播放(E5201)", "", ""));
            put("E5202",new ErrorMessage("用户信息错误，请致电00000咨询(E5202)", "", ""));
            put("E5203",new ErrorMessage("节目未订购，请致电00000咨询(E5203)", "", ""));
            
            put("E5300",new ErrorMessage("操作失败(E5300)", "", ""));
            put("E5301",new ErrorMessage("操作失败(E5301)", "", ""));
            put("E5302",new ErrorMessage("操作失败(E5302)", "", ""));
            put("E5303",new ErrorMessage("业务未订购，请致电00000咨询(E5303)", "", ""));            
            put("E5304",new ErrorMessage("操作失败(E5304)", "", ""));
            put("E5305",new ErrorMessage("操作失败(E5305)", "", ""));
            put("E5306",new ErrorMessage("操作失败(E5306)", "", ""));
            
            put("E5401",new ErrorMessage("节目无法播放(E5401)", "", ""));
            put("E5402",new ErrorMessage("节目未订购，请致电00000咨询(E5402)", "", ""));
            
            
            put("E5501",new ErrorMessage("节目无法播放(E5501)", "", ""));
            put("E5502",new ErrorMessage("节目无法播放(E5502)", "", ""));
            put("E5503",new ErrorMessage("节目无法播放(E5503)", "", ""));
            
     
            
        }
    };
	
    
    
    private Handler mHandler;
    
	@Override
	public void onCreate() {
				
		// Disk and network access on the calling thread is only logged, but a leaked SQLite object
		// kills the process because of penaltyDeath.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
		// The no-argument Handler binds to the looper of the thread running onCreate, so the merge
		// into the static hint map runs on that thread and not on the fetch thread.
		mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {          
              
                if (msg.what == 0) {
                	
                	 @SuppressWarnings("unchecked")
                	 HashMap<String, ErrorMessage> newHintInformation = (HashMap<String, ErrorMessage>)(msg.obj);

	            		if (newHintInformation != null){

	            			hintInformation.putAll(newHintInformation);

	            		}

                }

                super.handleMessage(msg);
            }   
        };
        
		mNetworkState = OCN_CLOUD_NETWORK_DISCONNECT;
		
		mAppState = APP_STATE_NONE;
		// Login flag, user name, password and bundle flag live in this preferences file; the
		// per-alias bundle map is kept in a separate file.
		sp = getSharedPreferences(TVATHAND_PREFERENCES, MODE_PRIVATE);
		mEditor = sp.edit();
		
		bLogined = sp.getBoolean(KEY_LOGIN_FLAG, false);
		
		mUserName = sp.getString(KEY_LOGIN_USERNAME, "");
		
		mPasswd = sp.getString(KEY_LOGIN_PASSWORD, "");
		
		bBundled = sp.getBoolean(KEY_BUNDLE_FLAG, false);
		mBundleMap = new HashMap<String, Boolean>();
		// The bundle map is loaded from its own file only when the bundle flag is set; otherwise
		// it starts empty.
		if (bBundled){
			restoreBundleMap();			
		}
		
		mDevList = new ArrayList<Device>();
		mChannelList = new ArrayList<Channel>();
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Falls back to ANDROID_ID when the telephony id is null, so getPhoneDeviceId,
		// getResourceSegment and isTrialUser all depend on this result.
		mDeviceId = tm.getDeviceId();
		
		if(mDeviceId == null)
			mDeviceId =android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

		// the resource segment holds the device id, so the JID is built once it is known
		if (!"".equals(mUserName))
			mJid = mUserName + "@"+ XMPPSERVER + "/"+ getResourceSegment();		

			
		mChannelListStarTV = null;
		mChannelListCCTV = null;
		mChannelListShanghai = null;
		mChannelListAll = null;
		mDrawableGroup = null;
		mPlayActivity = null;
		mHttpVOD = null;
		mHttpLive = null;
		mLoginActivity = null;
		
		mCurrentChannelUrl = null;
		mCurrentChannelId = null;
		mCurrentScale = null;
		mCurrentNPT = null;
		mCurrentContentId = null;
		mCurrentContentUrl = null;
		
		mErrorMessageUpdatedDate="";
        
        // Fetches the hints off the main thread and passes them to mHandler with what 0; a null
        // result sends nothing, so the defaults stay in place.
        new Thread(new Runnable() {

			@Override
			public void run() {
				
				//获取错误信息提示

	        		HashMap<String, ErrorMessage> newHintInformation= HttpUtils.getErrorMessages();
		    		
	        		if (newHintInformation != null){
	        				Message m = mHandler.obtainMessage(0, newHintInformation);
	        				mHandler.sendMessage(m);
	    		    	}				
				
			}

        	
        }).start();

		
		super.onCreate();
	}
	
	public void clearDeviceList(){
		mDevList.clear();
	}
	
	
	public void clearChannelList(){
		mChannelList.clear();
	}
	
	public void addDevice(Device dev){
		mDevList.add(dev);
	}
	
	public void addChannel(Channel channel){
		mChannelList.add(channel);
	}

	
	/**
	 * 
	 * @param dev
	 * @param action: 0 means removing device from online device list, 1 means adding device from online device list
	 * @return true: updated successfully, false: update failed.
	 */
	public boolean updateDeviceList(Device dev, int action){
		// Looks for dev by equals, then removes it only if found and the action is remove, or
		// appends it only if absent and the action is add. Any other case, including an unknown
		// action, changes nothing and returns false. For example, adding a device already in the
		// list returns false and adds no duplicate.
		int index = 0;
		boolean retVal = false;
		int idx = -1;
		for (Device dev1 : mDevList){
			if (dev1.equals(dev)){
				idx = index;
				Log.i(TAG, "LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL");
				break;
			}
			index ++;
		}
		
		Log.i(TAG, "idx==========================" + idx);
		Log.i(TAG, "action=======================" + action);		
		
		if ((idx != -1) && (action == DEVLST_ACTION_REMOVE)){
			Log.i(TAG, "remove device: " + mDevList.get(idx).getJid() + "from online device list\n");
			mDevList.remove(idx);
			retVal = true;
		}
		
		if ((idx == -1) && (action == DEVLST_ACTION_ADD)){
			mDevList.add(dev);
			retVal = true;
		}
		
		
		for (Device dev1 : mDevList){
			Log.i(TAG, "device=========" + dev1.getJid() + " " + dev1.getAlias() + " " + dev1.getId() + " " + dev1.getType() + "\n");
		}
		
		return retVal;
	}
	
	public boolean isBundled(){
		return bBundled;
	}
	
	/**
	 * The flag is written with commit, so it is on disk before this method returns.
	 */
	public void setBundleFlag(boolean flag){
		bBundled = flag;
		saveBundleFlag();
	}
	
	private void saveBundleFlag(){
		mEditor.putBoolean(KEY_BUNDLE_FLAG, bBundled);
		mEditor.commit();
	}
	
	
	public boolean isLogined(){
		return bLogined;
	}
	
	public void setLoginFlag(boolean flag){
		bLogined = flag;
		saveLoginFlag();
	}
	
	private void saveLoginFlag(){
		mEditor.putBoolean(KEY_LOGIN_FLAG, bLogined);
		mEditor.commit();
	}
	
	public HashMap<String, Boolean> getBundleMap(){
		return mBundleMap;
	}
	
	/**
	 * Only changes memory; saveBundleMap must be called to persist it.
	 */
	public void updateBundleMap(String alaise, boolean bBundled){
		mBundleMap.put(alaise, bBundled);
	}	
	
	/**
	 * Writes every alias currently in the map and commits after each one. Aliases stored earlier
	 * but no longer in the map are not written here, so they stay in the file.
	 */
	public void saveBundleMap(){
		//put boolean into sharedpreference
		SharedPreferences spBundleMap = getSharedPreferences(BUNDLE_SHAREPREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = spBundleMap.edit();
		
		Set<String> keySet = mBundleMap.keySet();

		for (String alaise:keySet){
			editor.putBoolean(alaise, mBundleMap.get(alaise));
			editor.commit();
		}
		
	}
	
	/**
	 * Replaces the in-memory map with everything stored in the bundle file.
	 */
	public void restoreBundleMap(){
		SharedPreferences spBundleMap = getSharedPreferences(BUNDLE_SHAREPREF_NAME, MODE_PRIVATE);
		mBundleMap = (HashMap<String, Boolean>)spBundleMap.getAll();
	}
	
	public ArrayList<Device> getOnlineDeviceList(){
		return mDevList;
	}
	
	/**
	 * For example, device id "123" gives "AndroidPhone_123", which becomes the resource part of
	 * the full JID.
	 */
	public String getResourceSegment(){
		return RESOURCE_PAD_PREFIX + getPhoneDeviceId();
	}
	
	/**
	 * the jid of this android device is this jid without resource
	 * @return
	 */
	public String getJidWithoutResource(){		
		return mUserName + "@" + XMPPSERVER;		

	}
	/**
	 * full jid including the resource segment
	 * @return
	 */
	public String getJid(){
		return mJid;
	}
	public void setJid(String jid){
		mJid = jid;
	}
	public void setPassword(String passwd)
	{
		mPasswd = passwd;
	}
	
	/**
	 * Persists whatever setPassword last stored, or the password loaded in onCreate.
	 */
	public void savePassword(){
		mEditor.putString(KEY_LOGIN_PASSWORD, mPasswd);
		mEditor.commit();
	}	
	public String getUserName()
	{
		return mUserName;
	}
	public void setUserName(String user){
		mUserName = user;
	}
	/**
	 * Puts the name into the shared editor without committing; a later commit through the same
	 * editor, such as savePassword or a flag setter, writes it out.
	 */
	public void saveUserName(){
		mEditor.putString(KEY_LOGIN_USERNAME, mUserName);
	}
	public String getPassword()
	{
		return mPasswd;
	}
	
	public String getPhoneDeviceId(){
	
		return mDeviceId;
	}
		
	/**
	 * Each category is fetched from HttpUtils once and then cached. A null result is not cached,
	 * so the next call fetches again. Only the all-channels list also builds the logo map.
	 */
	public ArrayList<Channel> getChannelList(int category){
		
		ArrayList<Channel> list = null;
		
		switch (category){
		case CHANNEL_LIST_CATEGORY_ALL:
			
			if (mChannelListAll == null) {
				// Channel logos are downloaded one by one on the calling thread and stored by
				// channel name. A logo whose URL is malformed or whose download fails is skipped,
				// so the map can lack some names. The map is rebuilt whenever the all-channels
				// list is fetched again.
				mChannelListAll = HttpUtils.getChannelList(this, null);
				
				mDrawableGroup = new HashMap<String, Drawable>();
		    	if((mChannelListAll != null) && !mChannelListAll.isEmpty()){
		    		for(Channel ch:mChannelListAll){
		    			try {
							InputStream logo = new URL(ch.getLogoUrl()).openStream();
							Bitmap bmp = BitmapFactory.decodeStream(logo, null, null);
							logo.close();

							mDrawableGroup.put(ch.getName(), new BitmapDrawable(bmp));
							
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    		}
		    	}
			}
			list = mChannelListAll;
			break;
			
		case CHANNEL_LIST_CATEGORY_CCTV:
			if (mChannelListCCTV == null){
				// The other categories pass a filter string to HttpUtils instead of null and get
				// no logos.
				mChannelListCCTV = HttpUtils.getChannelList(this, "央视");
			}
			list = mChannelListCCTV;
			break;
		case CHANNEL_LIST_CATEGORY_STARTV:
			if (mChannelListStarTV == null){
				mChannelListStarTV = HttpUtils.getChannelList(this, "卫视");
			}
			list = mChannelListStarTV;
			break;
		case CHANNEL_LIST_CATEGORY_SHANGHAI:
			if (mChannelListShanghai == null){
				mChannelListShanghai = HttpUtils.getChannelList(this, "上海");
			}
			list = mChannelListShanghai;
			break;
		default:
			break;
		}
		
		return list;
	}
	
	/**
	 * Stays null until getChannelList has been called for CHANNEL_LIST_CATEGORY_ALL.
	 */
	public HashMap<String, Drawable> getDrawableGroup(){
		return mDrawableGroup;
	}
	
	/**
	 * Searches only the all-channels cache, so getChannelList(CHANNEL_LIST_CATEGORY_ALL) must have
	 * filled it first. The first channel whose number equals channelNum is returned, or null when
	 * none matches.
	 */
	public Channel getChannel(String channelNum){
		
		for(Channel ch:mChannelListAll)
		{
			if (ch.getNum().equals(channelNum))
				return ch;
		}
				
		return null;
		
	}
	

	
	
	/**
	 * Asks HttpUtils to switch live playback for this device, user and channel. The play URL comes
	 * from the handler filled during the call, and an empty string is returned when the call
	 * reports failure.
	 */
	public String getChannelUrl(String channelNum){
		
		Log.i(TAG, "channelNum=========================" + channelNum);
		
		DeviceSwitchHandler deviceSwitchHandler = new DeviceSwitchHandler();
		if (HttpUtils.liveDeviceSwitch("6", getPhoneDeviceId(), getUserName(), channelNum, "", "", "", deviceSwitchHandler))
			return deviceSwitchHandler.getPlayUrl();
		else
			return "";
	}
	
	/**
	 * All four slots are cleared first, so at most one activity is held at a time; an unknown
	 * actNo leaves every slot null.
	 */
	public void setActivityInstance(int actNo, Activity handle){
		mPlayActivity = null;
		mHttpVOD = null;
		mHttpLive = null;
		mLoginActivity = null;
		switch (actNo){
		case TVATHAND_ACTIVITY_PLAYACTIVITY:
			mPlayActivity = handle;
			break;
		case TVATHAND_ACTIVITY_HTTPLIVE:
			mHttpLive = handle;
			break;
		case TVATHAND_ACTIVITY_HTTPVOD:
			mHttpVOD = handle;
			break;
		case TVATHAND_ACTIVITY_LOGINACTIVITY:
			mLoginActivity = handle;
			break;
		default:
			
			break;
		}
	}

	/**
	 * Returns null for any slot other than the one last set, and for unknown numbers.
	 */
	public Activity getActivityInstance(int actNo){
		Activity handle = null;
		switch (actNo){
		case TVATHAND_ACTIVITY_PLAYACTIVITY:
			handle = mPlayActivity;
			break;
		case TVATHAND_ACTIVITY_HTTPLIVE:
			handle = mHttpLive;
			break;
		case TVATHAND_ACTIVITY_HTTPVOD:
			handle = mHttpVOD;
			break;
		case TVATHAND_ACTIVITY_LOGINACTIVITY:
			handle = mLoginActivity;
			break;
		default:
			
			break;
		}
		
		return handle;
	}
	
	public String getXMPPServerName(){
		return XMPPSERVER;
	}
	
	/**
	 * Only stores the values; nothing else in this class reads them.
	 */
	public void setVODPlayInfo(String currentContentUrl, String currentContentId, String currentNPT, String currentScale){
		this.mCurrentContentUrl = currentContentUrl;
		this.mCurrentContentId = currentContentId;
		this.mCurrentNPT = currentNPT;
		this.mCurrentScale = currentScale;
	}
	
	public void setLinearPlayInfo(String currentChannelUrl, String currentChannelId){
		this.mCurrentChannelUrl = currentChannelUrl;
		this.mCurrentChannelId = currentChannelId;
	}
	
	public void setNetworkState(int networkState){
		mNetworkState = networkState;
	}
	
	public int getNetworkState(){
		return mNetworkState;
	}
	
	/**
	 * A trial user is one whose name is "guest_" plus the device id, e.g. "guest_123" on device
	 * "123". The call needs a non-null user name.
	 */
	public boolean isTrialUser(){
		return getUserName().equals("guest_" + getPhoneDeviceId());
	}
	
	 /**
	  * Response code names by position, with "success" at index 0.
	  */
	 public  String[] respCodeString = new String[] { "success", "nonExsit","badContent","nonAuthorization","badParam","TVPortalConnectionError","unknown"};

		/**
		 * Held in a static field that onCreate resets to an empty string; only these two methods
		 * touch it here.
		 */
		public static  String getErrorMessageUpdatedDate()
		{
			return mErrorMessageUpdatedDate;
		}
		
		public static void setErrorMessageUpdatedDate(String updatedDate)
		{
			mErrorMessageUpdatedDate = updatedDate;
		}
}
