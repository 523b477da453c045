/*
 * Shows the user's account screen: a set of host widgets (buttons, user image, two text views, a
 * divider) and a WebView that takes over the screen when a button opens a web page. A click hides
 * the host widgets through goneHost and loads a page; visibilityHost reverses this either when the
 * back key runs out of WebView history or when the page navigates to the password-edit return
 * page. The XMPP service is bound in onCreate and unbound in onDestroy. Its binder is used only by
 * the switch-user confirmation, which disconnects it before going back to HomeActivity.
 */
package com.norrenex.exptvphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrenex.exptvphone.XMPPService.IXMPPClientService;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class MyZoneActivity extends Activity implements View.OnClickListener {

	/**
	 * Set by serviceConnection's callbacks, so it stays null until binding completes and again
	 * after a disconnect; the switch-user handler checks for null for this reason.
	 */
	private IXMPPClientService mXMPPService;
	private TVAtHandApp tvAtHandApp; 
	private HttpLive httpLive;
	public DeviceListToBePulled pullList;   
	private DeviceListToBePushed deviceListToBePushed;
	private Button deviceManagerButton;
	private Button changePasswordButton;
	private Button switchUserButton;
	/**
	 * The same instance must be passed to bindService in onCreate and to unbindService in
	 * onDestroy.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		mXMPPService = (IXMPPClientService) service;
		
		// xmppService is bond
		Log.i(TAG, "XMPPService is bond------------->");
		
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		mXMPPService = null;
	}
	};
	private WebView webView ;
	private TextView myzonetv1,myzonetv2;
	private ImageView myuser,line;
	private Button editnumberButton;
	/**
	 * Built once in onCreate from the device id and user name current at that moment, then sent
	 * with the password and number pages.
	 */
	private Map<String, String> extraHeaders;
	private static final String TAG = "MyZoneActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myzone);
		tvAtHandApp = TVAtHandApp.getInstance();
		httpLive = HttpLive.getInstance();
		deviceManagerButton = (Button) findViewById(R.id.deviceManager);
		// visibilityHost also sets this button GONE, so nothing in this class shows it again.
		deviceManagerButton.setVisibility(View.GONE);
		changePasswordButton = (Button) findViewById(R.id.revisePassword);
		switchUserButton = (Button) findViewById(R.id.switchUser);
		editnumberButton = (Button)findViewById(R.id.editnumber);
		editnumberButton.setOnClickListener(this);
		myuser = (ImageView)findViewById(R.id.user);
		myzonetv1 = (TextView) findViewById(R.id.myzonetv1);
		myzonetv2 = (TextView) findViewById(R.id.myzonetv2);
		line = (ImageView) findViewById(R.id.line);
       
		// xmppService bind
		Intent intent = new Intent(this.getPackageName() + ".XMPPService");
		// The intent's action is the package name plus ".XMPPService". BIND_AUTO_CREATE starts the
		// service if needed. Binding completes asynchronously, so mXMPPService is still null when
		// onCreate returns.
		this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		deviceManagerButton.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
		// Trial users never get the change-password button; visibilityHost repeats this check when
		// restoring the host widgets.
		if(tvAtHandApp.isTrialUser()){
			changePasswordButton.setVisibility(View.GONE);
		}
		switchUserButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				showUserChangeDialog();
			}
			
		});
		//廣告頁面顯示
		
		webView = (WebView)findViewById(R.id.SelfInfoAdvise);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setLoadWithOverviewMode(true);
		webView.setPersistentDrawingCache(WebView.PERSISTENT_NO_CACHE);
		webView.requestFocus(View.FOCUS_DOWN);		
		extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-device-type","5");
		extraHeaders.put("X-device-id",tvAtHandApp.getPhoneDeviceId());
		extraHeaders.put("X-user-id", tvAtHandApp.getUserName());
		webView.setWebViewClient(new WebViewClient(){
			
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i(TAG, "url:"+url);
				// The match is exact string equality, so any other form of this address leaves the
				// WebView showing. On a match the WebView is hidden and the host widgets come
				// back.
				if(url.equals("http://service.example/scsp/user/editPwd.html")){
					webView.setVisibility(View.GONE);
					visibilityHost();
				}
				// The super implementation returns false, so the WebView still loads the URL, even
				// when it has just been hidden.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
		});
		
	}
	
	/**
	 * Resolves a simple class name inside this package, e.g. "Foo" becomes the package name plus
	 * ".Foo". Any exception from startActivity, such as ActivityNotFoundException, is swallowed
	 * without a trace.
	 */
	void startActivity(String activity) {
		Intent MyIntent = new Intent();
		MyIntent.setClassName(this, this.getPackageName() + "." + activity);
		try {
			startActivity(MyIntent);
		} catch (Exception e) {
		}
	}

	public void onClick(View v) {
		// Runs before the switch, so the WebView is made visible for every view routed here,
		// including the default case.
		webView.setVisibility(View.VISIBLE);
		switch (v.getId()) {
		case R.id.deviceManager:
			goneHost();
			webView.loadUrl("http://home.example/phone/home.html");  
			break;
		
		case R.id.revisePassword:
			goneHost();
			webView.loadUrl("http://service.example/scsp/userPwdEditServlet?returnUrl=../user/editPwd.html",extraHeaders);
			break;
		case R.id.editnumber:
			goneHost();
			webView.loadUrl("http://service.example/scsp/modify/modifyHomeId.jsp",extraHeaders);
			break;
		default:
			break;

		}
	}
	
	/**
	 * Cancel only closes the dialog. Confirm drops the XMPP connection if the service is bound,
	 * returns to HomeActivity, and finishes both httpLive and this activity.
	 */
	private void showUserChangeDialog(){
		new AlertDialog.Builder(MyZoneActivity.this)
		.setTitle("用户切换")
		.setIcon(android.R.drawable.alert_dark_frame)
		.setMessage("确定要切换用户吗？")
		.setNegativeButton("取消", 
				   new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				dialog.cancel();
			}
		}).setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if (mXMPPService != null) {
					mXMPPService.getConnection().disconnect();
				}
				Log.i(TAG, "============================");
				Intent goLogin = new Intent(MyZoneActivity.this, HomeActivity.class);
				// With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the
				// activities above it are finished.
				goLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(goLogin);
				
				httpLive.finish();
				MyZoneActivity.this.finish();
			}
		}).show();
	}
	/**
	 * Inverse of visibilityHost, except that the two differ for the device manager and
	 * change-password buttons.
	 */
	private void goneHost(){
		deviceManagerButton.setVisibility(View.GONE);
		changePasswordButton.setVisibility(View.GONE);
		switchUserButton.setVisibility(View.GONE);
		editnumberButton.setVisibility(View.GONE);
		myuser.setVisibility(View.GONE);
		myzonetv1.setVisibility(View.GONE);
		myzonetv2.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
	}
	private void visibilityHost(){
		deviceManagerButton.setVisibility(View.GONE);
		if(tvAtHandApp.isTrialUser()){
			changePasswordButton.setVisibility(View.GONE);
		}else{
			changePasswordButton.setVisibility(View.VISIBLE);
		}
		switchUserButton.setVisibility(View.VISIBLE);
		myuser.setVisibility(View.VISIBLE);
		editnumberButton.setVisibility(View.VISIBLE);
		myzonetv1.setVisibility(View.VISIBLE);
		myzonetv2.setVisibility(View.VISIBLE);
		line.setVisibility(View.VISIBLE);
	}
	

	protected void onDestroy() {
		this.unbindService(serviceConnection);
		super.onDestroy();
	}
    /**
     * The back key walks the WebView history while the WebView is on screen. With no history left,
     * it hides the WebView and restores the host widgets instead of leaving. Both branches consume
     * the key by returning true. Otherwise the default handling applies.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// isShown is false when the WebView or any of its ancestors is not visible.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.isShown()) {
			if (!webView.canGoBack()) {
				webView.setVisibility(View.GONE);				
				visibilityHost();
				return true;
			}else{
				webView.goBack();				
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
