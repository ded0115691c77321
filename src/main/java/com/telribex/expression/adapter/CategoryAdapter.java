package com.telribex.expression.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telribex.expression.R;
import com.telribex.expression.utils.ImageLoaderUtils;
import com.telribex.expression.views.RoundedImageView;

import java.util.List;
import java.util.Map;

/**
 * 分类列表，每个分类显示图片"url"和名称"name"
 */
public class CategoryAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;

	public CategoryAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = mInflater.inflate(R.layout.discovery_sgv_item, null);
			holder = new ViewHolder();
			holder.rivIMG = (RoundedImageView) convertView
					.findViewById(R.id.riv_discovery_sgv_item);
			holder.tvText = (TextView) convertView
					.findViewById(R.id.tv_discovery_sgv_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ilu.displayImage(list.get(position).get("url").toString(),
				holder.rivIMG, -1);
		holder.tvText.setText(list.get(position).get("name").toString());
		return convertView;
	}

	static class ViewHolder {
		TextView tvText;
		RoundedImageView rivIMG;
	}
}
