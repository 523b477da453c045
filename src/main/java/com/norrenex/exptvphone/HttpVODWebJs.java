/*
 * Script bridge that the portal page reaches as window.httpvod. Its media object forwards play,
 * stop, pause, seek, path and content-id calls to the activity, which implements the controller
 * interface declared at the end. Other entries open the device list for a content id, answer
 * header-style user questions, and push the current content to bound online devices over the
 * activity's XMPP service. Small helpers convert between HH:MM:SS strings and milliseconds.
 */
package com.norrenex.exptvphone;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.norrenex.exptvphone.model.Device;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds the activity and the application object, and reaches the player only through the
 * controller interface.
 */
public class HttpVODWebJs {

    private static final String TAG = "HttpVODWebJs";
    private String mContentId;

    public HttpVODWebJs(HttpVOD httpVod) {
	mHTTPVOD = httpVod;
	tvAtHandApp = TVAtHandApp.getInstance();
	// Built last, so the media object gets the activity as its listener.
	media = new Media(mHTTPVOD);
    }

    private HttpVOD mHTTPVOD;
    private TVAtHandApp tvAtHandApp;// 程序全局

    /******************************************************/
    private Boolean isSwitchScreen = false;

    /**
     * Toggles the switch-screen flag on each call; the messages go only to the debug log.
     */
    public void switchScreen() {
	isSwitchScreen = !isSwitchScreen;
	if (isSwitchScreen) {
	    showToast("您已经进入切屏模式，下次点击视频将直接在电视上面进行播放，而手机不会播放");
	} else {
	    showToast("切屏模式已经退出");
	}
    }

    /**
     * Keeps the content id for later sends and opens the device list with it; startTime is not
     * used here.
     */
    public void screen_change(String contentId, String startTime) {
	mContentId = contentId;
	Log.i(TAG, "mContentId = " + mContentId);
	DeviceListToBePushed menu = new DeviceListToBePushed(mHTTPVOD,
		mContentId);
	menu.setMenuEvent();
    }

    /**
     * Answers device type with a fixed value and device id from the application; any other key,
     * including the user id key, returns the user name.
     */
    public String getUserInfo(String s) {
	if (s.equals("X-device-type"))
	    return "6";
	else if (s.equals("X-device-id"))
	    return tvAtHandApp.getPhoneDeviceId();
	else
	    return tvAtHandApp.getUserName();
    }

    private void sendMsgToXMPP() {
	// A null list ends the method silently; an empty list logs the no-online-device message.
	ArrayList<Device> list = tvAtHandApp.getOnlineDeviceList();
	HashMap<String, Boolean> bundleMap = tvAtHandApp.getBundleMap();
	boolean flag = false;
	if (list != null) {
	    if (!list.isEmpty()) {

		for (Device mDevice : list) {
		    String userPart = StringUtils.parseResource(mDevice.getJid());
		    // While the application is not yet bundled, every online device is marked as bundled.
		    if (!tvAtHandApp.isBundled()) {
			tvAtHandApp.updateBundleMap(userPart, true);
		    }

		    // Sends only to devices whose resource part is mapped to true; the flag records
		    // whether at least one send happened.
		    if (bundleMap.containsKey(userPart)) {
			if (bundleMap.get(userPart) == true) {
			    sendVideoToXMPP(mDevice);
			    flag = true;
			}
		    }
		}

		tvAtHandApp.setBundleFlag(true);
		if (!flag) {
		    showToast(getS(R.string.no_bundled_device));
		}
	    } else {
		showToast(getS(R.string.no_online_device));
	    }
	}

    }

    // 向选定的设备发送视频信息
    private void sendVideoToXMPP(Device mDevice) {
	// Sends the switch-play command with the stored content id and start position "0"; it needs
	// the activity's XMPP service to be connected.
	mHTTPVOD.mXMPPService.sendCommand(HttpVOD.XMPP_CMD_VOD_SWITCHPLAY, null,
		mContentId, "0", mDevice.getJid());
	Log.i(TAG, "mContentId======================" + mContentId);
    }

    private void showToast(String msg) {
	showLog(msg);
    }

    /**
     * show log function
     * 
     * @param log
     */
    private void showLog(String log) {
	Log.d("webjs", "---------------> " + log);
    }

    private String getS(int id) {
	return mHTTPVOD.getResources().getString(id);
    }

