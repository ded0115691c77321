/*
 * Shows a paged grid of packages fetched from the server and opens the detail screen for a tapped
 * package. onCreate builds the views, wires the listeners and asks for page 1. Pulling up raises
 * page and sets status to 2 before the next request. Each request runs on an AsyncTask whose
 * onPostExecute parses the reply on the UI thread and appends to the list the adapter shows. On a
 * failure it calls pageDecrease, so a failed pull-up asks for the same page next time.
 */
package com.telribex.expression.discovery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.telribex.expression.R;
import com.telribex.expression.adapter.DiscoveryAdapter;
import com.telribex.expression.utils.DiscoveryGenerateParams;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class DiscoveryActivity extends FragmentActivity {

	/**
	 * Holds the activity itself, so the anonymous listeners and the task can build intents,
	 * adapters and toasts without naming the outer class.
	 */
	private Context mContext;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private TextView tvTip;

	private ScrollGridView sgv;
	private DiscoveryAdapter da;
	/**
	 * The one list the adapter reads: replies are appended to it, and item clicks index into it by
	 * grid position.
	 */
	private List<Map<String, Object>> list;

	private final static String TAG = "Discovery";
	private AsyncTask<String, Void, Object> task;
	/**
	 * Set to 2 by a pull-up load; pageDecrease rolls back the page number only in that state.
	 */
	private int status = 0;// 加载状态
	/**
	 * Page numbers start at 1 and are sent with every request.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discovery);
		mContext = this;
		initViews();
		setListeners();
		requestServer();
	}

	private void initViews() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_discovery);
		tvTip = (TextView) findViewById(R.id.tv_discovery_tip);
		sgv = (ScrollGridView) findViewById(R.id.sgv_discovery_1);
		list = new ArrayList<Map<String, Object>>();
		da = new DiscoveryAdapter(mContext, list);
		sgv.setAdapter(da);
		// 防止一开始的时候ScrollView就指向底部的问题
		sgv.setFocusable(false);
	}

	private void setListeners() {
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, ExpressionDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("flag", "MainActivity");
				// Each item map must hold "name", "id" and "url" keys, because each value is read
				// with toString.
				bundle.putString("name", list.get(position).get("name").toString());
				bundle.putString("id", list.get(position).get("id").toString());
				bundle.putString("url", list.get(position).get("url").toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Raised before the request so doInBackground sends the new number, e.g. 1 becomes
				// 2.
				page++;
				status = 2;
				requestServer();
			}
		});
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@SuppressLint("NewApi")
	private void requestServer() {
		task = new AsyncTask<String, Void, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				// The page size of 18 is the same number the tip check in onPostExecute compares
				// against.
				DiscoveryGenerateParams.setParams(new String[] { "page", "pageSize" }, new Object[] { page, 18 });
				DiscoveryGenerateParams.setDefaultClient();
				String body = DiscoveryGenerateParams.create();
				// A null result is treated as a network failure in onPostExecute.
				return HttpUtils.postMethod(ExpressionApplication.url, new String[] { "f", "body" }, new String[] { "index", body });
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// The refresh indicator is stopped first so it ends whatever the outcome.
				if (mPullRefreshScrollView.isRefreshing()) {
					mPullRefreshScrollView.onRefreshComplete();
				}
				if (result == null) {
					pageDecrease();
					status = 0;
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
					if (jsonObj1.getInteger("code") != 0) {
						pageDecrease();
						Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT).show();
					} else {
						// "packages" is an array of arrays, and each inner array is flattened in
						// order into listTemp; inner arrays of 9 and 9 give 18 items.
						JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONArray("packages");
						if (jsonArr == null) {
							tvTip.setVisibility(View.GONE);
							if (status == 2) {
								pageDecrease();
								Toast.makeText(mContext, R.string.already_load_all, Toast.LENGTH_SHORT).show();
							}
						} else {
							List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < jsonArr.size(); i++) {
								JSONArray temp = jsonArr.getJSONArray(i);
								List<Map<String, Object>> maps = JSON.parseObject(temp.toString(),
										new TypeReference<List<Map<String, Object>>>() {
										});
								listTemp.addAll(maps);
							}
							// A batch of 18 or more keeps the tip visible; a shorter batch hides
							// it; an empty batch leaves it unchanged.
							if (listTemp != null && listTemp.size() > 0) {
								if (listTemp.size() < 18) {
									tvTip.setVisibility(View.GONE);
								} else {
									tvTip.setVisibility(View.VISIBLE);
								}
							}
							list.addAll(listTemp);
							if (da == null) {
								da = new DiscoveryAdapter(mContext, list);
								sgv.setAdapter(da);
							}
							da.notifyDataSetChanged();
						}
					}
				}
			}
		};
		// From Honeycomb on, the task runs on a new cached thread pool rather than the default
		// executor; older systems use execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}

	/**
	 * Only a pull-up load undoes its increment, so a failed request for page 3 sets page back to 2
	 * and the next pull-up asks for 3 again.
	 */
	public void pageDecrease() {
		if (status == 2) {
			page--;
		}
	}

}
