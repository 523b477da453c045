/*
 * Compound layout that inflates the mode_select frame into itself. In onFinishInflate it moves any
 * children declared inside it in XML into the content area, so screens share one frame around
 * their own content. Its bottom buttons start activities through the hosting context, and the push
 * and pull buttons open device lists. The public setters only toggle the visibility or
 * clickability of frame parts.
 */
package com.norrenex.exptvphone.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norrenex.exptvphone.AboutDialogActivity;
import com.norrenex.exptvphone.DeviceListToBePulled;
import com.norrenex.exptvphone.DeviceListToBePushed;
import com.norrenex.exptvphone.HttpLive;
import com.norrenex.exptvphone.HttpVOD;
import com.norrenex.exptvphone.MyZoneActivity;
import com.norrenex.exptvphone.R;

/**
 * 主界面框架（布局 mode_select）：标题栏 logo（含推屏/拉屏按钮），内容区 localtable，底部按钮栏 buttonbar。
 * 在布局里写在本视图内部的子视图（如 main 的登录表单）会被放进内容区。
 */
public class SelectView extends LinearLayout implements View.OnClickListener {
	// 标题栏
	public View logo;
	// 内容区
	public View localtable;
	// 打开直播时传给 HttpLive 的 accountnumber
	public boolean Accountnumber;
	/**
	 * Replaced on every pull click, so it holds only the most recently opened list.
	 */
	public DeviceListToBePulled pullList;

	private Context mContext;
	private View buttonbar;
	private View deviceList;
	private View pushButton, pullButton;
	private View liveButton;
	private View localtableContent;
	private int frameChildCount;

	public SelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.mode_select, this, true);
		// Counts the frame's own children before the XML children are added. onFinishInflate
		// treats anything beyond this count as content.
		frameChildCount = getChildCount();

		logo = findViewById(R.id.logo);
		localtable = findViewById(R.id.localtable);
		localtableContent = findViewById(R.id.myLocaltable);
		buttonbar = findViewById(R.id.buttonbar);
		deviceList = findViewById(R.id.deviceListNamell);
		pushButton = findViewById(R.id.pushImageButton);
		pullButton = findViewById(R.id.pullImageButton);
		liveButton = findViewById(R.id.live);

		liveButton.setOnClickListener(this);
		findViewById(R.id.vod).setOnClickListener(this);
		findViewById(R.id.selfspace).setOnClickListener(this);
		findViewById(R.id.about).setOnClickListener(this);
		pushButton.setOnClickListener(this);
		pullButton.setOnClickListener(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 布局中写在框架内的视图放进内容区
		while (getChildCount() > frameChildCount) {
			// Always takes the child at frameChildCount, because each removal shifts the next
			// child into that slot. With two frame children, the XML children at 2 and 3 are moved
			// in order and keep their order.
			View v = getChildAt(frameChildCount);
			removeViewAt(frameChildCount);
			addMyView(v);
		}
	}

	/**
	 * Appends to the content area. The cast requires localtable in mode_select to be a ViewGroup.
	 */
	public void addMyView(View view) {
		((ViewGroup) localtable).addView(view);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.live:
			Intent intent = new Intent(mContext, HttpLive.class);
			// Passes the field's value at click time, so a screen must set Accountnumber before
			// the user can tap live.
			intent.putExtra(mContext.getPackageName() + ".accountnumber", Accountnumber);
			mContext.startActivity(intent);
			break;
		case R.id.vod:
			mContext.startActivity(new Intent(mContext, HttpVOD.class));
			break;
		case R.id.selfspace:
			mContext.startActivity(new Intent(mContext, MyZoneActivity.class));
			break;
		case R.id.about:
			mContext.startActivity(new Intent(mContext, AboutDialogActivity.class));
			break;
		case R.id.pushImageButton:
			new DeviceListToBePushed(mContext).setMenuEvent();
			break;
		case R.id.pullImageButton:
			pullList = new DeviceListToBePulled(mContext);
			pullList.setMenuEvent();
			break;
		}
	}

	/** true 隐藏底部按钮栏，false 显示 */
	public void setbuttonbarnull(boolean isNull) {
		buttonbar.setVisibility(isNull ? View.GONE : View.VISIBLE);
	}

	/** true 显示推屏/拉屏按钮，false 隐藏（未登录或试用用户） */
	public void setSpinnerNull(boolean shown) {
		pushButton.setVisibility(shown ? View.VISIBLE : View.GONE);
		pullButton.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	/** true 显示内容区的默认画面，false 隐藏，露出内容区自己的背景（如登录背景） */
	public void setLocaltableContent(boolean shown) {
		localtableContent.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only clickability changes; the button's look and its listener stay the same.
	 */
	public void setLiveButtonClickable(boolean clickable) {
		liveButton.setClickable(clickable);
	}

	/** true 隐藏标题栏里的设备区（推屏/拉屏所在），false 显示 */
	public void setDeviceListNull(boolean isNull) {
		deviceList.setVisibility(isNull ? View.GONE : View.VISIBLE);
	}

	/** true 隐藏标题栏，false 显示 */
	public void setLogoNull(boolean isNull) {
		logo.setVisibility(isNull ? View.GONE : View.VISIBLE);
	}
}
