/*
 * Shows downloaded packages from a list of DownloadDB records, with a local image, a name and a
 * delete button in each cell. Deleting asks for confirmation and then removes the record from the
 * download database. It then deletes the files at the record's path and finally tells the
 * registered IDeleteItem which image id went away. The adapter never changes its own list, so
 * keeping the grid current is left to that listener.
 */
package com.telribex.expression.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.telribex.expression.R;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.interfaces.IDeleteItem;
import com.telribex.expression.utils.ImageLoaderUtils;
import com.telribex.expression.utils.LogUtils;

import java.io.File;
import java.util.List;

public class DownloadSgvAdapter extends BaseAdapter {
	private static final String TAG = "DownloadSgvAdapter";
	private ImageLoaderUtils ilu;
	private LayoutInflater mInflater;
	/**
	 * Static, so the confirmation dialogs of every instance are built on the last context passed
	 * to a constructor.
	 */
	private static Context mContext;
	private List<Object> list;
	/**
	 * Optional. When it is null, deletion still happens but no one is told.
	 */
	private IDeleteItem idi;

	public void setDeleteListener(IDeleteItem idi) {
		this.idi = idi;
	}

	public DownloadSgvAdapter(Context context, List<Object> list) {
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
		LogUtils.v(TAG, "getView");
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.downloaded_sgv_item, null);
			holder = new ViewHolder();
			holder.ivIMG = (ImageView) convertView
					.findViewById(R.id.iv_download_sgv_item);
			holder.tvText = (TextView) convertView
					.findViewById(R.id.tv_download_sgv_text);
			holder.tvDelete = (TextView) convertView
					.findViewById(R.id.tv_download_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Elements are cast to DownloadDB, so the list may hold nothing else.
		final DownloadDB data = (DownloadDB) list.get(position);
		ilu.displayImage("file:///" + data.getImgurl(), holder.ivIMG, -1);
		holder.tvText.setText(data.getName());
		holder.tvDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.app_name)
						.setMessage(R.string.confirm_delete_download)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Opens the database named download again on each
										// confirmed delete.
										DbUtils db = DbUtils
												.create(mContext, "download");
										try {
											// The row is removed first. If this throws
											// DbException, the files stay on disk and the listener
											// is not called.
											db.delete(DownloadDB.class, WhereBuilder
															.b("id", "=", data.getId()));
											File file = new File(data.getPath());
											// Files directly inside the directory are removed
											// before the directory itself, because File.delete()
											// does not remove a directory that still has entries.
											if (file != null && file.exists()
													&& file.isDirectory()) {
												File[] fs = file.listFiles();
												for (File f : fs) {
													f.delete();
												}
											}
											file.delete();
											if (idi != null) {
												// Integer.valueOf turns the record's image id into
												// the Integer the listener receives.
												idi.delete(Integer.valueOf(data.getImgID()));
											}
										} catch (DbException e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton(R.string.cancel, null).create()
						.show();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView tvText, tvDelete;
		ImageView ivIMG;
	}
}
