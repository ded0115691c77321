/*
 * Shows one theme's emoji in a grid, loaded from the server a page of 18 at a time, and lets the
 * user mark the theme as a favorite. onCreate reads the theme id, title and favorite flag from the
 * intent extras, builds the views and starts the first load behind a progress dialog. Each pull-up
 * raises page and calls requestServer, and its reply is appended to the list the adapter shows.
 * The fields page and status are shared by the pull-up listener, requestServer and pageDecrease so
 * that a failed page request can be rolled back. Tapping an emoji opens a share dialog, and
 * tapping the heart posts a favorite or unfavorite request and broadcasts the new state locally.
 */
package com.telribex.expression.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.telribex.expression.adapter.TextureAdapter;
import com.telribex.expression.dialogfragment.ShareEmojiDialogFragment;
import com.telribex.expression.utils.CustomProgressDialog;
import com.telribex.expression.utils.DiscoveryGenerateParams;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ThemeDetailActivity extends FragmentActivity{
	private Context mContext;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollGridView sgv;
	/**
	 * Holds only the latest page load, which onStop cancels; the favorite request lives in a local
	 * variable and is never cancelled.
	 */
	private AsyncTask<String, Void, Object> task;
    private static final String TAG = "ThemeDetailActivity";
    private TextureAdapter da;
    /**
     * The adapter reads this list directly, so each load appends to this same list and then
     * notifies the adapter rather than replacing the list.
     */
    private List<Map<String,Object>> list;
    private CustomProgressDialog cpd;
    private Bundle bundle;
    private ImageView ivLove;
    private boolean favorite;//判断当前是否已被收藏
    private boolean cancelled;//离开页面时取消了请求，回来时再发一次

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_detail);
		mContext = this;
		// The extras must hold the theme's id and title strings; favorite reads as false when it
		// is absent. initViews dereferences bundle, so it has to run after this line.
		bundle = getIntent().getExtras();
		initViews();
		setListeners();
		cpd = new CustomProgressDialog();
		cpd.show(getSupportFragmentManager(), "progress");
		requestServer();
	}
	
	private void initViews() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scroll_view);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(bundle.getString("title"));
		favorite = bundle.getBoolean("favorite");
		ivLove = (ImageView) findViewById(R.id.iv_love);
		// icon_30 is shown for a favorite theme and icon_31 otherwise, and the same mapping is
		// used after each load and each toggle.
		ivLove.setImageResource(favorite ? R.drawable.icon_30 : R.drawable.icon_31);
		
		sgv = (ScrollGridView) findViewById(R.id.scroll_grid_view);
		list = new ArrayList<Map<String,Object>>();
		da = new TextureAdapter(mContext, list);
		sgv.setAdapter(da);
		sgv.setFocusable(false);
	}

	private void setListeners() {
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareEmojiDialogFragment sdf = new ShareEmojiDialogFragment();
				Bundle bundle = new Bundle();
				// position indexes the same list the adapter shows. Each item map needs non-null
				// url, favorite and id values: favorite becomes true only for the text true, in
				// any case, and id must parse as an int, so "42" gives 42.
				Map<String, Object> map = list.get(position);
				bundle.putString("url", map.get("url").toString());		
				bundle.putBoolean("favorite", Boolean.valueOf(map.get("favorite").toString()));
				bundle.putInt("id", Integer.valueOf(map.get("id").toString()));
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
				// The page number goes up before each pull-up load, and the next page is appended.
				page++;
				// Status 2 marks the load as a pull-up, so pageDecrease rolls page back if it
				// fails. Status returns to 0 only when a load comes back null, so it stays 2 after
				// a successful pull-up.
				status = 2;
				requestServer();
			}

		});
		ivLove.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				cpd.show(getSupportFragmentManager(), "progress");
				AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {

					protected Object doInBackground(String... params) {
						// The action follows the state shown before the tap: a favorite theme is
						// unfavorited, and any other theme is favorited.
						String f = "favoriteThemes";
						if(favorite){
							f = "cancelFavoriteThemes";
						}
						// The parameters are stored through static calls before create() builds
						// the request body from them.
						GenerateParams.setParams(new String[]{"themesId"}, new String[]{bundle.getString("id")});
						GenerateParams.setDefaultClient();
						String body = GenerateParams.create();
						return HttpUtils.postMethod(ExpressionApplication.url, new String[] { "f", "body" },
								new String[] { f, body });
					}

					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						
						if (cpd != null && cpd.getDialog() != null && cpd.isShowing()) {
							cpd.dismiss();
						}
						
						if (result == null) {
							Toast.makeText(ThemeDetailActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
						} else {
							JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
							if (!jsonObj1.getString("code").equals("0")) {
								Toast.makeText(ThemeDetailActivity.this, R.string.fail_request, Toast.LENGTH_SHORT).show();
								return;
							}

							JSONObject jsonObj = jsonObj1.getJSONObject("data");
							if(jsonObj == null){
								return ;
							}
							// Only a true result flips favorite. A non-zero code or missing data
							// leaves the icon and the field unchanged. The broadcast carries the
							// theme id and the new state under the action favorite_theme to
							// receivers in this app.
							if(jsonObj.getBoolean("result")){
								favorite = !favorite;
								if(favorite){
									ivLove.setImageResource(R.drawable.icon_30);
								}else{
									ivLove.setImageResource(R.drawable.icon_31);
								}
								
								Intent intent = new Intent();
								intent.setAction("favorite_theme");  
								intent.putExtra("theme_id", bundle.getString("id"));
								intent.putExtra("favorite", favorite);
								LocalBroadcastManager.getInstance(ThemeDetailActivity.this).sendBroadcast(intent);
							}
						}
					}
				};
				// From Honeycomb on, execute() would queue tasks on a single serial thread, so a
				// new cached pool lets this request run alongside a page load.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
				} else {
					task.execute();
				}
			}
		});
	}
	
	private int status = 0;
	private int page = 1;//页码
	@SuppressLint("NewApi")
	private void requestServer() {
		task = new AsyncTask<String, Void, Object>() {

			protected Object doInBackground(String... params) {
				// Asks for pages of 18 items: page 1 covers items 1 to 18, and page 3 covers items
				// 37 to 54.
				DiscoveryGenerateParams.setParams(new String[]{"themesId", "page", "pageSize"}, new Object[]{bundle.getString("id"), page, 18});
				DiscoveryGenerateParams.setDefaultClient();
				String body = DiscoveryGenerateParams.create();
				return HttpUtils.postMethod(ExpressionApplication.url, new String[] { "f", "body" },
						new String[] { "themesDetail", body });
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				
				if (cpd != null && cpd.getDialog() != null && cpd.isShowing()) {
					cpd.dismiss();
				}
				// Ends the pull-up spinner whether the load worked or not.
				if (mPullRefreshScrollView.isRefreshing()) {
					mPullRefreshScrollView.onRefreshComplete();
				}
				
				// A failed or empty pull-up gives its page back, so the next pull asks for it again.
				if (result == null) {
					pageDecrease();
					// Only a network failure resets status to 0; a non-zero code or a missing list
					// leaves it as it was.
					status = 0;
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
				} else {
					
					JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
					String code = jsonObj1.getString("code");
					if (!code.equals("0")) {
						pageDecrease();
						Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT).show();
						return;
					}
					
					JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONArray("emojiList");
					if(jsonArr == null){
						pageDecrease();
						return ;
					}
					
					List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
					// The array is parsed into plain maps and appended after the rows already
					// shown, so page 2 follows page 1 in the grid.
					listTemp.addAll(JSON.parseObject(jsonArr.toString(), new TypeReference<List<Map<String, Object>>>() {
					}));
					list.addAll(listTemp);
					
					if (da == null) {
						da = new TextureAdapter(mContext, list);
						sgv.setAdapter(da);
					}
					da.notifyDataSetChanged();
					
					
					JSONObject jsonObject = jsonObj1.getJSONObject("data").getJSONObject("themes");
					// The server's "favorite" value sets both the icon and the field, so a later tap
					// on the heart sends the request that matches what is shown.
					favorite = jsonObject.getBoolean("favorite");
					ivLove.setImageResource(favorite ? R.drawable.icon_30 : R.drawable.icon_31);
				}
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
		} else {
			task.execute();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A load still running is cancelled: its reply would come while the progress dialog is
		// hidden, and the dialog would stay up on return. onRestart sends the load again.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
			cancelled = true;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads only when onStop cancelled an unfinished load. The flag is cleared first so that
		// one restart sends one request. The reload uses the current page and appends to the list.
		if (cancelled) {
			cancelled = false;
			requestServer();
		}
	}

	/**
	 * Gives back one page only when the failed load came from a pull-up. For example, if a pull-up
	 * to page 3 fails, page returns to 2, while a failed first load (status 0) keeps page at 1.
	 */
	public void pageDecrease() {
		if (status == 2) {
			page--;
		}
	}

	/**
	 * Handles only the back button id, which goes through onBackPressed; any other view id is
	 * ignored.
	 */
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		}
	}
}
