/*
 * Drives the phone login screen: mainView wires the account form, the register and find-password
 * links that open portal pages in an embedded WebView, and binds the XMPP service whose binder
 * lands in mXMPPService through serviceConnection. Pressing login checks the fields, stores user,
 * password and JID in the application object and saves the remember flag. login then runs the XMPP
 * call on a worker thread and reports back to mHandler by message code. mHandler, on the UI
 * thread, closes the progress dialog and either opens the live activity or shows the error.
 * backMode, set on success, stops onResume from rebuilding the form.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CacheManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrenex.exptvphone.XMPPService.IXMPPClientService;
import com.norrenex.exptvphone.utils.LoginHandler;
import com.norrenex.exptvphone.view.SelectView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 登陆界面，进行登陆操作
 * 
 */
@SuppressLint( { "HandlerLeak", "SetJavaScriptEnabled" })
public class LoginActivity extends Activity implements GestureDetector.OnGestureListener {
	private static final String TAG = "LoginActivity";
	// Keys into the TVATHAND_PREFERENCES file, from which mainView fills the form when the
	// remember flag is set.
	private static final String KEY_LOGIN_USERNAME = "USERNAME";
	private static final String KEY_LOGIN_PASSWORD = "PASSWORD";
	private static final String TVATHAND_PREFERENCES = "Tvathand_Preferences";
	// Set by serviceConnection when the bind completes and cleared on disconnect; every use checks
	// it for null, since login can be pressed before binding finishes.
	private IXMPPClientService mXMPPService;
	// 账号输入框
	private EditText accountEditText;
	// 账号
	private String mAccount;
	// 密码输入框
	private EditText passWordEditText;
	// 密码
	private String mPassword;
	// 登陆按钮
	private ImageView loginImageView;
	// 记录登陆按钮
	private CheckBox accountCheckBox;
	private TextView registerUserTextView, findPasswordTextView;
	// 保存上次登陆的用户名文件
	public static final String SAVE_USER = "Save_User";
	// Boolean in the SAVE_USER file recording whether the remember box was ticked at the last
	// login attempt.
	public static final String FLAG = "flag";
	public static final String PASSWORD = "Password";
	private SharedPreferences sharedPreferences;
	private GestureDetector gestureDetector;

	private Intent mIntent;

	// Set true by the login worker thread on success and reset in onDestroy; while true, onResume
	// skips mainView.
	private boolean backMode = false;

	public LoginHandler mLoginHandler; // 用来更新界面
	private Context mContext;
	private AlertDialog mAlertDialg;
	private TVAtHandApp tvAtHandApp;
	public SelectView selectview;
	private ProgressDialog progressDialog;
	private ImageView userImageView;
	private WebView webView = null;
	// Headers sent with every portal page load: a fixed device type, the phone device id and the
	// user name read from the application object.
	private Map<String, String> extraHeaders;
	private RelativeLayout titlebar;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// 将title 定义为特征窗口
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
		selectview = (SelectView) findViewById(R.id.main_selectView);
		webView = (WebView) findViewById(R.id.main_webView);
		titlebar = (RelativeLayout) findViewById(R.id.logo);
		titlebar.setVisibility(View.GONE);

		// 对于WebVew，进行初始设置
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setPluginsEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		// Caching is turned off here, and the cache is also cleared after each portal load and
		// when the web view is closed.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setLoadWithOverviewMode(true);

		// This client only logs the URL and, on reaching the password-edit page, swaps back to the
		// login table; the client set at the end of onCreate replaces it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.i(TAG, "url:" + url);
				if (url
						.equals("http://portal.example/scsp/user/editPwd.html")
						|| url
								.equals("http://portal.example/scsp/user/editPwd.html")) {
					Log.i(TAG, "take over url success");

					webView.setVisibility(View.GONE);
					selectview.localtable.setVisibility(View.VISIBLE);
				}else{
					 Log.i(TAG, "take over url failure");
				}
				// The default returns false, so the WebView still loads the URL itself after the
				// swap.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		tvAtHandApp = (TVAtHandApp) getApplication();
		progressDialog = new ProgressDialog(this);

		selectview.localtable.setBackgroundResource(R.drawable.login2); // 设置为登陆界面的背景

		mainView();

