/*
 * Downloads an expression-package zip to the biaoqingji folder on external storage and shows
 * progress in its own notification. It then unpacks the zip and records it in the "download"
 * database. download starts the xUtils transfer, and its callback updates the notification in
 * onStart, onLoading and then onSuccess or onFailure. onSuccess calls unZipFile, which picks a
 * cover image, writes the entries and replaces any earlier DownloadDB row for the same id. The
 * optional IDownload listener set through setListeners hears complete or failure, and
 * MainActivity's download and liked lists are refreshed after a successful install.
 */
package com.telribex.expression.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.telribex.expression.R;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.interfaces.IDownload;
import com.telribex.expression.main.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 
 * <br>
 * 类描述: 下载表情包
 */
public class Download {

	private static final String TAG = "Download";
	// 通知栏ID，每次加一
	private int UPDATENOTICENUMBER = 1000;

	/**
	 * Shared by every Download instance and fetched only once, on the first successful install.
	 */
	private static MainActivity ma;
	private static SharedPreferences sp;
	private DbUtils db;
	private IDownload idl;
	private Context mContext;

	public void setListeners(IDownload idl) {
		this.idl = idl;
	}

	public void download(Context mc, String url, final Map<String, String> map) {
		mContext = mc;
		// Without mounted external storage nothing is downloaded; only a toast is shown.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(mc, R.string.insert_sdcard, Toast.LENGTH_SHORT)
					.show();
		} else {
			LogUtils.v(TAG, "download url = " + url);
			// The file name keeps its leading slash, so ".../a/b.zip" gives "/b.zip", which is
			// saved as .../biaoqingji//b.zip.
			String name = url.substring(url.lastIndexOf("/"));
			final String path = Environment.getExternalStorageDirectory()
					.getPath() + "/biaoqingji/" + name;
			File file = new File(path);
			// Any earlier copy at the same path is removed before the transfer starts.
			if (file.exists()) {
				file.delete();
			}
			// Takes the next app-wide notification ID, so downloads started one after another each
			// get a separate notification.
			UPDATENOTICENUMBER = ExpressionApplication.notifyID++;
			com.lidroid.xutils.HttpUtils http = new com.lidroid.xutils.HttpUtils();
			http.download(url, path, true, true,
					new RequestCallBack<File>() {
						// 下载通知栏
						int iSDK;
						NotificationManager nm;
						Notification notice;
						PendingIntent pIntent;
						int index = 0;
						// 本次下载自己的通知栏ID，同一个Download再开始下载时也不变
						int UPDATENOTICENUMBER = Download.this.UPDATENOTICENUMBER;

						@SuppressLint("NewApi")
						public void onStart() {
							super.onStart();

							iSDK = Build.VERSION.SDK_INT;
							// 获取系统的NotificationManager服务
							nm = (NotificationManager) mContext
									.getSystemService(Context.NOTIFICATION_SERVICE);
							// 2.构造Notification对象
							notice = new Notification();
							// Tapping the notification dismisses it and opens MainActivity through
							// pIntent.
							notice.flags = Notification.FLAG_AUTO_CANCEL;
							// 设置通知在状态栏显示的图标
							notice.icon = R.drawable.ic_launcher;
							// 通知到达时状态栏滚动显示的文字
							notice.tickerText = mContext
									.getString(R.string.update_tickertext);
							Intent intent = new Intent(mContext,
									MainActivity.class);
							pIntent = PendingIntent.getActivity(mContext, 0,
									intent, 0);
							// 为Notification指定pendingIntent
							notice.contentIntent = pIntent;
							if (iSDK >= Build.VERSION_CODES.HONEYCOMB) {
								notice.largeIcon = BitmapFactory
										.decodeResource(mContext.getResources(),
												R.drawable.ic_launcher);
							}

							notice.when = System.currentTimeMillis();// 当前时间
							// 使用notify.xml作为该Notification的布局。
							notice.contentView = new RemoteViews(mContext
									.getPackageName(), R.layout.notify);
							notice.contentView.setTextViewText(
									R.id.tv_notify_text, String.format(mContext
											.getString(R.string.downloading),
											index + "%"));
							// Starts the bar at 0 of a fixed maximum of 100, matching the
							// percentage computed in onLoading.
							notice.contentView.setProgressBar(R.id.pb_notify,
									100, 0, false);
							// 将notice显示在任务栏
							nm.notify(UPDATENOTICENUMBER, notice);
						}

						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);

							// Gives the percentage done as a whole number: 2500 of 10000 bytes
							// gives 2500*100/10000 = 25. Multiplying before dividing keeps it from
							// rounding down to 0.
							index = (int) (current * 100 / total);
							notice.contentView.setTextViewText(
									R.id.tv_notify_text, String.format(mContext
											.getString(R.string.downloading),
											index + "%"));
							notice.contentView.setProgressBar(R.id.pb_notify,
									100, index, false);
							nm.notify(UPDATENOTICENUMBER, notice);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							Intent install = new Intent(mContext,
									MainActivity.class);
							pIntent = PendingIntent.getActivity(mContext, 0,
									install, 0);
							notice.contentIntent = pIntent;
							// The text switches to the finished message and the bar to 100 before
							// unpacking, so an unzip failure below overwrites the text again.
							notice.contentView.setTextViewText(
									R.id.tv_notify_text,
									mContext.getString(R.string.downloaded_update));
							notice.contentView.setProgressBar(R.id.pb_notify,
									100, 100, false);
							nm.notify(UPDATENOTICENUMBER, notice);
							LogUtils.v(TAG, "onSuccess");
							// An unzip failure is reported as a failed download; the success flag,
							// callbacks and refreshes below run only for an installed package.
							try {
								unZipFile(path, Environment
										.getExternalStorageDirectory()
										.getPath()
										+ "/biaoqingji", map);
							} catch (Exception e) {
								LogUtils.v(TAG, "e = " + e.toString());
								e.printStackTrace();
								notice.contentView.setTextViewText(R.id.tv_notify_text,
										mContext.getString(R.string.downloading_failure));
								nm.notify(UPDATENOTICENUMBER, notice);
								if (idl != null)
									idl.failure();
								return;
							}
							if (sp == null) {
								sp = mContext.getSharedPreferences("setting",
										Context.MODE_PRIVATE);
							}
							// Marks new content under the "newinfo" key in the "setting"
							// preferences.
							sp.edit().putBoolean("newinfo", true).commit();
							if (ma == null) {
								ma = MainActivity.getInstance();
							}
							// The listener is told before MainActivity refreshes its lists.
							if (idl != null)
								idl.complete();
							ma.refreshDownload();
							ma.refreshILike("download");
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							notice.contentView
									.setTextViewText(
											R.id.tv_notify_text,
											mContext.getString(R.string.downloading_failure));
							notice.contentView.setProgressBar(R.id.pb_notify,
									100, index, false);
							nm.notify(UPDATENOTICENUMBER, notice);
							LogUtils.v(TAG, "onFailure");
							if (idl != null)
								idl.failure();
						}
					});
		}
	}

	// 解压缩功能
	private void unZipFile(String archive, String decompressDir,
			Map<String, String> map) throws IOException,
			FileNotFoundException, ZipException, DbException {
		BufferedInputStream bi;
		// Entry names are decoded as GBK.
		ZipFile zf = new ZipFile(archive, "GBK");
		Enumeration e = zf.getEntries();
		String savepath = "";
		String coverImg = "";
		String maybeCover = "";
		// The trailing separator stops a sibling folder that shares the prefix, such as
		// biaoqingji2, from passing the check below.
		String baseDir = new File(decompressDir).getCanonicalPath() + File.separator;
		while (e.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			String entryName = entry.getName();
			LogUtils.v(TAG, "entryName = " + entryName);
			String path = decompressDir + "/" + entryName;
			LogUtils.v(TAG, "path = " + path);
			// 跳过解压后会落在目标目录之外的条目
			if (!new File(path).getCanonicalPath().startsWith(baseDir)) {
				continue;
			}
			// An entry whose base name has exactly two characters is a cover candidate. "fm" in
			// any case, such as "pack/FM.png", becomes the cover. Any other, such as
			// "pack/01.png", is kept as a fallback, and the last one seen wins.
			int index = entryName.lastIndexOf(".");
			if (index != -1) {
				String s = entryName.substring(
						entryName.lastIndexOf("/") + 1, index);
				if (s.length() == 2) {
					String name = entryName.substring(index - 2, index);
					LogUtils.v(TAG, "name = " + name);
					if (name.toLowerCase(Locale.ENGLISH).equals("fm")) {
						coverImg = path;
					} else
						maybeCover = path;
				}
			}
			if (entry.isDirectory()) {
				// savepath ends up as the last directory entry in the archive and stays empty if
				// there is none; it is stored as the package path.
				savepath = path;
				File decompressDirFile = new File(path);
				if (!decompressDirFile.exists()) {
					decompressDirFile.mkdirs();
				}
			} else {
				// Parent folders are created for files too, since an archive need not list its
				// directories before their files.
				String fileDir = path.substring(0, path.lastIndexOf("/"));
				File fileDirFile = new File(fileDir);
				if (!fileDirFile.exists()) {
					fileDirFile.mkdirs();
				}
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
						decompressDir + "/" + entryName));
				bi = new BufferedInputStream(zf.getInputStream(entry));
				// Copies in 1 KB chunks until read returns -1.
				byte[] readContent = new byte[1024];
				int readCount = bi.read(readContent);
				while (readCount != -1) {
					bos.write(readContent, 0, readCount);
					readCount = bi.read(readContent);
				}
				bos.close();
				bi.close();
			}
		}
		zf.close();
		// The "fm" cover wins, otherwise the fallback is used; with neither, map keeps any imgurl
		// it already had.
		if (TextUtils.isEmpty(coverImg) && !TextUtils.isEmpty(maybeCover)) {
			coverImg = maybeCover;
			map.put("imgurl", coverImg);
		} else if (!TextUtils.isEmpty(coverImg))
			map.put("imgurl", coverImg);
		if (db == null) {
			db = DbUtils.create(mContext, "download");
		}
		// Deleting by imgID before saving means a repeated download replaces its row instead of
		// adding a second one.
		db.delete(DownloadDB.class,
				WhereBuilder.b("imgID", "=", map.get("id")));

		DownloadDB data = new DownloadDB();
		data.setImgID(map.get("id"));
		data.setName(map.get("name"));
		data.setImgurl(map.get("imgurl"));
		data.setPath(savepath);
		db.save(data);
		// 删除原有zip文件
		new File(archive).delete();
	}
}
