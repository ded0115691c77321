/*
 * Shows each emoji of a package as one image cell in a grid, taking the picture address from the
 * item map's "url" key. getView recycles cells through the view tag and asks getUrl for the
 * address, so subclasses change where images come from by overriding getUrl alone. TextureAdapter
 * builds on the cell this returns.
 */
package com.telribex.expression.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telribex.expression.R;
import com.telribex.expression.utils.ImageLoaderUtils;

import java.util.List;
import java.util.Map;

/**
 * 表情包中的表情，每项显示图片"url"
 */
public class ExpressionDetailsAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;

	public ExpressionDetailsAdapter(Context context, List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		ilu = new ImageLoaderUtils(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView ivIMG;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.emoji_sgv_item, null);
			ivIMG = (ImageView) convertView.findViewById(R.id.iv_emoji_sgv_item);
			// The ImageView itself is the tag, so a recycled cell skips findViewById.
			convertView.setTag(ivIMG);
		} else {
			ivIMG = (ImageView) convertView.getTag();
		}
		// Runs for new and recycled cells alike, so a reused cell always gets the image for its
		// new position.
		ilu.displayImage(getUrl(position), ivIMG, -1);
		return convertView;
	}

	protected String getUrl(int position) {
		// An item without a "url" key throws NullPointerException here.
		return list.get(position).get("url").toString();
	}
}