		// Registers this activity with the application object under the login-activity key.
		tvAtHandApp.setActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_LOGINACTIVITY, this);

		mIntent = getIntent();

		// 用于用户中心的
		extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-device-type", "5");
		// Values are captured once at creation; later setUserName calls do not change this map.
		extraHeaders.put("X-device-id", tvAtHandApp.getPhoneDeviceId());
		extraHeaders.put("X-user-id", tvAtHandApp.getUserName());

		// Replaces the earlier client, so this one handles link clicks: it hides the web view and
		// shows the login table again once the password-edit page is requested.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url
						.equals("http://portal.example/scsp/user/editPwd.html")
						|| url
								.equals("http://portal.example/scsp/user/editPwd.html")) {
					webView.setVisibility(View.GONE);
					selectview.localtable.setVisibility(View.VISIBLE);
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

	}

	// Called from onCreate and again from onResume while backMode is false, so each call re-reads
	// saved credentials, re-creates LoginHandler and the gesture detector, re-attaches listeners
	// and binds the service again.
	private void mainView() {
		selectview.setbuttonbarnull(true);
		selectview.setSpinnerNull(false);
		selectview.setLocaltableContent(false);
		selectview.setLiveButtonClickable(false);

		mLoginHandler = new LoginHandler();
		// 初始化界面
		Log.d("falcon", "tvatHandApp=" + tvAtHandApp);
		mContext = this;

		accountEditText = (EditText) findViewById(R.id.accounta);

		passWordEditText = (EditText) findViewById(R.id.password);
		// SAVE_USER holds only the remember flag; the credentials themselves come from
		// TVATHAND_PREFERENCES below.
		SharedPreferences settings = getSharedPreferences(SAVE_USER, MODE_PRIVATE);
		Log.e("kestrel", ".." + settings.getBoolean(FLAG, false));
		loginImageView = (ImageView) findViewById(R.id.go);

		accountCheckBox = (CheckBox) findViewById(R.id.accountrecord);

		registerUserTextView = (TextView) findViewById(R.id.registerUser);
		findPasswordTextView = (TextView) findViewById(R.id.findPassword);

		loginImageView.setOnClickListener(loginListener);
		sharedPreferences = getSharedPreferences(TVATHAND_PREFERENCES,
				MODE_PRIVATE);
		// 初始化变量
		if (settings.getBoolean(FLAG, false)) {
			accountEditText.setText(sharedPreferences.getString(
					KEY_LOGIN_USERNAME, ""));
			passWordEditText.setText(sharedPreferences.getString(
					KEY_LOGIN_PASSWORD, ""));
			accountCheckBox.setChecked(true);

		}
		registerUserTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to the web view only while the selector view is on screen.
				if (selectview.isShown()) {
					selectview.localtable.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);

					webView
							.loadUrl(
									"http://portal.example/scsp/selfService?returnUrl=../user/editPwd.html",
									extraHeaders);

					// loadUrl returns before the page loads, so the cache is cleared while the
					// request proceeds.
					webView.clearCache(true);
					clearWebViewCache();
				}

			}
		});

		findPasswordTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectview.isShown()) {
					selectview.localtable.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					webView
							.loadUrl(
									"http://portal.example/scsp/retrievePasswordServlet",
									extraHeaders);

					webView.clearCache(true);
					clearWebViewCache();
				}
			}
		});

		gestureDetector = new GestureDetector(this);

		userImageView = (ImageView) findViewById(R.id.user);
		userImageView.setOnClickListener(mUserChangeOnclickListener);

		// 得到xmpp服务，并绑定
		Intent intent = new Intent(this.getPackageName() + ".XMPPService");
		// The binder arrives later in serviceConnection; BIND_AUTO_CREATE starts the service if it
		// is not running.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);

	}

	// Deletes each entry directly inside the WebView cache directory, then the directory, then
	// this app's WebView database files.
	private void clearWebViewCache() {
		File file = CacheManager.getCacheFileBaseDir();
		Log.i(TAG, "clearWeb==start===>file:" + file);
		if (file != null && file.exists() && file.isDirectory()) {
			Log.i(TAG, "file.listFiles");
			for (File item : file.listFiles()) {
				item.delete();
				Log.i(TAG, "file====item===");
			}
			file.delete();
			Log.i(TAG, "file===");
		}

		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");
		Log.i(TAG, "clearWeb==end===>file:" + file);
	}

	// Runs the blocking XMPP login off the UI thread and posts one message to mHandler: what 0 on
	// success, what 1 with the error text in obj otherwise.
	private void login(final String user, final String passwd, final String devID) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message m = new Message();
				// If any argument is null or the service is not yet bound, fails with the
				// application's E5103 hint message without calling the service.
				if (user != null && passwd != null && devID != null
						&& mXMPPService != null) {
					String errTxt = mXMPPService.login(user, passwd, devID);
					// Success is recognised only by an exact match with this fixed text; any other
					// returned string is shown to the user as the error.
					if (errTxt.equals("登录成功")) {
						// 登陆成功
						backMode = true;
						m.what = 0;
					} else {
						m.what = 1;
						m.obj = errTxt;
					}
				} else {
					m.what = 1;
					m.obj = TVAtHandApp.hintInformation.get("E5103").getMessage();
				}
				mHandler.sendMessage(m);
			}

		}).start();
	}

	// Created on the UI thread, so its messages run there and may touch views.
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 登陆成功就会去请求打开直播
			case 0:
				progressDialog.dismiss();
				Intent intent = new Intent();
				// The activity is addressed by package name plus class name; if it cannot be
				// started, the exception is swallowed and the screen stays as it is.
				intent.setClassName(mContext, getPackageName() +".HttpLive");
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {}

				break;
			// 登陆显示错误
			case 1:
				progressDialog.dismiss();
				Toast.makeText(LoginActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			// 直播按钮可点击
			case 2:
				// Codes 2 and 3 are handled here although login sends only 0 and 1; 2 enables the
				// live button, and 3 just closes the progress dialog.
				Log.d("falcon", "now, the live button is clickable");
				selectview.setLiveButtonClickable(true);
				break;
			case 3:
				progressDialog.dismiss();
				break;
			}

			super.handleMessage(msg);

		}

	};

	/**
	 * 监听XMPPService 服务的变化
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the bound service to return a binder implementing
			// IXMPPClientService.
			mXMPPService = (IXMPPClientService) service;

			Log.i(TAG, "XMPPService is bond------------->");
		}

		public void onServiceDisconnected(ComponentName name) {
			mXMPPService = null;
		}

	};

	/**
	 * 切换用户监听
	 */
	private View.OnClickListener mUserChangeOnclickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showUserChangeDialog();
		}
	};

	private View.OnClickListener loginListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (TVAtHandApp.OCN_CLOUD_NETWORK_DISCONNECT == tvAtHandApp.getNetworkState()) // 如果没有连接到网络或其他原因
			{
				// With no network only this dialog is shown; no field is read and nothing is
				// changed.
				showNetWorkDialog();
			} else {
				mAccount = accountEditText.getText().toString();
				mPassword = passWordEditText.getText().toString();
				if (mXMPPService != null) {
					// Drops any existing XMPP connection before a new login attempt.
					mXMPPService.getConnection().disconnect();
				}
				
				tvAtHandApp.clearDeviceList();
				//圆圈设置
				selectview.Accountnumber = true;

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(passWordEditText.getWindowToken(),
						0);

				Log.d("falcon", "mAccount=" + mAccount);
				// The account is checked first, then the password; each empty field gives its own
				// toast, and no login is started.
				if (!mAccount.equals(null) && !mAccount.equals("")) {
					if (!mPassword.equals(null) && !mPassword.equals("")) {
						showWaitDialog();
						tvAtHandApp.setUserName(mAccount);
						tvAtHandApp.setPassword(mPassword);

						// JID is account@server/resource; for example, account user1 with server s
						// and resource r gives user1@s/r.
						String jid = new StringBuilder()
								.append(mAccount)
								.append("@")
								.append(tvAtHandApp.getXMPPServerName())
								.append("/")
								.append(tvAtHandApp.getResourceSegment())
								.toString();
						tvAtHandApp.setJid(jid);
						// Credentials are saved only when the box is ticked, but the flag is
						// written either way, so unticking stops the next pre-fill.
						if (accountCheckBox.isChecked()) {
							tvAtHandApp.saveUserName();
							tvAtHandApp.savePassword();
						}
						SharedPreferences settings = getSharedPreferences(
								LoginActivity.SAVE_USER, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(LoginActivity.FLAG, accountCheckBox
								.isChecked());
						editor.commit();
						// A null device id makes login report the E5103 message.
						login(mAccount, mPassword, tvAtHandApp.getPhoneDeviceId());
					} else
						Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_LONG)
								.show();
				} else
					Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();

			}

		}
	};

	public void showUserChangeDialog() {

		new AlertDialog.Builder(LoginActivity.this).setTitle("用户切换").setIcon(
				android.R.drawable.alert_dark_frame).setMessage(
				"确定要切换用户吗？").setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					// Confirming resets the selector view and disconnects a live XMPP connection;
					// the service binding is kept.
					public void onClick(DialogInterface dialog, int which) {
						selectview.setbuttonbarnull(true);
						selectview.setSpinnerNull(false);

						if (mXMPPService != null
								&& mXMPPService.getConnection().isConnected())
							mXMPPService.getConnection().disconnect();

					}
				}).show();
	}

	private void showWaitDialog() {
		progressDialog.setMessage("网络连接中，请稍等...");
		progressDialog.setIndeterminate(true);
		// The dialog is cancelable, so the user can dismiss the wait while the worker thread keeps
		// running and its message still arrives.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void showNetWorkDialog() {
		// Closes the wait dialog first, then shows an alert whose button only closes it.
		progressDialog.dismiss();

		new AlertDialog.Builder(LoginActivity.this).setTitle("网络无连接").setIcon(
				android.R.drawable.alert_dark_frame).setMessage(
				"没有找到可用网络，请确认网络连接").setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

	}

	public void pageSwitch() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the detector, whose callbacks below all decline the
		// event.
		return gestureDetector.onTouchEvent(event);
	}

	public void onResume() {
		super.onResume();
		// Until a login has succeeded, every resume reruns mainView, including the resume right
		// after onCreate.
		if (!backMode) {
			Log.d("falcon", "backmod=" + backMode);
			mainView();
		} else {
			Log.d("falcon", "backmod=" + backMode);
		}

	}

	@Override
	public void onNewIntent(Intent intent) {
		// The extra name is the package name plus a fixed suffix; when it is absent or false, the
		// selector view is reset to its logged-out layout.
		boolean bLogined = intent.getBooleanExtra(this.getPackageName() +".MainAcitivity", false);
		if(!bLogined){
			selectview.setbuttonbarnull(true);
			selectview.setSpinnerNull(false);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void onDestroy() {
		super.onDestroy();
		backMode = false;
		// Unbinds only while mXMPPService is set, that is, after a connection callback and before
		// a disconnect or quit.
		if (mXMPPService != null) {
			unbindService(serviceConnection);
		}

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	public void showQuitDialog() {
		mAlertDialg = new AlertDialog.Builder(this)
				.setTitle("退出")
				.setMessage("确定退出星河电视？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAlertDialg.dismiss();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Disconnects, unbinds and clears mXMPPService before finishing, so
						// onDestroy finds it null and does not unbind a second time.
						if (mXMPPService != null) {
							mXMPPService.getConnection().disconnect();
							unbindService(serviceConnection);
							mXMPPService = null;
						}
						finish();
					}
				}).show();
	}

	/**
	 * 响应软件按钮事件
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back with the web view visible steps back in its history or, at the first page, hides it
		// and clears the cache, consuming the key; otherwise back finishes this activity, opens
		// HomeActivity and still passes the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果显示网页，则网页操作优先于跳转操作
			if (webView.isShown()) {
				if (webView.canGoBack()) {
					webView.goBack(); // goBack()表示返回WebView的上一页面
				} else {
					webView.setVisibility(View.GONE);
					selectview.localtable.setVisibility(View.VISIBLE);

					webView.clearCache(true);
					clearWebViewCache();
				}
				return result;
			} else {
				finish();

				Intent intent = new Intent();
				intent.setClassName(mContext, getPackageName() +".HomeActivity");
				try {
					mContext.startActivity(intent);
				} catch (Exception e) { }
			}
		}
		// Every key other than back comes straight here.
		result = super.onKeyDown(keyCode, event);
		return result;
	}
}
