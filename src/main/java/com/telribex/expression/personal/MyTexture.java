/*
 * Shows the user's favourite emoji in a grid inside a pull-to-refresh scroll view, loading them
 * from the server 18 at a time and opening a share dialog on tap. onCreateView builds the views,
 * registers a local receiver for favorite_emoji, wires the listeners and requests page 1;
 * onDestroyView unregisters that receiver. The fields page and status are shared by the pull-up
 * listener, the receiver and the result handler of requestServer. Status 0 replaces the list and
 * status 2 appends to it, while page sets which page the next request asks for. pageDecrease
 * undoes a pull-up's page step when that request brings nothing.
 */
package com.telribex.expression.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.telribex.expression.utils.DiscoveryGenerateParams;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class MyTexture extends Fragment {
	
	private View v;
		
	private Context mContext;
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollGridView sgv;
	private TextView tvTip;
	
	private AsyncTask<String, Void, Object> task;
	
	private TextureAdapter da;
	
	/**
	 * Backing list shared with the adapter. It is cleared and refilled in place rather than
	 * replaced, so da keeps showing it.
	 */
	private List<Map<String, Object>> list;
	
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * 0 means the next result replaces the list and 2 means it is appended. The receiver and the
	 * pull-up listener set it, and the result handler reads it.
	 */
	private int status = 0;

	/**
	 * The 1-based page number the next request sends. Pull-up raises it and pageDecrease lowers it
	 * again.
	 */
	private int page = 1;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_my_texture, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registration made in initViews, so each created view has one receiver
		// registered.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	private void initViews() {
		mPullRefreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.pull_to_refresh_scroll_view);
		tvTip = (TextView) v.findViewById(R.id.tv_tip);
		sgv = (ScrollGridView) v.findViewById(R.id.scroll_grid_view);
		list = new ArrayList<Map<String,Object>>();
		
		// The adapter wraps the same list object that results are later added to, so
		// notifyDataSetChanged is enough to show them.
		da = new TextureAdapter(mContext, list);
		sgv.setAdapter(da);

		sgv.setFocusable(false);

		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("favorite_emoji")) {
					// the list is loaded again from its first page
					page = 1;
					status = 0;
					requestServer();
				}
				
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("favorite_emoji");
		// Registered with the activity's local broadcast manager; a favorite_emoji broadcast
		// reloads the list from page 1.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
	}

	private void setListeners() {
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareEmojiDialogFragment sdf = new ShareEmojiDialogFragment();
				Bundle bundle = new Bundle();
				// Positions map straight to the list because the grid has no header row. Each item
				// must carry url, favorite and id, or toString throws on the missing value.
				Map<String, Object> map = list.get(position);
				bundle.putString("url", map.get("url").toString());
				// favorite is read from its string form, so only the text true, in any letter
				// case, gives true.
				bundle.putBoolean("favorite", Boolean.valueOf(map.get("favorite").toString()));
				bundle.putInt("id", Integer.valueOf(map.get("id").toString()));
				sdf.setArguments(bundle);
				sdf.show(getActivity().getSupportFragmentManager(), "share");
			}
		});
		

		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Asks for the next page and marks its result to be appended; pull-down does
				// nothing here.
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
				// page is read on the background thread when the task runs, with 18 items per
				// page. create is called after the parameters and client are set and returns the
				// request body.
				DiscoveryGenerateParams.setParams(new String[] {"page", "pageSize"}, new Object[] {page, 18});
				DiscoveryGenerateParams.setDefaultClient();
				String body = DiscoveryGenerateParams.create();
				// Posts with f set to myFavoriteEmoji; a null return is treated below as a network
				// failure.
				return HttpUtils.postMethod(ExpressionApplication.url, new String[] {"f", "body"}, new String[] {"myFavoriteEmoji", body});
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// The pull indicator is stopped first, so it ends whatever the outcome.
				if(mPullRefreshScrollView.isRefreshing()) {
					mPullRefreshScrollView.onRefreshComplete();
				}
				if(result == null) {
					// A failed pull-up gives its page back, and status falls back to 0 so the next
					// result replaces the list. For example, a failed request for page 3 puts page
					// back to 2.
					pageDecrease();
					status = 0;
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
				} else {
					JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
					// A non-zero code only shows a toast; page and status stay as they were.
					if(!jsonObj1.getString("code").equals("0")) {
						Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT).show();
					} else {
						JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONArray("emojiList");
						
						// A missing emojiList on a pull-up means there are no more pages: the page
						// step is undone and a toast says everything is loaded. On a fresh load
						// the list is left unchanged.
						if(jsonArr == null) {
							tvTip.setVisibility(View.GONE);
							if(status == 2) {
								pageDecrease();
								Toast.makeText(mContext, R.string.already_load_all, Toast.LENGTH_SHORT).show();
							}
						} else {
							List<Map<String, Object>> listTemp = new ArrayList<Map<String,Object>>();
							listTemp.addAll(JSON.parseObject(jsonArr.toString(), 
									new TypeReference<List<Map<String, Object>>>() {}));
							// An empty array changes neither the pull mode nor the tip. A full
							// page of 18 keeps pull-from-end on and shows the tip; a short page,
							// such as 12, turns pulling off and hides the tip.
							if(listTemp != null && listTemp.size() > 0) {
								// a short page means there is nothing more to load
								if(listTemp.size() < 18) {
									tvTip.setVisibility(View.GONE);
									mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
								} else {
									mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									tvTip.setVisibility(View.VISIBLE);
								}
							}
							
							// status stays 2 after a successful pull-up, so later results keep
							// appending until the receiver or a null result resets it to 0.
							if(status == 0) {
								list.clear();
							}
							
							list.addAll(listTemp);
							// Builds an adapter only if none exists. Since initViews already sets
							// da, normally only notifyDataSetChanged runs.
							if(da == null) {
								da = new TextureAdapter(mContext, list);
								sgv.setAdapter(da);
							}
							
							da.notifyDataSetChanged();
						}
					}
						
				}
			}

		};
		// From Honeycomb on, the task runs on a new cached pool, so it starts at once instead of
		// queuing on the default serial executor. Older versions use execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			task.executeOnExecutor(Executors.newCachedThreadPool());
		else
			task.execute();
	}
	
	public void pageDecrease() {
		// Only a pull-up moved page forward, so only then is it moved back. For example, page 4
		// with status 2 becomes 3, while status 0 leaves page alone.
		if(status == 2) {
			page--;
		}
	}

}
