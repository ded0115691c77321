/*
 * Lists the user's favourite themes in a pull-to-refresh list, loading 20 per page from the server
 * and opening ThemeDetailActivity for a tapped entry. onCreateView builds the list and its
 * adapter, registers a local receiver for favorite_theme, wires the listeners and requests page 1;
 * onDestroyView unregisters the receiver. page and status are shared by the pull-up listener, the
 * receiver and each request's result handler. Status 0 swaps in a freshly parsed list with a new
 * adapter, and status 2 appends to the current list.
 */
package com.telribex.expression.personal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telribex.expression.R;
import com.telribex.expression.adapter.ThemeAdapter;
import com.telribex.expression.theme.ThemeDetailActivity;
import com.telribex.expression.utils.DiscoveryGenerateParams;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.utils.SystemOutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class MyTheme extends Fragment {
	
	private View v;
	
	private Context mContext;

	/**
	 * Replaced wholesale on a status-0 load, so code must read this field each time rather than
	 * keep its own reference.
	 */
	private List<Map<String, Object>> list;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView listView;

	private ThemeAdapter ca;
	
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * page is the 1-based page the next request sends; status 0 means the result replaces the list
	 * and 2 means it is appended.
	 */
	private int page = 1;
	private int status = 0;
	
	private AsyncTask<String, Void, Object> task;
		
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_my_theme, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	private void initViews() {
		mPullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.list_view);
		// The adapter, rows and click listener belong to the inner ListView, not to the
		// pull-to-refresh wrapper.
		listView = mPullToRefreshListView.getRefreshableView();
		list = new ArrayList<Map<String,Object>>();
		ca = new ThemeAdapter(mContext, list);
		listView.setAdapter(ca);
		
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("favorite_theme")) {
					// the list is loaded again from its first page
					page = 1;
					status = 0;
					requestServer();
				}
				
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("favorite_theme");
		// A favorite_theme broadcast reloads from page 1 and replaces the list.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
		
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, ThemeDetailActivity.class);
				Bundle bundle = new Bundle();
				// the pull-to-refresh header takes position 0
				bundle.putString("id", list.get(position - 1).get("id").toString());
				bundle.putString("title", list.get(position - 1).get("title").toString());
				// Every entry on this page is a favourite, so favorite is always passed as true.
				bundle.putBoolean("favorite", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Moves to the next page and marks its result to be appended.
				page++;
				status = 2;
				requestServer();
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void requestServer() {
		task = new AsyncTask<String, Void, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				// page is read on the background thread, asking for 20 themes per page. create
				// builds the body after the parameters and client are set.
				DiscoveryGenerateParams.setParams(new String[] {"page", "pageSize"}, new Object[] {page, 20});
				DiscoveryGenerateParams.setDefaultClient();
				String body = DiscoveryGenerateParams.create();
				// f selects myFavoriteThemes; a null return is handled below as a network failure.
				return HttpUtils.postMethod(ExpressionApplication.url, new String[] {"f", "body"}, new String[] {"myFavoriteThemes", body});
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// The pull indicator is stopped before anything else, so it ends on every outcome.
				if(mPullToRefreshListView.isRefreshing()) {
					mPullToRefreshListView.onRefreshComplete();
				}
				
				super.onPostExecute(result);
				// a failed or empty pull-up gives its page back, so the next pull asks for it again
				if(result == null) {
					pageDecrease();
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
				} else {
					SystemOutUtils.println("result = " + result);
					JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
					
					// A non-zero code also gives a pull-up's page back. status is not reset on any
					// of these failure paths, so after a failed pull-up the next result is still
					// appended.
					if(!jsonObj1.getString("code").equals("0")) {
						pageDecrease();
						Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT).show();
					} else {
						JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONArray("themesList");
						// A missing themesList ends handling early; the list and adapter stay as
						// they were.
						if(jsonArr == null) {
							pageDecrease();
							return;
						}
						
						// A fresh load needs a new adapter because the parsed list is a new
						// object. For example, after the receiver fires, page 1 replaces whatever
						// pages were shown.
						if(status == 0) {
							list = JSON.parseObject(jsonArr.toString(), 
									new TypeReference<List<Map<String, Object>>>() {});
							ca = new ThemeAdapter(mContext, list);
							listView.setAdapter(ca);
						} else if(status == 2) {
							list.addAll(JSON.parseObject(jsonArr.toString(), 
									new TypeReference<List<Map<String, Object>>>() {}));
							ca.notifyDataSetChanged();
						}
					}
					
				}
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			task.executeOnExecutor(Executors.newCachedThreadPool());
		else
			task.execute();
	}
	
	/**
	 * The undo applies only to pull-ups. For example, page 3 with status 2 returns to 2, while a
	 * failed fresh load keeps page 1.
	 */
	public void pageDecrease() {
		if(status == 2) {
			page--;
		}
	}

}
