/*
 * Lists categories by reusing DiscoveryAdapter unchanged; the constructor only passes on the
 * context and the list of maps.
 */
package com.telribex.expression.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 分类列表，与发现页的表情包一样显示图片"url"和名称"name"
 */
public class CategoryAdapter extends DiscoveryAdapter {

	public CategoryAdapter(Context context, List<Map<String, Object>> list) {
		super(context, list);
	}
}
