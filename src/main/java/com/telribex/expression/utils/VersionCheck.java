/*
 * Asks the server whether a newer app version exists and, if so, offers it in a dialog whose
 * confirm button starts DownloadAPK. check builds a JSON body through GenerateParams, posts it on
 * a background thread, and parses the reply on the main thread. The context is kept in a static
 * field that showDialog reads.
 */
package com.telribex.expression.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.telribex.expression.R;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck {
	private static final String TAG = "VersionCheck";
	private static Context mContext;
	private static AsyncTask<String, Integer, Object> task;

	@SuppressLint("NewApi")
	public static void check(Context context, final boolean isShowToast) {
		mContext = context;
		task = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				// Clears the params map and then sets the default client before create, because
				// GenerateParams keeps state left by earlier callers.
				GenerateParams.setParams(null, null);
				GenerateParams.setDefaultClient();
				String body = GenerateParams.create();
				// Sent as the form fields f=version and body=<json>. Both arrays are fixed and
				// equal in length, so the "-2" and "-3" codes cannot come back here.
				return HttpUtils.postMethod(ExpressionApplication.url, 
						new String[] {"f", "body"}, 
						new String[] {"version", body});
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A null result covers both a failed request and a non-200 status.
				if (result == null) {
					if (isShowToast) {
						Toast.makeText(mContext, R.string.network_exception,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					JSONObject jsonObject;
					JSONObject newVersion;
					try {
						LogUtils.v(TAG, "version check = " + result.toString());
						jsonObject = new JSONObject(result.toString());
						// The expected reply is {code:"0", data:{hasNewVersion:true,
						// newVersion:{version,url,changes}}}. Any other code, or hasNewVersion
						// false, shows nothing. A missing key throws JSONException, which is only
						// printed.
						if (jsonObject.getString("code").equals("0")) {
							jsonObject = jsonObject.getJSONObject("data");
							if (jsonObject.getBoolean("hasNewVersion")) {
								newVersion = jsonObject.getJSONObject("newVersion");
								showDialog(newVersion.getString("version"), 
										newVersion.getString("url"), 
										newVersion.getString("changes"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// executeOnExecutor exists only from Honeycomb on, hence the branch. Each check creates a
		// new cached thread pool.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}
		
	}
	
	/**
	 * The version fills the title format and the changes text becomes the message. The negative
	 * button has no listener, so it only dismisses the dialog.
	 */
	private static void showDialog(final String version, final String url, final String msg) {
		AlertDialog alert = new AlertDialog.Builder(mContext)
		.setTitle(String.format(mContext.getString(R.string.version_update), version))
		.setMessage(msg)
		.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DownloadAPK.download(mContext, url);
			}
		}).setNegativeButton(R.string.no_update, null).create();
		alert.show();
	}
	
	
	
}
