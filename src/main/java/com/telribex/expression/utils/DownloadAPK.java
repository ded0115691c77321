/*
 * Downloads an APK from a given URL to a fixed path on external storage using the xUtils HTTP
 * client, and shows its progress in one status-bar notification. download stores the context in a
 * static field that the anonymous callback reads. The callback's nm, notice and pIntent fields are
 * created in onStart and then reused by onLoading, onSuccess and onFailure, so those three depend
 * on onStart having run first. Every update is posted under the same notification id, so each one
 * replaces the last. On success the notification is pointed at the package installer, and the
 * installer is also launched directly.
 */
package com.telribex.expression.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.telribex.expression.R;
import com.telribex.expression.main.MainActivity;

import java.io.File;

public class DownloadAPK {
	private static Context mContext;
	private static final String TAG = "DownloadAPK";
	/**
	 * A single id is used for every notify call, so progress, completion and failure all update
	 * one entry instead of stacking new ones.
	 */
	private static int UPDATENOTICENUMBER = 1999;

	public static void download(final Context context, String url) {
		mContext = context;
		// Without mounted external storage there is nowhere to write the file, so the user only
		// sees a toast and no request is sent.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, R.string.insert_sdcard, Toast.LENGTH_SHORT)
					.show();
		} else {
			LogUtils.v(TAG, "download url = " + url);
			final String path = Environment.getExternalStorageDirectory()
					.getPath() + "/TCJN/app/locatedwatch.apk";
			File file = new File(path);
			// Deleting any earlier copy means the new download starts from an empty file at the
			// same fixed path that onSuccess rebuilds.
			if (file.exists())
				file.delete();
			com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
			http.download(url, path, true, false, new RequestCallBack<File>() {

				NotificationManager nm;
				int sdkInt;
				Notification notice;
				PendingIntent pIntent;
				// Holds the last percentage reported by onLoading; onFailure reuses it so the bar
				// stays where the download stopped, or at 0 if no progress arrived.
				int index;

				@SuppressLint("NewApi")
				@Override
				public void onStart() {
					super.onStart();
					sdkInt = Build.VERSION.SDK_INT;
					nm = (NotificationManager) mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);

					notice = new Notification();
					// 设置通知在状态栏显示的图标
					notice.icon = R.drawable.ic_launcher;
					notice.tickerText = mContext
							.getString(R.string.update_tickertext);// //通知时在状态栏显示的内容
					// 通知信息的单击事件
					Intent intent = new Intent(mContext, MainActivity.class);
					// Tapping the notification while the download is running opens MainActivity.
					pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
					notice.contentIntent = pIntent;
					// The largeIcon field is only set on Honeycomb and later.
					if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
						notice.largeIcon = BitmapFactory.decodeResource(
								mContext.getResources(), R.drawable.ic_launcher);// 设置下载过程中统症标题旁边大图标
					}
					notice.when = System.currentTimeMillis();

					notice.contentView = new RemoteViews(
							mContext.getPackageName(), R.layout.notify);
					notice.contentView.setTextViewText(R.id.tv_notify_text,
							String.format(mContext.getString(R.string.downloading), "0%"));// 给TextView赋值
					notice.contentView.setProgressBar(R.id.pb_notify, 100, 0,
							false);
					nm.notify(UPDATENOTICENUMBER, notice);

				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// The product is computed in long arithmetic before the int cast, so 100 *
					// current cannot overflow an int for large files; for example, current
					// 2,500,000 of total 10,000,000 gives 25.
					index = (int) (100L * current / total);
					notice.contentView.setTextViewText(R.id.tv_notify_text,
							String.format(
									mContext.getString(R.string.downloading),
									index + "%"));
					notice.contentView.setProgressBar(R.id.pb_notify, 100,
							index, false);
					// Reposting the same notification is what makes the changed RemoteViews text
					// and bar appear.
					nm.notify(UPDATENOTICENUMBER, notice);
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					File file = new File(path);
					Uri uri = Uri.fromFile(file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					// This replaces the MainActivity intent, so a later tap on the finished
					// notification opens the installer for the saved file.
					pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
					notice.contentIntent = pIntent;
					notice.contentView.setTextViewText(R.id.tv_notify_text,
							mContext.getString(R.string.downloaded_update));
					notice.contentView.setProgressBar(R.id.pb_notify, 100, 100,
							false);
					nm.notify(UPDATENOTICENUMBER, notice);
					// The same installer intent is also started right away, without waiting for a
					// tap.
					mContext.startActivity(intent);
					LogUtils.v(TAG, "onSuccess");
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					notice.contentView.setTextViewText(R.id.tv_notify_text,
							mContext.getString(R.string.downloading_failure));
					notice.contentView.setProgressBar(R.id.pb_notify, 100,
							index, false);
					nm.notify(UPDATENOTICENUMBER, notice);
					LogUtils.v(TAG, "onFailure");
				}
			});
		}
	}

}
