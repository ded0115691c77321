/*
 * Shows a grid of emoji items loaded page by page from the server, eighteen to a page. On view
 * creation the fragment builds its views, wires listeners, registers a local receiver for favorite
 * changes and requests page 1. Pulling up raises `page`, sets `status` to 2 and requests again.
 * The reply is appended to `list`, which the adapter, the click handler and the receiver all share
 * as maps keyed "id", "url" and "favorite". Failed or empty load-more replies call `pageDecrease`
 * to undo the page step.
 */
package com.telribex.expression.texture;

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
import com.telribex.expression.dialogfragment.ShareAppDialogFragment;
import com.telribex.expression.dialogfragment.ShareEmojiDialogFragment;
import com.telribex.expression.more.MoreActivity;
import com.telribex.expression.utils.DiscoveryGenerateParams;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Texture extends Fragment {

	private static final String TAG = "Texture";
	private Context mContext;
	private View v;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private TextView tvTip;
	private ScrollGridView sgv;
	private TextureAdapter da;
	/**
	 * Shared backing list: the adapter draws it, the click handler and receiver look up items in
	 * it, and `onPostExecute` appends each page to it.
	 */
	private List<Map<String, Object>> list;
	private BroadcastReceiver broadcastReceiver;
	private AsyncTask<String, Void, Object> task;
	/**
	 * Starts at 0. Only the value 2 lets `pageDecrease` roll the page back and lets an empty reply
	 * show the "already loaded all" toast; a null result resets it to 0.
	 */
	private int status = 0; // 2-上拉加载更多
	/**
	 * 1-based page sent to the server; pulling up from page 2 asks for 3, and a failed or empty
	 * reply brings it back to 2.
	 */
	private int page = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Order matters: `initViews` creates the views and list that `setListeners` and
		// `requestServer` then use.
		v = inflater.inflate(R.layout.fragment_texture, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}

	private void initViews() {
		mPullRefreshScrollView = (PullToRefreshScrollView) v
                .findViewById(R.id.pull_to_refresh_scroll_view);
		tvTip = (TextView) v.findViewById(R.id.tv_tip);
		sgv = (ScrollGridView) v.findViewById(R.id.scroll_grid_view);
		list = new ArrayList<Map<String, Object>>();
		da = new TextureAdapter(mContext, list);
		sgv.setAdapter(da);
		sgv.setFocusable(false);
		
		// Finds the item whose "id", parsed as an Integer, equals the broadcast's "emoji_id"; -1
		// is used when that extra is absent.
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("favorite_emoji")){
					int id = intent.getIntExtra("emoji_id", -1);
					for (Map<String, Object> map : list) {
						// The Integer is unboxed against the int, so ids compare by number, not by
						// reference.
						if(Integer.valueOf(map.get("id").toString()) == id) {
							// The grid sits expanded in a scroll view and is not drawn again by
							// itself, so the adapter is told to show the new flag.
							map.put("favorite", intent.getBooleanExtra("favorite", false));
							da.notifyDataSetChanged();
							break;
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("favorite_emoji");
		// Registered on the activity's LocalBroadcastManager; `onDestroyView` unregisters the same
		// receiver, so each created view pairs one register with one unregister.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	private void setListeners() {
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareEmojiDialogFragment sdf = new ShareEmojiDialogFragment();
				Bundle bundle = new Bundle();
				// The position indexes `list` directly. "favorite" goes through `Boolean.valueOf`
				// on its string, which yields true only for "true" in any letter case.
				Map<String, Object> map = list.get(position);
				bundle.putString("url", map.get("url").toString());
				bundle.putBoolean("favorite", Boolean.valueOf(map.get("favorite").toString()));
				bundle.putInt("id", Integer.valueOf(map.get("id").toString()));
				sdf.setArguments(bundle);
				sdf.show(getActivity().getSupportFragmentManager(), "share");
			}
		});
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			// Pulling down does nothing; replies set the mode to pull from the end or disable
			// pulling.
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
			}

			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The page is raised before the request, so a failed reply must lower it again
				// through `pageDecrease`.
				page++;
				status = 2;
				requestServer();
			}
		});
		v.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MoreActivity.class));
			}
		});
		v.findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ShareAppDialogFragment dialogFragment = new ShareAppDialogFragment();
				dialogFragment.show(getActivity().getSupportFragmentManager(), "share_app");
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void requestServer() {
		task = new AsyncTask<String, Void, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				// `page` is read on the background thread when the task runs. The size 18 matches
				// the last-page check in `onPostExecute`.
				DiscoveryGenerateParams.setParams(new String[]{"page", "pageSize"}, new Object[]{page, 18});
				DiscoveryGenerateParams.setDefaultClient();
				String body = DiscoveryGenerateParams.create();
				return HttpUtils.postMethod(ExpressionApplication.url, new String[]{"f", "body"}, new String[]{"newIndex", body});
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// The pull-up indicator is stopped on every result, a failure too, so the grid can be
				// pulled again.
				if (mPullRefreshScrollView.isRefreshing()) {
					mPullRefreshScrollView.onRefreshComplete();
				}
				// A null reply is treated as a network failure: the page step is undone first,
				// then `status` is reset.
				if (result == null) {
					pageDecrease();
					status = 0;
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
					// The code is compared as the string "0"; any other code counts as failure and
					// undoes a load-more page step.
					if(!jsonObj1.getString("code").equals("0")){
						pageDecrease();
						Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT).show();
					}else{
						JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONArray("indexList");
						// A reply without "indexList" hides the tip; on a load-more request it
						// also undoes the page step and reports that all items are loaded.
						if(jsonArr == null) {
							tvTip.setVisibility(View.GONE);
							if(status == 2) {
								pageDecrease();
								Toast.makeText(mContext, R.string.already_load_all, Toast.LENGTH_SHORT).show();
							}
						} else {
							List<Map<String, Object>> listTemp = new ArrayList<Map<String,Object>>();
							// The TypeReference keeps the generic element type, so each element
							// parses to a Map.
							listTemp.addAll(JSON.parseObject(jsonArr.toString(), new TypeReference<List<Map<String, Object>>>() {}));
							if (listTemp != null && listTemp.size() > 0) {
								// A page shorter than 18 is taken as the last one, so pulling is
								// turned off; a full page switches pulling up back on, and an exactly
								// full last page costs one extra, empty request.
								if (listTemp.size() < 18) {
									tvTip.setVisibility(View.GONE);
									mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
								} else {
									mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									tvTip.setVisibility(View.VISIBLE);
								}
							} else {
								// An empty array also undoes a load-more page step.
								pageDecrease();
							}
							// Appending keeps earlier pages, so the grid grows in page order.
							list.addAll(listTemp);
							// `da` is already set in `initViews`, so this builds an adapter only
							// if it is missing.
							if (da == null) {
								da = new TextureAdapter(mContext, list);
								sgv.setAdapter(da);
							}
							da.notifyDataSetChanged();
						}
					}
				}
			}
		};
		// On Honeycomb and later, each request gets its own cached thread pool instead of
		// AsyncTask's shared serial executor; older versions use plain `execute`.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}

	/**
	 * 页码减一
	 */
	public void pageDecrease() {
		if(status == 2) {
			page--;
		}
	}
}
