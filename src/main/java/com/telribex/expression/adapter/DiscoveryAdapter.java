/*
 * Fills a grid with cells that show a rounded image, loaded from each item's url entry, and the
 * item's name. Cells are recycled: a ViewHolder stored as the view's tag caches the two child
 * views, so only a newly inflated cell searches its children.
 */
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

public class DiscoveryAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private List<Map<String, Object>> list;
	private LayoutInflater mInflater;
	/**
	 * Static, so it is shared by all instances and holds the context of the last one created.
	 */
	private static Context mContext;

	public DiscoveryAdapter(Context context, List<Map<String, Object>> list) {
		mContext = context;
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
		// The position serves as the id, so ids shift when the list changes.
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
		// Values are read with toString(), so every item needs non-null url and name entries.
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
