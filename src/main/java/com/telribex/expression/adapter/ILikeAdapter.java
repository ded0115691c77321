/*
 * Binds liked packages to the same cell layout the category details grid uses: image, name and a
 * download button. An item whose downloaded entry parses as true gets the already-downloaded label
 * and no click action. Any other item gets the download label and a listener that hands the item's
 * downloadUrl, id, name and image url to a lazily created Download.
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

public class ILikeAdapter extends BaseAdapter {
	private final static String TAG = "ILikeAdapter";
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	/**
	 * Static, so all instances share the context of the most recently created adapter, which is
	 * used when starting downloads.
	 */
	private static Context mContext;
	private List<Map<String, Object>> list;
	/**
	 * Built on the first download click and kept for later ones.
	 */
	private Download download;

	public ILikeAdapter(Context context, List<Map<String, Object>> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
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

		final Map<String, Object> item = list.get(position);
		ilu.displayImage(item.get("url").toString(), holder.ivIMG, -1);
		holder.tvText.setText(item.get("name").toString());
		// Boolean.valueOf is true only for the text true in any case. A missing key, false or any
		// other value leaves the item downloadable: for example "TRUE" counts and "1" does not.
		if(item.containsKey("downloaded")
				&& Boolean.valueOf(item.get("downloaded").toString())) {
			holder.tvDownload.setText(R.string.already_download);
			// 回收的视图可能仍带有其他条目的下载监听
			holder.tvDownload.setOnClickListener(null);
		} else {
			holder.tvDownload.setText(R.string.download);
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
		}
		return convertView;
	}

	static class ViewHolder {
		TextView tvText, tvDownload;
		ImageView ivIMG;
	}
}
