/*
 * Lists the packages of one category in pages of 18; the category's id and name come from the
 * launching intent's extras. onCreate shows a progress dialog and requests page 1. Each pull-up
 * raises page, sets status to 2 and requests again, and TaskCompleted appends the returned
 * packages to the list. When loading more fails or returns nothing, pageDecrease steps page back
 * so the next pull asks for the same page again. A request still running at onStop is cancelled
 * and sent again by onRestart.
 */
package com.telribex.expression.category;

import android.content.Intent;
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
import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;
import com.telribex.expression.adapter.CategoryDetailsAdapter;
import com.telribex.expression.discovery.ExpressionDetails;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.utils.AsyncTaskUtils;
import com.telribex.expression.utils.CustomProgressDialog;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.LogUtils;
import com.telribex.expression.utils.SystemOutUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryDetails extends FragmentActivity implements
		AsyncTaskUtils.AsyncTaskCompleted {
	private static final String TAG = "CategoryDetails";
	private ScrollGridView sgv;
	private TextView tvTip;
	private TextView tvTitle;
	private Bundle bundle;
	private AsyncTaskUtils atu;
	private CategoryDetailsAdapter cda;
	private List<Map<String, Object>> list;
	private CustomProgressDialog cpd;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * 1-based page number sent to the server. It moves forward only on pull-up and back only
	 * through pageDecrease.
	 */
	private int page = 1;
	/**
	 * 0.正常, 2.上拉加载更多
	 */
	private int status = 0;
	/**
	 * 离开页面时取消了请求，回来时再发一次
	 */
	private boolean cancelled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_details);
		// Must hold a string extra id that parses as an integer, and a string extra name.
		bundle = getIntent().getExtras();
		initViews();
		setListeners();
		cpd = new CustomProgressDialog();
		cpd.show(getSupportFragmentManager(), "progress");
		requestServer();
	}

	private void initViews() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_category_details);
		tvTitle = (TextView) findViewById(R.id.tv_category_details_title);
		tvTip = (TextView) findViewById(R.id.tv_category_details_tip);
		tvTitle.setText(bundle.getString("name"));

		sgv = (ScrollGridView) findViewById(R.id.sgv_category_details);
		list = new ArrayList<>();
		cda = new CategoryDetailsAdapter(this, list);
		sgv.setAdapter(cda);
	}

	private void setListeners() {
		SystemOutUtils.println("category details setlisteners");
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SystemOutUtils.println("category details sgv click");
				Intent intent = new Intent();
				intent.setClass(CategoryDetails.this, ExpressionDetails.class);
				Bundle bundle = new Bundle();
				bundle.putString("flag", "CategoryDetails");
				bundle.putString("name", list.get(position).get("name")
						.toString());
				bundle.putString("id", list.get(position).get("id").toString());
				bundle.putString("url", list.get(position).get("url")
						.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Incremented before the request, so a failure must undo it through
						// pageDecrease. Setting status to 2 is what lets pageDecrease do that.
						page++;
						status = 2;
						requestServer();
					}
				});
	}

	private void requestServer() {
		// Sets the static GenerateParams fields that create() reads. The id extra is parsed here,
		// so a non-numeric id throws NumberFormatException.
		GenerateParams.setParams(
				new String[] { "categoryId", "page", "pageSize" },
				new Object[] { Integer.valueOf(bundle.getString("id")), page,
						18 });
		GenerateParams.setDefaultClient();
		// Kept in atu so onStop can check whether it is running and cancel it.
		atu = new AsyncTaskUtils(this, ExpressionApplication.url,
				new String[] { "f", "body" }, new String[] {
						"categoryDetail", GenerateParams.create() }, 0);
		atu.requestService(AsyncTaskUtils.POSTREQUEST);
		// Calls create() again for the log instead of reusing the body already sent.
		LogUtils.v(TAG, "body = " + GenerateParams.create());
	}

	@Override
	public void TaskCompleted(Object result, int flag) {
		if (cpd != null && cpd.isShowing())
			cpd.dismiss();

		// Ends the pull-up spinner whatever the outcome.
		if (mPullRefreshScrollView.isRefreshing()) {
			mPullRefreshScrollView.onRefreshComplete();
		}
		// A null result means the request failed. Status goes back to 0, so no all-loaded toast
		// appears until the next pull-up.
		if (result == null) {
			pageDecrease();
			status = 0;
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			LogUtils.v(TAG, "result = " + result);
			JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
			// The code is read as a string and must equal "0".
			if (!jsonObj1.getString("code").equals("0")) {
				pageDecrease();
				Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT)
						.show();
			} else {
				JSONArray jsonArr = jsonObj1.getJSONObject("data")
						.getJSONObject("category").getJSONArray("packages");
				if (jsonArr != null && jsonArr.size() > 0) {
					// A full page of 18 shows the tip and a shorter page hides it: for example, 18
					// items on page 1 show it, and 7 on page 2 hide it.
					if (jsonArr.size() < 18) {
						tvTip.setVisibility(View.GONE);
					} else {
						tvTip.setVisibility(View.VISIBLE);
					}
					List<Map<String, Object>> mList = JSON.parseObject(
							jsonArr.toString(),
							new TypeReference<List<Map<String, Object>>>() {
							});
					// Appended rather than replaced, so pages accumulate in the list the adapter
					// already holds.
					list.addAll(mList);
					cda.notifyDataSetChanged();
				} else {
					// An empty page steps page back, so an empty page 3 returns page to 2. The
					// all-loaded toast appears only for a pull-up.
					pageDecrease();
					if (status == 2) {
						Toast.makeText(this, R.string.already_load_all,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}
	}

	public void clickListeners(View v) {
		switch (v.getId()) {
		// Starts MainActivity instead of finishing this activity.
		case R.id.tv_category_details_back:
			startActivity(new Intent().setClass(CategoryDetails.this,
					MainActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels an in-flight request so no result is delivered once the activity is no longer
		// visible; onRestart sends it again.
		if (atu != null && atu.isRunning()) {
			atu.cancel();
			cancelled = true;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Sends the request again with the current page and status, so an interrupted pull-up asks
		// for the same page.
		if (cancelled) {
			cancelled = false;
			requestServer();
		}
	}

	public void pageDecrease() {
		// Only pull-up requests move page, so only those are undone. With status 0, page stays at
		// 1.
		if (status == 2) {
			page--;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics library can time how long
		// this page is visible.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
