/*
 * Shows the images of one package, whose id and name come from the intent extras, in a paged grid.
 * onCreate shows a progress dialog and requests page 1 with flag 0. AsyncTaskUtils delivers
 * replies to TaskCompleted, which switches on the flag to choose a handler. getInfo builds edd and
 * the adapter from the first page. A pull-up raises page, sets status to 2 and requests with flag
 * 3, and getMore appends that page to edd's items. Tapping an image opens a share dialog for it,
 * and onResume and onPause report the screen to MobclickAgent.
 */
package com.telribex.expression.discovery;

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
import com.telribex.expression.adapter.ExpressionDetailsAdapter;
import com.telribex.expression.data.ExpressionDetailsData;
import com.telribex.expression.dialogfragment.ShareEmojiDialogFragment;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.personal.UsingTips;
import com.telribex.expression.utils.AsyncTaskUtils;
import com.telribex.expression.utils.CustomProgressDialog;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.LogUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionDetailActivity extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted {

	private PullToRefreshScrollView mPullRefreshScrollView;

	private TextView tvTitle, tvTip;
	private ScrollGridView sgv;

	/**
	 * Holds the intent extras: "name" titles the screen and "id", a numeric string, identifies the
	 * package in every request.
	 */
	private Bundle bundle;
	private CustomProgressDialog cpd;
	private ExpressionDetailsAdapter eda;
	/**
	 * Stays null until getInfo succeeds. Its items list is the one the adapter shows, so getMore
	 * appends to it directly.
	 */
	private ExpressionDetailsData edd;

	private final static String TAG = "ExpressionDetails";
	private int page = 1;
	/**
	 * Set to 2 during a pull-up load so that pageDecrease rolls back only those requests.
	 */
	private int status = 0;// 加载状态

	/**
	 * Fetched from MainActivity.getInstance only when a like succeeds.
	 */
	private MainActivity ma;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expression_detail);
		bundle = getIntent().getExtras();
		initViews();
		setListeners();
		// The dialog is shown for the first load only and is dismissed in TaskCompleted.
		cpd = new CustomProgressDialog();
		cpd.show(getSupportFragmentManager(), "progress");
		requestServer(0);
	}

	private void initViews() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_expression_details);
		tvTitle = (TextView) findViewById(R.id.tv_expression_details_title);
		tvTip = (TextView) findViewById(R.id.tv_expression_details_tip);
		tvTitle.setText(bundle.getString("name"));
		sgv = (ScrollGridView) findViewById(R.id.sgv_expression_details);
	}

	private void setListeners() {
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareEmojiDialogFragment sdf = new ShareEmojiDialogFragment();
				Bundle bundle = new Bundle();
				// The position indexes edd's items, the same list the adapter shows, and the id is
				// parsed to an int for the share dialog.
				Map<String, Object> map = edd.getItems().get(position);
				bundle.putString("url", map.get("url").toString());
				bundle.putInt("id", Integer.valueOf(map.get("id").toString()));
				bundle.putString("type", "old_emoji");
				sdf.setArguments(bundle);
				sdf.show(getSupportFragmentManager(), "share");
			}
		});
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Until the first page has arrived there is nothing to add to, so it is asked for again.
				if (edd == null) {
					requestServer(0);
					return;
				}
				// For example page 1 becomes 2 with status 2, so a failed reply restores page 1.
				page++;
				status = 2;
				requestServer(3);
			}
		});
	}

	private void requestServer(int flag) {
		// The page size of 21 is the same number the tip checks in getInfo and getMore use.
		GenerateParams.setParams(new String[] { "id", "page", "pageSize" }, new Object[] { Integer.valueOf(bundle.getString("id")), page, 21 });
		GenerateParams.setDefaultClient();
		// The flag is handed to AsyncTaskUtils with the request, and TaskCompleted switches on the
		// flag it receives.
		new AsyncTaskUtils(ExpressionDetailActivity.this, ExpressionApplication.url, new String[] { "f", "body" }, new String[] { "packageDetail",
				GenerateParams.create() }, flag).requestService(AsyncTaskUtils.POSTREQUEST);
		LogUtils.v(TAG, "f = " + "packageDetail");
		// create is called again here just to log the body, separate from the call that built the
		// request.
		LogUtils.v(TAG, "body = " + GenerateParams.create());
	}

	@Override
	public void TaskCompleted(Object result, int flag) {
		// Checking the dialog and isShowing keeps dismiss from running when the dialog is not on
		// screen.
		if (cpd != null && cpd.getDialog() != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		if (mPullRefreshScrollView.isRefreshing()) {
			mPullRefreshScrollView.onRefreshComplete();
		}
		// A null result counts as a network failure: a pull-up page is rolled back and status is
		// cleared.
		if (result == null) {
			pageDecrease();
			status = 0;
			Toast.makeText(ExpressionDetailActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		} else {
			LogUtils.v(TAG, "result = " + result);
			// Flag 0 is the first page, 1 a like, 2 a download and 3 a further page; any other
			// flag is ignored.
			switch (flag) {
			case 0:
				getInfo(result);
				break;
			case 1:
				getLikeInfo(result);
				break;
			case 2:
				getDownloadInfo(result);
				break;
			case 3:
				getMore(result);
				break;
			}
		}
	}

	private void getMore(Object result) {
		JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
		// The code is compared as the string "0".
		if (!jsonObj1.getString("code").equals("0")) {
			pageDecrease();
			Toast.makeText(ExpressionDetailActivity.this, R.string.fail_request, Toast.LENGTH_SHORT).show();
		} else {
			if (!jsonObj1.containsKey("data")) {
				Toast.makeText(ExpressionDetailActivity.this, R.string.no_pic, Toast.LENGTH_SHORT).show();
			} else {
				// The page's images are at data.packageInfo.items.
				JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONObject("packageInfo").getJSONArray("items");

				if (jsonArr != null && jsonArr.size() != 0) {
					// A page shorter than the 21 items asked for is the last one, so the tip is hidden.
					if (jsonArr.size() < 21) {
						tvTip.setVisibility(View.GONE);
					} else {
						tvTip.setVisibility(View.VISIBLE);
					}
					// New items go into edd's list, which the adapter holds, so
					// notifyDataSetChanged shows them; 21 shown plus 21 new gives 42.
					edd.getItems().addAll(JSON.parseObject(jsonArr.toString(), new TypeReference<List<Map<String, Object>>>() {
					}));
					eda.notifyDataSetChanged();
				} else {
					// A missing or empty items array means there are no more pages, so the
					// increment is undone.
					tvTip.setVisibility(View.GONE);
					pageDecrease();
					Toast.makeText(ExpressionDetailActivity.this, R.string.already_load_all, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * A download reply ends here after TaskCompleted has closed the dialog and the refresh.
	 */
	private void getDownloadInfo(Object result) {
	}

	private void getLikeInfo(Object result) {
		JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
		if (!jsonObj1.getString("code").equals("0")) {
			Toast.makeText(ExpressionDetailActivity.this, R.string.fail_request, Toast.LENGTH_SHORT).show();
		} else {
			// When data.success is true, MainActivity is told to refresh its "collection" list.
			if (jsonObj1.getJSONObject("data").getBooleanValue("success")) {
				if (ma == null) {
					ma = MainActivity.getInstance();
				}
				ma.refreshILike("collection");
			} else {
				Toast.makeText(ExpressionDetailActivity.this, R.string.option_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void getInfo(Object result) {
		JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
		if (!jsonObj1.getString("code").equals("0")) {
			Toast.makeText(ExpressionDetailActivity.this, R.string.fail_request, Toast.LENGTH_SHORT).show();
		} else {
			if (!jsonObj1.containsKey("data")) {
				Toast.makeText(ExpressionDetailActivity.this, R.string.no_pic, Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jsonObj2 = jsonObj1.getJSONObject("data").getJSONObject("packageInfo");
				// packageInfo is mapped onto ExpressionDetailsData.
				edd = JSON.parseObject(jsonObj2.toString(), ExpressionDetailsData.class);
				// A package without items gets an empty list, which later pages are added to.
				if (edd.getItems() == null) {
					edd.setItems(new ArrayList<Map<String, Object>>());
				}
				// A first page with fewer than 21 items hides the tip.
				if (edd.getItems().size() < 21) {
					tvTip.setVisibility(View.GONE);
				} else {
					tvTip.setVisibility(View.VISIBLE);
				}
				// The adapter is made only here, so the grid stays empty until the first page
				// arrives.
				eda = new ExpressionDetailsAdapter(ExpressionDetailActivity.this, edd.getItems());
				sgv.setAdapter(eda);
				eda.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Click handler for the back button and the usage tips link; the layout names it in
	 * android:onClick, so it stays public.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.tv_expression_details_use_tips:
			Intent intent1 = new Intent();
			intent1.setClass(ExpressionDetailActivity.this, UsingTips.class);
			intent1.putExtra("flag", TAG);
			startActivity(intent1);
			break;
		}
	}

	/**
	 * Same rollback rule: only a pull-up request, with status 2, returns page to its previous
	 * value.
	 */
	public void pageDecrease() {
		if (status == 2) {
			page--;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume here and onPause below are called as a pair in every resume and
		// pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
