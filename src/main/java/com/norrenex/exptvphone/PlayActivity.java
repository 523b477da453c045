/*
 * Plays a video full-screen in landscape from a string-array extra laid out as [0] URL, [1] id,
 * [2] start position for VOD, [3] play type. Starting or replaying also records the item in
 * TVAtHandApp as VOD or linear play info; onPause clears that record and onResume restores it.
 * onNewIntent reuses the activity for a new item, first following redirects on the URL. A progress
 * dialog covers loading until the player is prepared. An error sets a flag that makes the activity
 * finish the next time its window regains focus.
 */
package com.norrenex.exptvphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.norrenex.exptvphone.XMPPService.IXMPPClientService;

import java.net.HttpURLConnection;
import java.net.URL;

public class PlayActivity extends Activity {
	private static final String TAG = "PlayActivity";
	private AudioManager audioManager;
	/**
	 * True for 2.5 s after a touch raised the volume; volumeShow clears it when that time is up.
	 */
	private Boolean volumeFlag = false;
	private TVAtHandApp  tvAtHandApp;
	
	//推送相關變量
	private Button pushButton;
	public  String playUrl;
	public  String playID;
	/**
	 * Static, so it is shared by every instance of this activity; onPause and onResume branch on
	 * it.
	 */
	private static String playType;
	public String currentNPT;
	public String startNPT;
	private boolean isMp4;
    public IXMPPClientService mXMPPService;
	private static final String MP4 = "MP4";
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mXMPPService = (IXMPPClientService) service;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mXMPPService = null;
		}
		};
		private Handler handler; 
		private ProgressDialog progressDialog;
		/**
		 * Has no effect once the dialog is closed, so posting it more than once is harmless.
		 */
		private Runnable progressBarRunnable = new Runnable() {
	         public void run() {
	            if (progressDialog.isShowing()) {                         
	            	progressDialog.dismiss();
	             }
	         }
	     };

		private VideoView videoView;
		String path;
		
	@SuppressLint("WrongViewCast")
	@Override
	public void onCreate(Bundle savedInstanceState) {   
		tvAtHandApp = (TVAtHandApp) getApplication();
		// Window features and flags are set before setContentView because requestWindowFeature
		// throws if called after content is set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);     
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);     
		setContentView(R.layout.video_view_play_vod); 
		progressDialog = new ProgressDialog(this);
		showWaitDialog();
		handler = new Handler(); 
		pushButton = (Button)findViewById(R.id.pushButton);
		if(tvAtHandApp.isTrialUser()){
			pushButton.setVisibility(View.GONE);
		}else{
			pushButton.setVisibility(View.VISIBLE);
		}
		
		
		Intent intentBind = new Intent(this.getPackageName() + ".XMPPService");
		this.bindService(intentBind, serviceConnection, Context.BIND_AUTO_CREATE);
		
		videoView = (VideoView) findViewById(R.id.VideoView);
		 
		videoView.setMediaController(new MediaController(this));  
		Intent intent = getIntent();
		// When a URL is present, at least four elements are read. Element [2] is read only for
		// VOD.
		String [] argArray = 
				intent.getStringArrayExtra(this.getPackageName()+".PlayActivity.extras");	
		playUrl = null;
		if(argArray != null){
			playUrl = argArray[0];			
			if (playUrl != null && playUrl != "" && playUrl != " ") {
			playID = argArray[1];
			playType = argArray[3];
			// getFileType upper-cases whatever follows the last dot, e.g. a path ending "clip.mp4"
			// gives "MP4".
			isMp4 = getFileType(playUrl).equals(MP4);
			videoView.setVideoPath(playUrl);
			videoView.requestFocus();
			videoView.start();
			if(playType.equals(TVAtHandApp.PLAY_TYPE_VOD)){//vod视频播放
				startNPT = argArray[2];
				int start = 0;
				try{
				// Integer.decode also accepts hex and octal forms: "1500" gives 1500 ms, "0x10"
				// gives 16 and "010" gives 8. Unparsable text leaves start at 0, so playback
				// begins from the start.
				start = Integer.decode(startNPT);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				videoView.seekTo(start );
				tvAtHandApp.setVODPlayInfo(playUrl, playID, startNPT,"");
			}else{//linear视频播放
				tvAtHandApp.setLinearPlayInfo(playUrl, playID);
			}
			}
		
		}
		audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);		

		// 让VideoView监听触摸事件
		
		videoView.setOnTouchListener(new View.OnTouchListener() { 
					 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch raises the music stream one step and arms a 2.5 s reset. A
				// second touch within that window cancels the reset and clears the flag without
				// raising again. Returning false lets the MediaController still see the touch.
				if (!volumeFlag) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					volumeFlag = true;
					handler.removeCallbacks(volumeShow);
					handler.postDelayed(volumeShow, 2500);
				}else{
					handler.removeCallbacks(volumeShow);
					volumeFlag = false;
				}
				return false;
			}   
		}); 		  		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
			public void onPrepared(MediaPlayer mp) {	
				// Linear streams close the dialog as soon as the player is prepared; VOD closes it
				// 2000 ms later.
				if (playType.equals(TVAtHandApp.PLAY_TYPE_LINEAR)) {
					progressBarRunnable.run();
				} else {
					handler.postDelayed(progressBarRunnable, 2000);
				}
			}    
		});
		
		if(tvAtHandApp.isTrialUser()){
			pushButton.setVisibility(View.GONE);
		}
		//推送相關代碼
        pushButton.setOnClickListener(new Button.OnClickListener(){

				public void onClick(View v)
				{	
					Log.i(TAG, "pushButton can push");
					// The position in milliseconds as text, e.g. 63000 becomes "63000".
					currentNPT = videoView.getCurrentPosition()+"";
					Log.i(TAG, "currentNPT"+ currentNPT);
					DeviceListToBePushed deviceListToBePushed= new DeviceListToBePushed(PlayActivity.this,null,playType);
					deviceListToBePushed.setMenuEvent();	        	
					 
		        } 
	        });
        
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets VideoView show its own error dialog. When that dialog
				// closes and focus comes back, onWindowFocusChanged finishes the activity.
				isPlayError = true;
				String errTxt = TVAtHandApp.hintInformation.get("E5105").getMessage();
				Toast.makeText(PlayActivity.this, errTxt, Toast.LENGTH_SHORT).show();
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				return false;
			}
        	
        });
        
        tvAtHandApp.setActivityInstance(TVAtHandApp.TVATHAND_ACTIVITY_PLAYACTIVITY, this);
	}
	
	/**
	 * Cleared in onNewIntent so a new item is not ended by an earlier error.
	 */
	private Boolean isPlayError = false;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		if(hasFocus&&isPlayError) {
			this.finish();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void showWaitDialog() {
		//设置信息
		progressDialog.setMessage("视频加载中，请稍等...");
		progressDialog.setIndeterminate(true);
		// Back dismisses the dialog without stopping the load.
		progressDialog.setCancelable(true); 
		progressDialog.show();    
	}
	private Runnable volumeShow = new Runnable(){
		@Override
		public void run() {
			volumeFlag = false;     
		} 
	}; 
	 private String getFileType(String path) { 
		  String type = "";
		  
		  if (path.indexOf(".") > -1) {
			  type = path.substring(path.lastIndexOf(".") + 1, path.length()).toUpperCase();
		  } 
		  
		  return type;
	 }
	
	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
		// Clears the recorded play info while paused; onResume writes the same values back,
		// passing null where onCreate passed "" as the last VOD argument.
		if (playType.equals(TVAtHandApp.PLAY_TYPE_VOD)) {
			tvAtHandApp.setVODPlayInfo(null,null,null,null);
		}else{
			tvAtHandApp.setLinearPlayInfo(null,null);
		}
	}
	@Override    
	protected void onResume() {
		super.onResume();
		if (playType.equals(TVAtHandApp.PLAY_TYPE_VOD)) {
			tvAtHandApp.setVODPlayInfo(playUrl, playID, startNPT, null);
		}else{
			tvAtHandApp.setLinearPlayInfo(playUrl, playID);
		}
		videoView.start();
	
	}
	/**
	 * The new item replaces the current one in the same activity. If the dialog is already up, its
	 * pending dismissal is reset rather than a second dialog being shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {  
		isPlayError = false;

		/**********************重新播放設置**********************/
		if (!(progressDialog.isShowing())) {
			showWaitDialog();
		} else {
			handler.removeCallbacks(progressBarRunnable);
			// Replaces any earlier scheduled dismissal with one 6000 ms from now.
			handler.postDelayed(progressBarRunnable,6000);
		}
		String [] argArray = 
				intent.getStringArrayExtra(this.getPackageName()+".PlayActivity.extras");	
		playUrl = null;
		String resetUrl = null;
 
		if(argArray != null){
			playUrl = argArray[0];	
			
		}
		// Unlike onCreate, only null is checked here, so an empty URL still goes through the
		// connection attempt.
		if(playUrl != null){
			playID = argArray[1];
			playType = argArray[3];
			try {
				URL url = new URL(playUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.getResponseCode();// 从流中获取响应码
				// HttpURLConnection follows same-protocol redirects while fetching the response
				// code, so getURL gives the final address. Any failure falls back to playUrl as
				// given.
				resetUrl = conn.getURL().toString();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				resetUrl = playUrl; // not resolved: the URL as given
			} 
			
			// Both the type check and the play info recorded below use playUrl, while the player
			// gets resetUrl.
			isMp4 = getFileType(playUrl).equals(MP4);
			videoView.setVideoPath(resetUrl);
			videoView.requestFocus();
			videoView.start();
			if(playType.equals(TVAtHandApp.PLAY_TYPE_VOD)){//vod视频播放
				startNPT = argArray[2];
				int start = 0;
				try{
				start = Integer.decode(startNPT);
				}catch(NumberFormatException e){
					e.printStackTrace();
				}
				videoView.seekTo(start );
				tvAtHandApp.setVODPlayInfo(playUrl, playID, startNPT,"");
			}else{//linear视频播放
				tvAtHandApp.setLinearPlayInfo(playUrl, playID);
			}
		
		}
 
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() { 
	 
		super.onStart();
	}
	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	* 判断网络是否连接
	*/
	public boolean isNetOn() {
		boolean netState = false;
		try {
			ConnectivityManager manger = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manger.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				netState = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netState;
	}
	void showLog(String l) {
		Log.d("playact", "------------------------------------------" + l);
	}
	/**
	 * Hands out the live VideoView, so callers share the player state with this activity.
	 */
	public VideoView getPlayViewInstance() {

		return videoView;
	
	}

}