    // 格式化,将视频播放时间（00:00:00）转换成毫秒字符串
    private String formatTimeToMilli(String time) {
	showLog("original startTime = " + time);
	// Expects a fixed HH:MM:SS layout, so "01:02:03" gives (1*60+2)*60+3 = 3723 s, returned as
	// "3723000"; text without a colon is returned unchanged.
	if (time.contains(":")) {

	    int hour = stringToInt(time.substring(0, 2));
	    int min = stringToInt(time.substring(3, 5));
	    int sec = stringToInt(time.substring(6));
	    int milliSeconds = (hour * 60 + min) * 60 + sec;
	    milliSeconds = milliSeconds * 1000;
	    time = milliSeconds + "";

	}
	return time;

    }

    /**
     * Matches only two-digit strings "00" to "59" by trying each in turn; anything else, such as
     * "5" or "75", gives 0.
     */
    private int stringToInt(String s) {
	int j = 0;
	int k = 0;
	Boolean flag = false;
	while (flag == false) {
	    if (j < 10) {
		if (s.equals("0" + j)) {
		    k = j;
		    flag = true;
		}
		j++;
	    } else if (j >= 10 && j < 60) {
		if (s.equals(j + "")) {
		    k = j;
		    flag = true;
		}
		j++;
	    } else {
		flag = true;
	    }
	}
	return k;

    }

    // 将毫秒转成时间字符串
    String fromatMilliToTime(int startSeekTime) {
	String time = "";
	int milliSecond = 0;
	int second = 0;
	int minute = 0;
	int hour = 0;
	// 3723000 gives hour 1, minute 2, second 3 and millisecond 0, so the result is "1:2:3:"; zero
	// parts are skipped, 0 gives an empty string, and hours wrap at 24.
	milliSecond = startSeekTime % 1000;
	second = (int) (startSeekTime / 1000l % 60l);
	minute = (int) (startSeekTime / 1000l / 60l % 60l);
	hour = (int) (startSeekTime / 1000l / 60l / 60l % 24l);
	if (hour != 0) {
	    time += hour + ":";
	}
	if (minute != 0) {
	    time += minute + ":";
	}
	if (second != 0) {
	    time += second + ":";
	}
	if (milliSecond != 0) {
	    time += milliSecond;
	}
	return time;
    }

    public Media getMedia() {
	return media;
    }

    /***********************************************************/
    public Media media;

    class Status {
	public int STR_STATE_UNDEFINE = 0;
	public int STR_STATE_PLAYING = 1;
	public int STR_STATE_PAUSE = 2;
	public int STR_STATE_STOP = 3;

	int str_state;

	int startTime;
	int currentTime;
	int duration;
    }

    /**
     * Thin forwarder to the controller: each call is dropped, or returns 0 for getCurrentTime,
     * when there is no listener.
     */
    class Media {
	Status mStatus;
	AudioManager am;
	Context mContext;
	WebJsMediaController mLister;

	public Media(HttpVOD mhttpVod) {
	    mContext = mhttpVod;
	    am = (AudioManager) mContext
		    .getSystemService(Context.AUDIO_SERVICE);
	    mLister = mhttpVod;
	}

	public void setupVodPath(String path) {
	    if (mLister != null) {
		Log.i(TAG, "path:" + path);
		mLister.setupVodPath(path);
	    }

	}

	public void sendAction(int action) {
	    if (mLister != null) {
		mLister.sendAction(action);
	    }
	}

	public void seek(int time) {
	    if (mLister != null) {
		mLister.seek(time);
	    }

	}

	public int getCurrentTime() {
	    if (mLister != null)
		return mLister.getCurrentTime();
	    else
		return 0;
	}

	public void setContentId(String contentId) {
	    mLister.setContentId(contentId);
	}

	public void volume(int nVolume) {
	    // Sets the music stream to the given index directly, with no flags, so no volume panel
	    // appears.
	    am.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
	}

	public Status getStatus() {
	    return mStatus;
	}
    }

    public static interface WebJsMediaController {
	/**
	 * Command codes travel in Message.arg1 to the activity's handler.
	 */
	public static final int COMMAND_SENDACTION = 0;
	public static final int COMMAND_SETUPVODPATH = 1;
	public static final int COMMAND_SEEK = 2;
	public static final int COMMAND_GETCURRENTTIME = 3;

	/**
	 * Action codes travel in Message.arg2 with COMMAND_SENDACTION.
	 */
	public static final int ACTION_PAUSE = 0;
	public static final int ACTION_STOP = 1;
	public static final int ACTION_PLAY = 2;

	public void sendAction(int action);

	public void setupVodPath(String path);

	public void seek(int sec);

	public int getCurrentTime();

	public void setContentId(String contentID);
    }

}
