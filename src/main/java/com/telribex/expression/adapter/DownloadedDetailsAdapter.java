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

/**
 * 已下载表情包中的表情，每项是一张本地图片的路径
 */
public class DownloadedDetailsAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	private List<String> list;

	public DownloadedDetailsAdapter(Context context, List<String> list) {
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
			convertView.setTag(ivIMG);
		} else {
			ivIMG = (ImageView) convertView.getTag();
		}
		ilu.displayImage("file://" + list.get(position), ivIMG, -1);
		return convertView;
	}
}
