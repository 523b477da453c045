/*
 * Start screen with two buttons. The trial button names the user from the device id and opens the
 * live screen directly, and the login button opens the login screen. Either way, this screen
 * finishes right after the click.
 */
package com.norrenex.exptvphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 首页：试用 或 用户登录
 */
public class HomeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		findViewById(R.id.testlogin).setOnClickListener(this);
		findViewById(R.id.normallogin).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.testlogin:
			// 试用用户：guest_ + 设备号，见 TVAtHandApp.isTrialUser()
			TVAtHandApp tvAtHandApp = (TVAtHandApp) getApplication();
			tvAtHandApp.setUserName("guest_" + tvAtHandApp.getPhoneDeviceId());
			Intent intent = new Intent(this, HttpLive.class);
			// The trial path always passes false under this package-prefixed accountnumber key,
			// the same key SelectView fills from its Accountnumber field.
			intent.putExtra(getPackageName() + ".accountnumber", false);
			startActivity(intent);
			break;
		case R.id.normallogin:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		}
		// 返回首页时会重新打开本界面
		finish();
	}
}
