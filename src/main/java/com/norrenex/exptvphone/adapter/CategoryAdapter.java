/*
 * Adapts a list of category names to rows inflated from categorybutton. The row at the selected
 * index gets the selected background and white text, and every other row is plain with black text.
 */
package com.norrenex.exptvphone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrenex.exptvphone.R;

import java.util.ArrayList;

/**
 * 频道分类栏。"null" 是补位用的空格子，不显示文字；选中的分类用选中背景显示。
 */
public class CategoryAdapter extends BaseAdapter {
	private ArrayList<String> mCategories;
	private LayoutInflater mInflater;
	// 开始时显示的是第 0 项"全部"
	private int selectItem = 0;

	public CategoryAdapter(ArrayList<String> categories, Context context) {
		mCategories = categories;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only stores the index and redraws nothing. The highlight moves only when rows are bound
	 * again, e.g. after notifyDataSetChanged. An index outside the list highlights no row.
	 */
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.categorybutton, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.textView1);
		String name = mCategories.get(position);
		text.setText("null".equals(name) ? "" : name);
		// Both branches set background and colour because a recycled row keeps the look of the row
		// it last showed. Without the else branch, stale highlights would remain.
		if (position == selectItem) {
			text.setBackgroundResource(R.drawable.btn_tv_selected);
			text.setTextColor(Color.WHITE);
		} else {
			text.setBackgroundResource(0);
			text.setTextColor(Color.BLACK);
		}
		return convertView;
	}
}
