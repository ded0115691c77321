/*
 * Fetches the category list from the server once, when the fragment's view is created, and shows
 * it in a grid. Tapping a cell opens CategoryDetails with that category's id and name. The request
 * runs in an AsyncTask whose background step builds a body through the static GenerateParams state
 * and posts it. Its result step parses the JSON on the main thread. On success the list and the
 * adapter are both replaced, not appended to.
 */
package com.telribex.expression.category;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.telribex.expression.R;
import com.telribex.expression.adapter.CategoryAdapter;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.utils.SystemOutUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Category extends Fragment {
	private View v;
	private Context mContext;
	private ScrollGridView sgv;
	private CategoryAdapter ca;
	private List<Map<String, Object>> list;
	private AsyncTask<String, Void, Object> task;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.category, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}

	private void initViews() {
		sgv = (ScrollGridView) v.findViewById(R.id.sgv_category);
		// Starts empty so the grid has an adapter before the response arrives.
		list = new ArrayList<>();
		ca = new CategoryAdapter(mContext, list);
		sgv.setAdapter(ca);
	}

	private void setListeners() {
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the list field at click time, so it sees the list assigned when the
				// response was parsed.
				Intent intent = new Intent();
				intent.setClass(mContext, CategoryDetails.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", list.get(position).get("id").toString());
				bundle.putString("name", list.get(position).get("name")
						.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@SuppressLint("NewApi")
	private void requestServer() {
		task = new AsyncTask<String, Void, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				// GenerateParams is static: the params and client must be set before create()
				// builds the body from them.
				GenerateParams.setParams(null, null);
				GenerateParams.setDefaultClient();
				String body = GenerateParams.create();
				// A null result is reported as a network exception in onPostExecute.
				return HttpUtils.postMethod(ExpressionApplication.url,
						new String[] { "f", "body" }, new String[] {
								"categoryList", body });
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (result == null) {
					Toast.makeText(mContext, R.string.network_exception,
							Toast.LENGTH_SHORT).show();
				} else {
					SystemOutUtils.println("result = " + result);
					JSONObject jsonObj1 = JSONObject.parseObject(result
							.toString());
					// Any code other than 0 counts as a failed request. The list is read from
					// data.categoryList only when code is 0.
					if (jsonObj1.getInteger("code") != 0) {
						Toast.makeText(mContext, R.string.fail_request,
								Toast.LENGTH_SHORT).show();
					} else {
						JSONArray jsonArr = jsonObj1.getJSONObject("data")
								.getJSONArray("categoryList");
						list = JSON
								.parseObject(
										jsonArr.toString(),
										new TypeReference<List<Map<String, Object>>>() {
										});
						// A new adapter is needed because list now points to a new object that the
						// old adapter does not hold.
						ca = new CategoryAdapter(mContext, list);
						sgv.setAdapter(ca);
						ca.notifyDataSetChanged();
					}
				}
			}
		};
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. A new
		// cached pool lets this request start without waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool(),
					new String[] {});
		} else {
			task.execute(new String[] {});
		}
	}
}
