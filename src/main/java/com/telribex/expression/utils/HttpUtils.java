/*
 * Two blocking HTTP helpers built on the Apache client. They send name/value pairs, as a query
 * string for GET or as a UTF-8 form body for POST, and return the response body as text. The body
 * is returned only for status 200, with each line followed by the platform line separator. Any
 * other status or any exception gives null. Bad inputs return the string "-2" when an array is
 * empty and "-3" when the lengths differ, and no request is sent.
 */
package com.telribex.expression.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {
	private static final String TAG = "HttpUtils";

	public static String getMethod(String url, String[] params, String[] values) {
		StringBuilder ret = new StringBuilder("");
		BufferedReader buffer = null;
		String NL = System.getProperty("line.separator");
		StringBuilder completeUrl = new StringBuilder(url);
		try {
			HttpClient clientGet = new DefaultHttpClient();
			// Pairs are added only when both arrays are given; if either is null the URL is sent
			// unchanged.
			if (params != null && values != null) {
				if (params.length == 0 || values.length == 0)
					return "-2";
				if (params.length != values.length) // 参数与参数值个数不匹配
					return "-3";
				completeUrl.append("?");
				for (int i = 0; i < params.length; i++) {
					completeUrl.append(URLEncoder.encode(params[i], "UTF-8")).append("=")
							.append(URLEncoder.encode(values[i], "UTF-8"));
					completeUrl.append("&");
				}
				// Drops the trailing '&' left by the loop; for example, params {a,b} with values
				// {1,"x y"} give url?a=1&b=x+y.
				completeUrl.deleteCharAt(completeUrl.length() - 1);
			}
			LogUtils.v(TAG, "url = " + completeUrl.toString());
			HttpGet request = new HttpGet(completeUrl.toString());
			HttpResponse httpGetResponse = clientGet.execute(request);
			// Any status other than 200 returns null without reading the body.
			if (httpGetResponse.getStatusLine().getStatusCode() == 200) {
				buffer = new BufferedReader(new InputStreamReader(
						httpGetResponse.getEntity().getContent()));
				String line = null;
				while ((line = buffer.readLine()) != null)
					ret.append(line + NL);
				buffer.close();
				return ret.toString();
			} else
				return null;
		} catch (Exception e) {
			Log.v(TAG, "e = " + e.toString());
		} finally {
			try {
				if (buffer != null)
					buffer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public static String postMethod(String BASE_URL, String[] params,
			String[] values) {
		BufferedReader buffer = null;
		String NL = System.getProperty("line.separator");
		StringBuilder completeUrl = new StringBuilder(BASE_URL);
		try {
			HttpClient clientPost;
			StringBuilder sb;
			String line;
			UrlEncodedFormEntity entity;
			HttpResponse httpPostResponse;
			HttpParams httpParams = new BasicHttpParams();   
			// The connection-manager timeout limits the wait for a pooled connection to 1 s. The
			// other two settings limit connecting and socket reads to 10 s each.
			ConnManagerParams.setTimeout(httpParams, 1000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			// 设置连接超时和 Socket 超时   
			clientPost = new DefaultHttpClient(httpParams);  
			
			HttpPost request = new HttpPost(BASE_URL);
			if (params != null && values != null) {
				if (params.length == 0 || values.length == 0)
					return "-2";
				if (params.length != values.length) // 参数与参数值个数不匹配
					return "-3";
				List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
				completeUrl.append("?");
				for (int i = 0; i < params.length; i++) {
					requestParams.add(new BasicNameValuePair(params[i], values[i]));
				}
				// Removes the '?' that was just appended, so the logged URL equals BASE_URL; the
				// pairs travel only in the form body.
				completeUrl.deleteCharAt(completeUrl.length() - 1);
				// The pairs are encoded as an application/x-www-form-urlencoded body in UTF-8, for
				// example f=version&body=....
				entity = new UrlEncodedFormEntity(requestParams, "UTF-8");  
				request.setEntity(entity);
			}
			LogUtils.v(TAG, "url = " + completeUrl.toString());
			
			httpPostResponse = clientPost.execute(request);
			LogUtils.v(TAG, "response code = " + httpPostResponse.getStatusLine().getStatusCode());
			// As with GET, only status 200 yields text; every other code returns null.
			if (httpPostResponse.getStatusLine().getStatusCode() == 200) {
				
				buffer = new BufferedReader(new InputStreamReader(
						httpPostResponse.getEntity().getContent()));
				sb = new StringBuilder("");	
				while ((line = buffer.readLine()) != null) {
					sb.append(line + NL);
				}
				buffer.close();
				return sb.toString();
			} else
				return null;
		} catch (Exception e) {
			Log.v(TAG, "e = " + e.toString());
		} finally {
			try {
				if (buffer != null)
					buffer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}
