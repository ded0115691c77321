/*
 * Lists themes fetched from the server in one request when the view is created, with no paging.
 * Each reply replaces `list` and builds a new adapter, and the click handler and favorite receiver
 * read the `list` field when they run, so they always see the latest reply. A local broadcast
 * receiver updates an item's "favorite" flag by string id. Tapping a row opens ThemeDetailActivity
 * with the theme's id, title and favorite flag.
 */
package com.telribex.expression.theme;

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
import com.telribex.expression.R;
import com.telribex.expression.adapter.ThemeAdapter;
import com.telribex.expression.dialogfragment.ShareAppDialogFragment;
import com.telribex.expression.more.MoreActivity;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.utils.SystemOutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Theme extends Fragment {

	private Context mContext;
	private View v;
	private ListView listView;
	private AsyncTask<String, Void, Object> task;
	private ThemeAdapter ca;
	/**
	 * Replaced wholesale by each successful reply, not appended to; each map holds at least "id",
	 * "title" and "favorite" as read by the handlers.
	 */
	private List<Map<String, Object>> list;
	private BroadcastReceiver broadcastReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_theme, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}

	private void initViews() {
		listView = (ListView) v.findViewById(R.id.list_view);
		list = new ArrayList<Map<String,Object>>();
		ca = new ThemeAdapter(mContext, list);
		listView.setAdapter(ca);
		
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Matches "theme_id" against each map's "id" as strings; if the extra is absent,
				// `equals(null)` is false, so nothing changes.
				if(intent.getAction().equals("favorite_theme")){
					String themeId = intent.getStringExtra("theme_id");
					if(list != null) {
						for (Map<String, Object> map : list) {
							if(map.get("id").toString().equals(themeId)) {
								// The adapter is told of the new flag so the row shows it.
								map.put("favorite", intent.getBooleanExtra("favorite", false));
								ca.notifyDataSetChanged();
								break;
							}
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("favorite_theme");
		// Paired with the unregister in `onDestroyView` on the same activity's
		// LocalBroadcastManager.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mContext, ThemeDetailActivity.class);
				Bundle bundle = new Bundle();
				// The position indexes the current `list`. "favorite" is parsed with
				// `Boolean.valueOf`, which yields true only for "true".
				bundle.putString("id", list.get(position).get("id").toString());
				bundle.putString("title", list.get(position).get("title").toString());
				bundle.putBoolean("favorite", Boolean.valueOf(list.get(position).get("favorite").toString()));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		v.findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {

			@Override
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
				// Null names and values are passed, so no page or size is sent and no paging state
				// is kept in this fragment.
				GenerateParams.setParams(null, null);
				GenerateParams.setDefaultClient();
				String body = GenerateParams.create();
				return HttpUtils.postMethod(ExpressionApplication.url, new String[]{"f", "body"}, new String[]{"themes", body});
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// On a null reply only a toast is shown, and the previous list stays on screen.
				if(result == null) {
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
				} else {
					SystemOutUtils.println("result = " + result);
					JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
					// The code is compared as the string "0"; any other value is reported as a
					// failed request.
					if(!jsonObj1.getString("code").equals("0")){
						Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT).show();
					}else{
						JSONArray jsonArr = jsonObj1.getJSONObject("data").getJSONArray("themesList");
						// The whole list is replaced rather than appended, so the favorite
						// receiver and click handler then work on the new list object; a reply
						// without "themesList" shows no themes.
						list = JSON.parseObject(jsonArr == null ? "[]" : jsonArr.toString(), new TypeReference<List<Map<String, Object>>>() {});
						// A fresh adapter is bound to the new list object, since the old adapter
						// still holds the replaced list.
						ca = new ThemeAdapter(mContext, list);
						listView.setAdapter(ca);
						ca.notifyDataSetChanged();
					}
				}
			}
			
		};
		// Same executor choice as elsewhere: on Honeycomb and later, a new cached pool per
		// request; otherwise the default `execute`.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(Executors.newCachedThreadPool());
		else
			task.execute();
	}
}
