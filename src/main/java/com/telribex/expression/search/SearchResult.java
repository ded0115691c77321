/*
 * Shows search results for the keyword passed in the launching intent. onCreate binds two grids to
 * empty lists, then posts a search request through AsyncTaskUtils, whose callback TaskCompleted
 * fills the result grid from data.packages and the recommend grid from data.recommends. A progress
 * dialog covers the wait, and the callback dismisses it whether the request worked or not. Tapping
 * a tile in either grid opens ExpressionDetails with that package's name, id and url, read from
 * the list the grid shows at that moment.
 */
package com.telribex.expression.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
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
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 搜索结果页
public class SearchResult extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted {

	private static final String TAG = "SearchResult";
	/**
	 * Created in requestServer and checked for null in TaskCompleted, so the callback does not
	 * fail if it runs without a dialog.
	 */
	private CustomProgressDialog cpd = null;

	// 搜索结果显示在Gridview中
	private ScrollGridView sgvResults, sgvRecommends;
	/**
	 * Both lists are replaced, not refilled, when results arrive; the click handlers read these
	 * fields at click time and so see the new lists.
	 */
	private List<Map<String, Object>> listResult, listRecommends;
	private CategoryDetailsAdapter cdaResult, cdaRecommends;

	private LinearLayout llNoResult;
	private ScrollView sv;
	// 搜索结果为空时，显示
	private TextView tvSearchNoResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);

		// initViews must run first, because setListeners and the request callback both use the
		// grids and lists it creates.
		initViews();
		setListeners();
		requestServer();
	}

	private void initViews() {
		sv = (ScrollView) findViewById(R.id.sv_search);

		llNoResult = (LinearLayout) findViewById(R.id.ll_search_no_result);
		sgvResults = (ScrollGridView) findViewById(R.id.sgv_search_result);
		listResult = new ArrayList<Map<String, Object>>();
		cdaResult = new CategoryDetailsAdapter(this, listResult);
		sgvResults.setAdapter(cdaResult);

		sgvRecommends = (ScrollGridView) findViewById(R.id.sgv_search_recommend);
		listRecommends = new ArrayList<Map<String, Object>>();
		cdaRecommends = new CategoryDetailsAdapter(this, listRecommends);
		sgvRecommends.setAdapter(cdaRecommends);
	}

	private void setListeners() {
		// 搜索结果GridView点击事件，显示表情包内容
		sgvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				i.setClass(SearchResult.this, ExpressionDetails.class);
				Bundle b = new Bundle();
				b.putString("flag", "SearchResult");
				// Every entry must carry name, id and url, since each value is turned into a
				// string here; the recommend grid reads the same three keys.
				b.putString("name", listResult.get(position).get("name").toString());
				b.putString("id", listResult.get(position).get("id").toString());
				b.putString("url", listResult.get(position).get("url").toString());
				i.putExtras(b);
				startActivity(i);
			}
		});

		// 搜索推荐GridView点击事件，显示表情包内容
		sgvRecommends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				i.setClass(SearchResult.this, ExpressionDetails.class);
				Bundle b = new Bundle();
				b.putString("flag", "SearchResult");
				b.putString("name", listRecommends.get(position).get("name")
						.toString());
				b.putString("id", listRecommends.get(position).get("id").toString());
				b.putString("url", listRecommends.get(position).get("url")
						.toString());
				i.putExtras(b);
				startActivity(i);
			}
		});
	}

	private void requestServer() {
		cpd = new CustomProgressDialog();
		// The dialog stays up until TaskCompleted dismisses it.
		cpd.show(getSupportFragmentManager(), "progress");

		// The keyword comes from the launching intent's "keyword" extra; the same extra fills the
		// no-result message.
		GenerateParams.setParams(new String[] { "keyword" },
				new String[] { getIntent().getStringExtra("keyword") });
		GenerateParams.setDefaultClient();
		// Posts f=search and the generated JSON body to the app's server URL with request code 0;
		// the reply arrives on the main thread in TaskCompleted.
		new AsyncTaskUtils(SearchResult.this, ExpressionApplication.url,
				new String[] { "f", "body" }, new String[] { "search",
						GenerateParams.create() }, 0)
				.requestService(AsyncTaskUtils.POSTREQUEST);
	}

	private void SearchNoResultView() {
		llNoResult.setVisibility(View.VISIBLE);
		tvSearchNoResults = (TextView) findViewById(R.id.tv_search_no_result_tips);
		// The tip string is used as a format pattern, and the keyword fills its placeholder.
		tvSearchNoResults.setText(String.format(
				getString(R.string.search_no_result_tips), getIntent()
						.getStringExtra("keyword")));
	}

	@Override
	public void TaskCompleted(Object result, int requestCode) {
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}

		// A null result reaches here when the request produced no response; it is shown as a
		// network error, and both grids stay as they were.
		if (result == null) {
			Toast.makeText(SearchResult.this, R.string.network_exception,
					Toast.LENGTH_SHORT).show();
		} else {
			LogUtils.v(TAG, "result = " + result);

			JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
			// Any code other than 0 is treated as a failed request, and neither grid is touched.
			if (jsonObj1.getInteger("code") != 0) {
				Toast.makeText(SearchResult.this, R.string.fail_request,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONArray jsonArr1 = jsonObj1.getJSONObject("data").getJSONArray("packages");
				// With no packages, only the no-result panel is shown; recommendations below are
				// still loaded either way.
				if (jsonArr1 == null || jsonArr1.size() == 0) {
					SearchNoResultView();
				} else {
					listResult = JSON.parseObject(jsonArr1.toString(),
							new TypeReference<List<Map<String, Object>>>() {
							});
					// A new adapter is built over the new list because the one from initViews
					// still refers to the old, empty list.
					cdaResult = new CategoryDetailsAdapter(this, listResult);
					sgvResults.setAdapter(cdaResult);
					cdaResult.notifyDataSetChanged();
					sgvResults.setVisibility(View.VISIBLE);
					// Jumps back to the top so the first results are visible.
					sv.fullScroll(ScrollView.FOCUS_UP);
				}

				// A missing "recommends" array shows no recommendations.
				JSONArray jsonArr2 = jsonObj1.getJSONObject("data").getJSONArray(
						"recommends");
				listRecommends = JSON.parseObject(jsonArr2 == null ? "[]" : jsonArr2.toString(),
						new TypeReference<List<Map<String, Object>>>() {
						});
				cdaRecommends = new CategoryDetailsAdapter(this, listRecommends);
				sgvRecommends.setAdapter(cdaRecommends);
				cdaRecommends.notifyDataSetChanged();
			}
		}
	}

	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.tv_search_result_back:
			// Starts MainActivity instead of finishing, so this screen is not closed here.
			startActivity(new Intent().setClass(this, MainActivity.class));
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking; the onResume and onPause calls must stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
