/*
 * Fills static fields once when the process starts, before any activity. Request code can then
 * read the server address, device id and version strings without a Context.
 */
package com.telribex.expression.utils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telribex.expression.R;

/**
 * 应用入口，保存请求服务器时用到的公共信息
 */
public class ExpressionApplication extends Application {

	/**
	 * Static and writable; tests point it at their own server.
	 */
	public static String url;//服务器地址，来自设置server_url
	public static String imei;//设备id
	public static String osVersion;//系统版本
	public static String clientVersion;//客户端版本
	public static int notifyID = 1000;//下一个下载通知的id

	@Override
	public void onCreate() {
		super.onCreate();
		url = getString(R.string.server_url);
		// 从Android 10起应用不能读取IMEI，用ANDROID_ID代替
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		} else {
			imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		osVersion = Build.VERSION.RELEASE;
		// If the lookup fails, clientVersion stays null.
		try {
			clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
