/*
 * Binds a list of map-based items to grid cells that each show a picture, a name and a download
 * button. getView reuses cells through a ViewHolder kept in the view's tag. It loads the image
 * from the item's url entry. It wires the button to a Download that receives the item's
 * downloadUrl plus its id, name and image url.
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
import com.telribex.expression.utils.Download;
import com.telribex.expression.utils.ImageLoaderUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryDetailsAdapter extends BaseAdapter {
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	/**
	 * Static, so every instance of this adapter shares it. Download clicks in all of them use the
	 * context passed to the most recently constructed adapter.
	 */
	private static Context mContext;
	private List<Map<String, Object>> list;
	/**
	 * Created on the first download click and reused for later clicks from any cell.
	 */
	private Download download;

	public CategoryDetailsAdapter(Context context,
			List<Map<String, Object>> list) {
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
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_details_sgv_item,
					null);
			holder = new ViewHolder();
			holder.ivIMG = (ImageView) convertView
					.findViewById(R.id.iv_category_details_sgv_item);
			holder.tvText = (TextView) convertView
					.findViewById(R.id.tv_category_details_sgv_text);
			holder.tvDownload = (TextView) convertView
					.findViewById(R.id.tv_category_details_sgv_download);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each item must hold non-null url, name, id and downloadUrl entries, because each one is
		// read with toString().
		final Map<String, Object> item = list.get(position);
		ilu.displayImage(item.get("url").toString(), holder.ivIMG, -1);
		holder.tvText.setText(item.get("name").toString());
		holder.tvDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(download == null) {
					download = new Download();
				}
				Map<String, String> map = new HashMap<>();
				map.put("id", item.get("id").toString());
				map.put("name", item.get("name").toString());
				map.put("imgurl", item.get("url").toString());
				download.download(mContext, item.get("downloadUrl").toString(), map);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView tvText, tvDownload;
		ImageView ivIMG;
	}
}
