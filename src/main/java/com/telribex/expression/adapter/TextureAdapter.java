/*
 * Reuses the emoji cell of ExpressionDetailsAdapter and adds a favorite mark, chosen per item from
 * its "favorite" value.
 */
package com.telribex.expression.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telribex.expression.R;

import java.util.List;
import java.util.Map;

/**
 * 贴图列表，每项显示图片"url"和收藏标记"favorite"
 */
public class TextureAdapter extends ExpressionDetailsAdapter {

	public TextureAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		ImageView ivFavorite = (ImageView) convertView.findViewById(R.id.iv_emoji_sgv_favorite);
		// Set visible on every bind, since the cell comes from the parent's shared layout.
		ivFavorite.setVisibility(View.VISIBLE);
		// 按数据显示收藏标记，收藏的消息改了数据后会通知适配器
		Object favorite = ((Map<?, ?>) getItem(position)).get("favorite");
		// Only Boolean true or the string "true" in any letter case selects icon_30; a missing key
		// becomes "null" and shows icon_31.
		ivFavorite.setImageResource(Boolean.valueOf(String.valueOf(favorite))
				? R.drawable.icon_30 : R.drawable.icon_31);
		return convertView;
	}
}
