/*
 * Shows a splash of flipping advertisement images, then opens HomeActivity after three seconds or
 * at once on a tap. The images are read from 0.png to 2.png in external storage, and a bundled
 * drawable fills in when a file is missing. Meanwhile a worker thread fetches the ad list. For
 * each of the first three ads it downloads the picture whose aspect ratio is nearest the screen's
 * into those same files. mTimeHandler both schedules the home launch and, on a DOWNLOAD message,
 * adds a saved image to the flipper. onPause cancels any pending launch and finishes the activity.
 */
package com.norrenex.exptvphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ViewFlipper;

import com.norrenex.exptvphone.model.Advertisement;
import com.norrenex.exptvphone.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("HandlerLeak")
public class AdvertisementActivity extends Activity {
	private static final String TAG = "AdvertisementActivity";
	private ViewFlipper adViewFilpper;
	private Handler mTimeHandler;
	private static final int DOWNLOAD = 2;
	private Context mContext;
	private ArrayList<Advertisement> adList;
	/**
	 * Stored as float so that height / width is a real ratio: 1920 by 1080 pixels gives about
	 * 1.78, where int division would give 1.
	 */
	private float width;
	private float height;
	private float mAspect;

	/**
	 * 进入主页
	 */
	private Runnable StartRunnable = new Runnable() {
		public void run() {
			Intent intent = new Intent(AdvertisementActivity.this,
					HomeActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		setContentView(R.layout.advertisement);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
		height = metric.heightPixels; // 屏幕高度（像素）
		mAspect = height / width;

		
		mContext = this;
		adList = new ArrayList<Advertisement>();
		adViewFilpper = (ViewFlipper) findViewById(R.id.animation);
		// Runs before the download thread starts, so it shows the files a previous launch saved;
		// files written during this run are read on a later launch.
		this.addView();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Blocking network call on the worker thread; a null list skips every download.
				adList = HttpUtils.getAdList(mContext);
				if (adList != null) {
					for (int i = 0; i < adList.size(); i++) {
						// Only ads 0 to 2 are downloaded, matching the three slots addView fills
						// and the file names 0.png to 2.png.
						if (i < 3) {
							ArrayList<Advertisement.Background> localbackground = adList
									.get(i).getPicList();
							
							
							int k = 0;
							// Nearest-match search: each background's getReleasedAt text is parsed
							// as an aspect ratio, and the smallest |aspect - mAspect| wins; the
							// strict > keeps the earlier entry on a tie. E.g. mAspect 1.78 with
							// values 1.33, 1.78, 2.0 ends with k = 1.
							float deviation =Float.MAX_VALUE;
							for (int j = 0; j < localbackground.size(); j++) {
								Float aspect = Float.parseFloat(localbackground.get(j).getReleasedAt());
								if(deviation>Math.abs(aspect-mAspect)){
									deviation = Math.abs(aspect-mAspect);
									k=j;
								}
								
							}
							// The ad's index names the file, so ad i replaces i.png.
							downFile(localbackground.get(k).getUrl(), i);
						}
					}
				}
			}
		}).start();

		mTimeHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// arg1 is the image index: i.png is decoded and appended as an extra flipper child
				// with id arg1, after the three views addView placed.
				case DOWNLOAD:
					Bitmap imageBitmap = BitmapFactory.decodeFile(Environment
							.getExternalStorageDirectory()
							+ "/"
							+ msg.arg1
							+ ".png");
					Log.e("tracelog", Environment.getExternalStorageDirectory()
							+ "/" + msg.arg1 + ".png");
					ImageView image1 = new ImageView(mContext);
					image1.setScaleType(ScaleType.CENTER_CROP);
					image1.setImageBitmap(imageBitmap);
					image1.setId(msg.arg1);
					adViewFilpper.addView(image1);
					break;
				}
				super.handleMessage(msg);
			};
		};

		Log.i(TAG, "adViewFilpper.getChildCount() " + adViewFilpper.getChildCount());

		// With a 1000 ms interval the flipper turns about three times before the 3000 ms home
		// launch posted below.
		adViewFilpper.setAutoStart(true);
		adViewFilpper.setFlipInterval(1000);
		adViewFilpper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.left_in));
		adViewFilpper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.left_out));
		
		/*
		 * 使用StrictMode 记录UI线程上的磁盘和网络访问
		 */
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());

		// 进入主页
		mTimeHandler.postDelayed(StartRunnable, 3000); // 3秒

		// 点击跳过进入主页
		adViewFilpper.setOnClickListener(new View.OnClickListener() {

			// A tap skips the wait; starting HomeActivity pauses this activity, and onPause then
			// cancels the still-pending StartRunnable.
			public void onClick(View v) {
				Intent intent = new Intent(AdvertisementActivity.this,
						HomeActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Adds exactly three views in index order, each ImageView's id equal to its index; a missing
	 * or undecodable file falls back to drawable view1, view2 or view3.
	 */
	private void addView() {
		for (int i = 0; i < 3; i++) {
			Bitmap imageBitmap = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory() + "/" + i + ".png");
			Log.e(TAG, Environment.getExternalStorageDirectory() + "/" + i
					+ ".png");
			if (imageBitmap == null) {
				Log.i(TAG, "if switch");
				switch (i) {
				case 0:
					imageBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.view1);
					break;
				case 1:
					imageBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.view2);
					break;
				case 2:
					imageBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.view3);
					break;
				}
			}
			ImageView image = new ImageView(mContext);
			image.setScaleType(ScaleType.CENTER_CROP);
			image.setImageBitmap(imageBitmap);
			image.setId(i);
			adViewFilpper.addView(image);
		}

	}

	@Override
	protected void onPause() {
		// Removing the delayed runnable keeps a tap-started HomeActivity from being launched a
		// second time; finish() means going back from home does not show the splash again.
		mTimeHandler.removeCallbacks(StartRunnable);
		super.onPause();
		finish();
	}

	/**
	 * ******下载文件**********
	 */
	void downFile(final String url,int i) {
		// Called from the worker thread because execute blocks. The body is streamed in 1024-byte
		// chunks into i.png; FileOutputStream truncates, so an existing file is replaced. Protocol
		// and I/O errors are printed and swallowed, and the caller goes on with the next ad.
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {
				File file = new File(Environment.getExternalStorageDirectory(),
						i + ".png");
				Log.e("tracelog", file.getPath() + "");
				if (!file.exists()) {
					file.createNewFile();
				}
				fileOutputStream = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int ch = -1;
				int count = 0;
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					count += ch;
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
