/*
 * Hosts a portal web page and a full-screen video player in one screen, and lets the page's script
 * drive playback. The page calls the bridge object, which forwards to this activity's controller
 * methods. Those methods store the path or seek time in fields and post a message, and the handler
 * then applies it to the VideoView on the activity's thread. Showing a video forces full-screen
 * landscape and records the play info in the application object. Hiding it reports the stop
 * position back to the page, then restores portrait and clears that info.
 */
package com.norrenex.exptvphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.norrenex.exptvphone.HttpVODWebJs.WebJsMediaController;
import com.norrenex.exptvphone.XMPPService.IXMPPClientService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the controller the bridge calls into, and listens for the end of playback so the page
 * can be told the video finished.
 */
@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled", "NewApi" })
public class HttpVOD extends Activity implements WebJsMediaController,
	MediaPlayer.OnCompletionListener {
    private static final String TAG = "HttpVOD";
    public static final int XMPP_CMD_VOD_SWITCHPLAY = 7;

    private HttpVODWebJs httpVODWebJs;
    private WebView webView;
    private CookieManager cookieManager;

    // Runs in the page through loadUrl; it is loaded only after natural completion, never after a
    // user or page stop.
    private String URLVODCOMPLETE = "javascript:onVodFinished()";
    // Has no argument list: hideVideo appends the position in milliseconds, so 83000 gives
    // javascript:onVodBreak(83000).
    private String URLVODBREAK = "javascript:onVodBreak";

    private VideoView vodPlayVideoView;
    private View videoViewParent;
    private TextView webJsTextView;
    private View webJsRl;
    private ImageButton vodPushImageButton;

    // Content id supplied by the page through the bridge; showVideo stores it with the play info.
    public String mContentID;
    private int screenWidth;
    private int screenHeight;

    private ProgressDialog progressDialog;

    private TVAtHandApp tvAtHandApp;// 程序全局

    // Stays null until the bound service connects and again after a disconnect, so any caller must
    // cope with null.
    public IXMPPClientService mXMPPService;
    private AudioManager audioManager;
    // register the xmpp service
    private ServiceConnection serviceConnection = new ServiceConnection() {
	public void onServiceConnected(ComponentName name,
		final IBinder service) {
	    mXMPPService = (IXMPPClientService) service;
	}

	public void onServiceDisconnected(ComponentName name) {
	    mXMPPService = null;
	};
    };

    public void onCreate(Bundle icicle) {

	// Window features must be requested before any content view is set, so this comes before
	// setContentView.
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(icicle);

	// Binds by an action string built from the package name; BIND_AUTO_CREATE starts the service
	// if needed, and onDestroy unbinds it.
	Intent it = new Intent(getPackageName() + ".XMPPService");
	bindService(it, serviceConnection, BIND_AUTO_CREATE);

	this.setContentView(R.layout.main_vod);
	// The player is set up before the web view, because initWeb ends by loading the page, whose
	// script may call the player at once.
	initVideo();
	initWeb();
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * 初始化播放器
     */
    private void initVideo() {
	measureScreen();

	tvAtHandApp = (TVAtHandApp) getApplication();

	videoViewParent = findViewById(R.id.vodPlayView_parent_ll);

	vodPlayVideoView = (VideoView) findViewById(R.id.vodPlayView);
	vodPushImageButton = (ImageButton) findViewById(R.id.vodpush);

	// Guest users get no push button; every other user name shows it.
	if (tvAtHandApp.getUserName().equals("guest"))
	    vodPushImageButton.setVisibility(View.GONE);
	else
	    vodPushImageButton.setVisibility(View.VISIBLE);

	vodPlayVideoView.setOnCompletionListener(this);
	vodPlayVideoView.setKeepScreenOn(true);

	vodPlayVideoView.setMediaController(new MediaController(this));

	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

	// Assigned here, before the touch listener that uses it is installed.
	handler = new Handler();
	vodPlayVideoView.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
		// Taps alternate: the first raises the music volume and starts a 2.5 s timer that clears
		// the flag, and a second tap within that time only cancels the timer and clears the flag,
		// so the third tap raises the volume again.
		if (volumFlag == false) {
		    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
			    AudioManager.ADJUST_RAISE,
			    AudioManager.FLAG_SHOW_UI);
		    volumFlag = true;
		    handler.removeCallbacks(volumshow);
		    handler.postDelayed(volumshow, 2500);

		} else {
		    handler.removeCallbacks(volumshow);
		    volumFlag = false;
		}
		// Returning false lets the VideoView still handle the touch, so the media controller keeps
		// appearing.
		return false;
	    }
	});

	// 监听视频准备播放函数
	vodPlayVideoView
		.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    public void onPrepared(MediaPlayer mp) {
			// Closes the loading dialog that showVideo opened once the stream is ready.
			hideLoadDialog();
		    }
		});

	// 传递当前activity
	tvAtHandApp.setActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_HTTPVOD, this);
    }

    private void showLoadDialog() {
	// Creates the dialog only once and reuses it; a user can cancel it with back.
	if (progressDialog == null) {
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setMessage("视频加载中，请稍等...");
	    progressDialog.setIndeterminate(true);
	    progressDialog.setCancelable(true);
	}
	progressDialog.show();
    }

    private void hideLoadDialog() {
	if (progressDialog != null)
	    progressDialog.dismiss();
    }

    private void measureScreen() {
	Point outSize = new Point(0, 0);
	getWindowManager().getDefaultDisplay().getSize(outSize);
	screenWidth = outSize.x;
	screenHeight = outSize.y;
    }

    /**
     * 初始化webjs
     */
    private void initWeb() {
	// The bridge is built from this activity and calls back into it through its Media object.
	httpVODWebJs = new HttpVODWebJs(this);
	webView = (WebView) findViewById(R.id.webjs);

	initCookie();

	WebSettings webSettings = webView.getSettings();
	webSettings.setPluginState(WebSettings.PluginState.ON);
	webSettings.setJavaScriptEnabled(true);
	webSettings.setSupportZoom(true);
	// 开启缓存
	webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	webSettings.setBuiltInZoomControls(true);
	// 支持h5的离线应用
	webSettings.setAppCacheEnabled(true);
	webSettings.setLoadWithOverviewMode(true);

	webSettings.setDatabaseEnabled(true);
	webSettings.setDomStorageEnabled(true);
	webSettings.setAllowContentAccess(false);

	webView.setPersistentDrawingCache(WebView.PERSISTENT_NO_CACHE);

	webView.requestFocus(View.FOCUS_DOWN);

	// Exposes the bridge to the page's script as window.httpvod.
	webView.addJavascriptInterface(httpVODWebJs, "httpvod");
	webJsRl = findViewById(R.id.webjs_pb_ll);
	webJsTextView = (TextView) findViewById(R.id.webjs_pb_ll_text);

	webView.setWebChromeClient(new MyChromeClient());
	webView.setWebViewClient(new MyWebClient());

	// 注册浏览器右键菜单
	webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	    public void onCreateContextMenu(ContextMenu menu, View v,
		    ContextMenu.ContextMenuInfo menuInfo) {
		// Long-press menu: one entry closes the activity, the other opens the device list without
		// a content id.
		menu.add(100, 11, 3, "返回主页面").setOnMenuItemClickListener(
			new MenuItem.OnMenuItemClickListener() {
			    public boolean onMenuItemClick(MenuItem item) {
				HttpVOD.this.finish();
				return false;
			    }
			});
		menu.add(100, 12, 7, "显示设备列表").setOnMenuItemClickListener(
			new MenuItem.OnMenuItemClickListener() {
			    public boolean onMenuItemClick(MenuItem item) {
				DeviceListToBePushed menu = new DeviceListToBePushed(
					HttpVOD.this, null);
				menu.setMenuEvent();
				return false;
			    }
			});
	    }
	});

	// 设置header头
	addHeaderAndLoadUrl();
    }

    // 初始化cookie，清除cookie
    private void initCookie() {
	// Starts every visit with no cache, history or session cookies left from a previous one.
	webView.clearCache(true);// 清除缓存
	webView.clearHistory();// 清除历史记录
	cookieManager = CookieManager.getInstance();
	cookieManager.setAcceptCookie(true);// 允许接受cookie
	cookieManager.removeSessionCookie();// 移除

    }

    // 添加头并通过url加载界面
    void addHeaderAndLoadUrl() {
	// Extra headers apply only to this initial request, not to links the page follows later.
	Map<String, String> extraHeaders = new HashMap<String, String>();
	extraHeaders.put("X-device-type", "5");
	extraHeaders.put("X-device-id", tvAtHandApp.getPhoneDeviceId());
	extraHeaders.put("X-user-id", tvAtHandApp.getUserName());
	Log.i(TAG, "Before:http://tvportal.example/phone/home.html");
	webView.loadUrl("http://tvportal.example/phone/home.html", extraHeaders);
	Log.i(TAG, "After:http://tvportal.example/phone/home.html");
    }

    // 回退按钮事件
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    // Back first closes a visible video, then steps back through web history, and leaves only
	    // from the home page or when there is no history.
	    if (vodPlayVideoView.isShown()) {
		hideVideo();
	    } else {
		if ("http://tvportal.example/phone/home.html".equals(webView.getUrl())
			|| !webView.canGoBack()) {
		    Log.i(TAG, webView.getUrl() + "");
		    finish();
		} else {
		    webView.goBack();
		}

	    }

	    // Back is always consumed here, so the default finish never runs.
	    return true;
	}

	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
	super.onPause();
	// Leaving the screen clears the play info and, if a video is showing, stops it and reports the
	// position to the page.
	tvAtHandApp.setVODPlayInfo(null, null, null, null);
	if (vodPlayVideoView.isShown()) {
	    hideVideo();
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// The sync manager is created and started before removing session cookies during teardown.
	CookieSyncManager.createInstance(HttpVOD.this);
	CookieSyncManager.getInstance().startSync();
	cookieManager.removeSessionCookie();
	webView.clearCache(true);
	webView.clearHistory();
	// The web view is destroyed and the field set to null, so nothing may touch webView after this
	// point.
	webView.destroy();
	webView = null;
	unbindService(serviceConnection);
    }

    // vod play video finish
    public void onCompletion(MediaPlayer mp) {
	// Playback is stopped before hideVideo, so isPlaying is false there and no break call is sent;
	// only the finished callback reaches the page.
	vodPlayVideoView.stopPlayback();
	hideVideo();
	webView.loadUrl(URLVODCOMPLETE);
    }

    // hide video 通知网页vod退出并回到了广告界面
    private void hideVideo() {

	hideLoadDialog();
	showLog("HttpVOD.hideVideo");
	// 这里要注意停播时要先传输当前播放位置，否则在下一步停播后播放状态将不再是播放了
	if (vodPlayVideoView.isPlaying()) {
	    int breakSeekTime = getCurrentTime();// 通知网页vod退出时的播放位置
	    String vodbreak = URLVODBREAK + "(" + breakSeekTime + ")";
	    showLog("hideVideo; url = " + webView.getUrl() + "; vodbreak = "
		    + vodbreak);
	    webView.loadUrl(vodbreak);

	}

	vodPlayVideoView.stopPlayback();
	// The value has the full-screen bit cleared under a full-screen mask, so this clears
	// full-screen mode.
	getWindow().setFlags(~WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	vodPlayVideoView.setVisibility(View.GONE);
	videoViewParent.setVisibility(View.GONE);
	// Returns to portrait only when currently in another orientation, because changeOritation just
	// flips the value.
	if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
	    changeOritation();
	}

	tvAtHandApp.setVODPlayInfo(null, null, null, null);
    }

    // show video
    private void showVideo() {

	// The dialog stays up until onPrepared closes it, or until hideVideo does.
	showLoadDialog();
	// 全屏显示
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
	    changeOritation();
	}
	// A second play action while the video is visible only repeats the dialog and orientation
	// steps; it does not restart playback.
	if (!vodPlayVideoView.isShown()) {
	    vodPlayVideoView.setVisibility(View.VISIBLE);
	    videoViewParent.setVisibility(View.VISIBLE);

	    vodPlayVideoView.start();

	    // Records path, content id and the last seek time as a string; the fourth slot is left
	    // null.
	    tvAtHandApp.setVODPlayInfo(
		    WebJsMediaListerPath, mContentID,
		    Integer.toString(WebJsMediaListerSeekTime), null);

	    // 注册push
	    vodPushImageButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // Saves the position in milliseconds as a string before the device list opens.
		    mCurrentNPT = Integer.toString(vodPlayVideoView
			    .getCurrentPosition());
		    DeviceListToBePushed menu = new DeviceListToBePushed(
			    HttpVOD.this, null);
		    menu.setMenuEvent();
		}
	    });
	}
    }

    // Writes to the debug log only; nothing is shown on screen.
    private void showToast(String msg) {
	showLog(msg);
    }

    private String getS(int id) {
	return getResources().getString(id);
    }

    private void changeOritation() {
	// Set the reverse requested orientation
	int reverseOrientation;
	// Landscape becomes portrait, and every other value, including unspecified, becomes landscape.
	if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
	    reverseOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	} else {
	    reverseOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}
	setRequestedOrientation(reverseOrientation);
    }

    /*******************
     * 下面是webjs接口程序
     *****************/

    /*************************** volume start ************************/
    private Handler handler;
    // True while a volume raise is within its 2.5 s window.
    private Boolean volumFlag = false;
    private Runnable volumshow = new Runnable() {
	public void run() {
	    volumFlag = false;
	}
    };

    /*************************** volume end ************************/

    // 当前的vod播放时间
    private int WebJsMediaListerSeekTime = 0;
    // 请求传输当前播放时间
    public String mCurrentNPT;
    // vod地址
    public String WebJsMediaListerPath;

    // Created on the activity's thread; calls from the page's script arrive on another thread, and
    // this handler moves the player work back onto the thread that owns the views.
    private Handler mhHandler = new Handler() {
	public void handleMessage(Message msg) {

	    // arg1 carries the command code and arg2 the action code; other command codes, such as
	    // COMMAND_GETCURRENTTIME, are ignored.
	    switch (msg.arg1) {
	    case WebJsMediaController.COMMAND_SENDACTION:
		try {
		    if (msg.arg2 == WebJsMediaController.ACTION_PAUSE) {
			if (vodPlayVideoView.isShown()) {
			    // Pauses only a visible video that is playing; otherwise the pause action does
			    // nothing.
			    if (vodPlayVideoView.isPlaying())
				vodPlayVideoView.pause();
			}
		    } else if (msg.arg2 == WebJsMediaController.ACTION_STOP) {
			hideVideo();
		    } else if (msg.arg2 == WebJsMediaController.ACTION_PLAY) {
			showVideo();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	    case WebJsMediaController.COMMAND_SETUPVODPATH:
		// Stops any current stream before the new path is set; playback begins only on a later
		// play action.
		vodPlayVideoView.stopPlayback();
		vodPlayVideoView.setVideoPath(WebJsMediaListerPath);

		break;
	    case WebJsMediaController.COMMAND_SEEK:
		// Reads the field when the message is handled, so two quick seeks both go to the later
		// time.
		vodPlayVideoView.seekTo(WebJsMediaListerSeekTime);
		break;
	    }
	}
    };

    private void sendMsg(int command) {
	// Only the command is carried; setupVodPath and seek put their values in fields first.
	Message m = new Message();
	m.arg1 = command;
	mhHandler.sendMessage(m);
    }

    public void sendAction(int action) {
	showLog("sendAction action = " + action);
	// the action goes with its message, so a second one can't overwrite it before it is handled
	mhHandler.sendMessage(mhHandler.obtainMessage(0,
		WebJsMediaController.COMMAND_SENDACTION, action));
    }

    public void setupVodPath(String path) {
	this.WebJsMediaListerPath = path;
	sendMsg(WebJsMediaController.COMMAND_SETUPVODPATH);
    }

    public void seek(int sec) {
	showLog("seek time = " + sec);
	this.WebJsMediaListerSeekTime = sec;
	sendMsg(WebJsMediaController.COMMAND_SEEK);
    }

    public int getCurrentTime() {
	showLog("getCurrentTime");
	// Returns milliseconds, although seek names its argument sec.
	return vodPlayVideoView.getCurrentPosition();
    }

    // Every log line carries a fixed prefix so the entries stand out in the debug log.
    void showLog(String s) {
	Log.d("httpvod", "--------------------HttpVOD----------------------" + s);
    }

    public void setContentId(String contentId) {
	mContentID = contentId;
    }

    public VideoView getPlayViewInstance() {
	return vodPlayVideoView;
    }

    class MyWebClient extends WebViewClient {
	// the httpvod bridge is for the portal's own pages: other sites open in the browser
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Portal pages stay in the web view; returning false lets it load them itself.
	    if (url.startsWith("http://tvportal.example/"))
		return false;
	    try {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	    } catch (ActivityNotFoundException e) {
		e.printStackTrace();
	    }
	    // Returns true even when no app can open the link, so the web view never loads an outside
	    // page.
	    return true;
	}

	/**
	 * Reads the stream line by line and ends each line with a newline; on an IOException it
	 * returns the text read so far.
	 */
	public String convertToString(InputStream InputStream) {
	    StringBuffer SBuffer = new StringBuffer();
	    String StrLine = null;
	    BufferedReader BReader = new BufferedReader(new InputStreamReader(
		    InputStream));
	    try {
		while ((StrLine = BReader.readLine()) != null) {
		    SBuffer.append(StrLine + "\n");
		}
	    } catch (IOException e) {

	    }
	    return SBuffer.toString();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	    super.onLoadResource(view, url);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg,
		Message continueMsg) {
	    super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	/**
	 * Shows the web view's error text in a short toast as well as the default handling.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
		String description, String failingUrl) {
	    super.onReceivedError(view, errorCode, description, failingUrl);
	    Toast.makeText(HttpVOD.this, "Oh no! " + description,
		    Toast.LENGTH_SHORT).show();
	}
    }

    class MyChromeClient extends WebChromeClient {
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	    super.onProgressChanged(view, newProgress);
	    // Shows the percent plus 0 to 4 dots, for example 47 gives "47%..".
	    webJsTextView.setText(newProgress + "%" + progressPoint(newProgress));
	}

	int getProgress(int newProgress) {
	    int width = HttpVOD.this.getWindowManager().getDefaultDisplay()
		    .getWidth();
	    // Multiplies before dividing so integer math keeps precision: on a 1080 px wide display,
	    // 50 gives 540.
	    newProgress = width * newProgress / 100;
	    return newProgress;

	}

	String progressPoint(int newProgress) {
	    String s = "";
	    int i;
	    // Multiples of 5 get no dots, and any other value gets one dot per unit of remainder.
	    if (newProgress % 5 == 0) {
		return s;
	    } else {
		for (i = 0; i < newProgress % 5; i++) {
		    s += ".";
		}
	    }
	    return s;
	}
    }
}
