/*
 * Puts local file paths into the emoji grid of ExpressionDetailsAdapter by overriding count, item
 * and image address.
 */
package com.telribex.expression.adapter;

import android.content.Context;

import java.util.List;

/**
 * 已下载表情包中的表情，每项是一张本地图片的路径
 */
public class DownloadedDetailsAdapter extends ExpressionDetailsAdapter {
	private List<String> list;

	public DownloadedDetailsAdapter(Context context, List<String> list) {
		// The parent gets null because every parent method that reads its list is overridden here.
		super(context, null);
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
	protected String getUrl(int position) {
		return "file://" + list.get(position);
	}
}
