/*
 * Binds theme maps to rows that show an image from "url", a title from "title" and a favorite mark
 * from "favorite". getView inflates theme_item only for a new cell and keeps its three views in a
 * ViewHolder tag. It then rebinds every field on each call, so a recycled row never keeps the
 * previous theme's data.
 */
package com.telribex.expression.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telribex.expression.R;
import com.telribex.expression.utils.ImageLoaderUtils;

import java.util.List;
import java.util.Map;

/**
 * 主题列表，每项显示图片"url"、标题"title"和收藏标记"favorite"
 */
public class ThemeAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;

	public ThemeAdapter(Context context, List<Map<String, Object>> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.theme_item, null);
			holder = new ViewHolder();
			holder.ivIMG = (ImageView) convertView.findViewById(R.id.iv_theme_item);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_theme_item_title);
			holder.ivFavorite = (ImageView) convertView.findViewById(R.id.iv_theme_item_favorite);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing "url" or "title" key throws NullPointerException from toString below.
		Map<String, Object> item = list.get(position);
		ilu.displayImage(item.get("url").toString(), holder.ivIMG, -1);
		holder.tvTitle.setText(item.get("title").toString());
		// Only "true" in any letter case, whether a Boolean or a string, selects icon_30; null
		// becomes "null" and so gives icon_31.
		holder.ivFavorite.setImageResource(Boolean.valueOf(String.valueOf(item.get("favorite")))
				? R.drawable.icon_30 : R.drawable.icon_31);
		return convertView;
	}

	/**
	 * Holds the views found once at inflation; being static, it keeps no reference to the adapter.
	 */
	static class ViewHolder {
		TextView tvTitle;
		ImageView ivIMG, ivFavorite;
	}
}
