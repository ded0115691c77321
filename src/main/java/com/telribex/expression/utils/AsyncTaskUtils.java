/*
 * Runs one GET or POST through HttpUtils on a background thread. It hands the result to the
 * creating activity's TaskCompleted on the main thread, tagged with the request code given to the
 * constructor. Callers build an instance and then call requestService.
 */
package com.telribex.expression.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executors;

public class AsyncTaskUtils {

	private AsyncTaskCompleted mCompleted;
	private AsyncTask<String, Integer, Object> atTask;

	// 网络访问相关信息
	private String[] params = null;
	private String[] values = null;
	private String URL = null;
	private int requestCode = 0;

	public AsyncTaskUtils(Activity ac, String URL, String[] params,
			String[] values, int requestCode) {
		this.URL = URL;
		this.params = params;
		this.values = values;
		try {
			// The activity itself must implement the callback; otherwise construction fails with a
			// ClassCastException that names it.
			mCompleted = (AsyncTaskCompleted) ac;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					ac.toString() + " must implement AsyncTaskCompleted");
		}
		this.requestCode = requestCode;
	}

	public static final int GETREQUEST = 1;
	public static final int POSTREQUEST = 2;

	@SuppressLint("NewApi")
	public void requestService(final int flag) {
		atTask = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... str) {
				Object obj = null;
				// Any other flag yields a null result, which callers treat as a network failure.
				switch (flag) {
				case GETREQUEST:
					obj = HttpUtils.getMethod(URL, params, values);
					break;
				case POSTREQUEST:
					obj = HttpUtils.postMethod(URL, params, values);
					break;
				}
				return obj;
			}

			protected void onPostExecute(Object result) {
				mCompleted.TaskCompleted(result, requestCode);
				super.onPostExecute(result);
			}
		};
		// A new cached pool on each call lets several requests run at once instead of queuing on
		// the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			atTask.executeOnExecutor(Executors.newCachedThreadPool());
		else
			atTask.execute();
	}

	// 判断任务是否运行
	public boolean isRunning() {
		// atTask is set only by requestService, so this method and cancel need that call first.
		return atTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	// 取消任务
	public void cancel() {
		atTask.cancel(true);
	}

	/**
	 * 在使用AsyncTaskUtils类的Activity中必须实现该接口
	 */
	public interface AsyncTaskCompleted {
		void TaskCompleted(Object params, int requestCode);
	}
}
