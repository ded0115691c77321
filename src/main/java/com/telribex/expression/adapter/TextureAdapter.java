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
 * 贴图列表，每项显示图片"url"和收藏标记"favorite"
 */
public class TextureAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;

	public TextureAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = mInflater.inflate(R.layout.emoji_sgv_item, null);
			holder = new ViewHolder();
			holder.ivIMG = (ImageView) convertView.findViewById(R.id.iv_emoji_sgv_item);
			holder.ivFavorite = (ImageView) convertView.findViewById(R.id.iv_emoji_sgv_favorite);
			holder.ivFavorite.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = list.get(position);
		ilu.displayImage(item.get("url").toString(), holder.ivIMG, -1);
		// 收藏的消息只改了数据，重绘时按数据显示收藏标记
		holder.ivFavorite.setImageResource(Boolean.valueOf(String.valueOf(item.get("favorite")))
				? R.drawable.icon_30 : R.drawable.icon_31);
		return convertView;
	}

	static class ViewHolder {
		ImageView ivIMG, ivFavorite;
	}
}
