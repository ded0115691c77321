/*
 * Shows a search box and a grid of hot words fetched from the server, and opens SearchResult with
 * the chosen keyword. The search icon, the keyboard's editor action and a tap on a hot word each
 * start SearchResult with a trimmed, non-empty "keyword" extra. On view creation, a background
 * task posts a "hotword" request for ten words. Its result replaces the list and adapter, and
 * getData spreads the words over rows of four grid cells, padding them with blank transparent
 * cells.
 */
package com.telribex.expression.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.telribex.expression.R;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.utils.LogUtils;
import com.telribex.expression.utils.SystemOutUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Search extends Fragment {
	
	private static final String TAG = "Search";
	private View v;
	private EditText etContent;
	private ImageView ivSearch;
	private ScrollGridView sgv;
	private Context mContext;
	/**
	 * Hot word backgrounds are chosen by word index modulo six, so the seventh word reuses the
	 * first background.
	 */
	private int[] drawables = new int[] { R.drawable.hotwords_bg1, R.drawable.hotwords_bg2, R.drawable.hotwords_bg3,
			R.drawable.hotwords_bg4, R.drawable.hotwords_bg5, R.drawable.hotwords_bg6 };
	private SimpleAdapter sa;
	private List<Map<String, Object>> list;
	private AsyncTask<String, Void, Object> task;
	private String[] hotwords;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.search, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}

	private void initViews() {
		etContent = (EditText) v.findViewById(R.id.et_search_edittext);
		ivSearch = (ImageView) v.findViewById(R.id.iv_search);
		sgv = (ScrollGridView) v.findViewById(R.id.sgv_search_hotword);
		
		// An empty adapter is attached at once so the grid has one before the reply arrives;
		// onPostExecute later replaces both the list and the adapter.
		list = new ArrayList<Map<String, Object>>();
		sa = new SimpleAdapter(mContext, list,
				R.layout.search_label_item, new String[] { "img", "text" },
				new int[] { R.id.iv_search_label, R.id.tv_search_label });
		sgv.setAdapter(sa);
	}
	
	private void setListeners() {
		ivSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String temp = etContent.getText().toString().trim();
				if (TextUtils.isEmpty(temp)) {
					Toast.makeText(mContext, R.string.content_no_empty, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("keyword", temp);
					intent.setClass(mContext, SearchResult.class);
					startActivity(intent);
				}
			}
		});
		
		sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String temp = ((TextView) view.findViewById(R.id.tv_search_label)).getText().toString().trim();
				// Padding cells carry an empty label, so taps on them are ignored.
				if (!TextUtils.isEmpty(temp)) {
					Intent intent = new Intent();
					intent.putExtra("keyword", temp);
					intent.setClass(mContext, SearchResult.class);
					startActivity(intent);
				}
			}
		});
		
		etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				LogUtils.v(TAG, "onEditorAction actionId = " + actionId);
				// A hardware enter key comes here on its press and again on its release; only the
				// press searches.
				if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
					return false;
				}
				String temp = etContent.getText().toString().trim();
				if (TextUtils.isEmpty(temp)) {
					Toast.makeText(mContext, R.string.content_no_empty, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("keyword", temp);
					intent.setClass(mContext, SearchResult.class);
					startActivity(intent);
				}
				
				// Returning false leaves the event to the editor's default handling after the
				// search starts.
				return false;
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void requestServer() {
		task = new AsyncTask<String, Void, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				// Asks for ten hot words; the names and values are set before create() reads them.
				GenerateParams.setParams(new String[] { "count" },
						new Object[] { 10 });
				GenerateParams.setDefaultClient();
				
				String body = GenerateParams.create();
				LogUtils.v(TAG, "body = " + body);
				return HttpUtils
						.postMethod(ExpressionApplication.url,
								new String[] { "f", "body" },
								new String[] { "hotword", body });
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
					Integer code = jsonObj1.getInteger("code");
					if (code != 0) {
						Toast.makeText(mContext, R.string.fail_request,
								Toast.LENGTH_SHORT).show();
					} else {
						JSONObject jsonObj2 = jsonObj1.getJSONObject("data");
						JSONArray jsonArr = jsonObj2 == null ? null : jsonObj2.getJSONArray("hotwords");
						SystemOutUtils.println("jsonArr = " + jsonArr);
						// A reply without "data" or "hotwords" shows no hotwords.
						hotwords = JSON.parseObject(jsonArr == null ? "[]" : jsonArr.toString(), new TypeReference<String[]>() {});
						
						// getData returns a new list, so a new SimpleAdapter is built for it
						// rather than notifying the old one.
						list = getData();
						sa = new SimpleAdapter(mContext, list,
								R.layout.search_label_item, new String[] { "img", "text" },
								new int[] { R.id.iv_search_label, R.id.tv_search_label });
						sgv.setAdapter(sa);
						sa.notifyDataSetChanged();
					}
				}
			}

		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}
	
	// Lays the hotwords out in rows of four cells, one or two words per row;
	// p is the previous row's main position, n the last second position of a two-word row.
	private List<Map<String, Object>> getData() {
		// Each hot word lands in one cell; every other cell gets the transparent drawable and an
		// empty text.
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		int p = -1, n = -1, j = 0;
		
		for (int i = 0; i < hotwords.length; i++) {
			// Each row takes one word or two with equal chance, so no row holds more than two
			// words.
			if (Math.random() < 0.5) {
				int position = (int)(Math.random() * 4) + j;
				// If the chosen column repeats a word column of the row above, the word moves one
				// column right, or left when it is in the last column; the check is not repeated
				// after the move.
				if (position - 4 == p || position - 4 == n) {
					if (position + 1 == j + 4) {
						position--;
					} else {
						position++;
					}
				}
				
				for (int k = j; k < j + 4; k++) {
					if (k == position) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", drawables[i % drawables.length]);
						map.put("text", hotwords[i]);
						list.add(map);
					} else {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.transparent);
						map.put("text", "");
						list.add(map);
					}
				}
				
				p = position;
				j += 4;
			} else {
				int position = (int)(Math.random() * 4) + j;
				// Two-word rows also move when a column two places to either side lines up with
				// the previous row's main word.
				if (position - 4 == p || position - 4 == n || position + 2 - 4 == p || position - 2 - 4 == p) {
					if (position + 1 == j + 4) {
						position--;
					} else {
						position++;
					}
				}
				
				int sub;
				// This pairs column 0 with 2 and column 1 with 3; for example, j = 4 and position
				// 6 gives 6 + 2 > 7, so sub is 4.
				if (position + 2 > j + 3) {
					sub = position - 2;
				} else {
					sub = position + 2;
				}
				
				// The lower of the two columns gets word i and the higher gets word i + 1, because
				// i is bumped after each placement.
				for (int k = j; k < j + 4; k++) {
					if (k == position || k == sub) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", drawables[i % drawables.length]);
						map.put("text", hotwords[i]);
						list.add(map);
						// When the words run out after the first word of the pair, the loop stops
						// and the row's remaining cells are not added.
						if (++i >= hotwords.length) {
							break;
						}
					} else {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.transparent);
						map.put("text", "");
						list.add(map);
					}
				}
				// Undoes the last bump so the outer i++ lands on the first unused word. Trace: row
				// one at j = 0 puts word 0 in column 1, so p = 1. Row two draws position 5, which
				// sits under p, so it moves to 6. Then sub becomes 4 and words 1 and 2 go to cells
				// 4 and 6. i ends at 3, drops back to 2, and the next row starts at word 3.
				--i;
				
				n = sub;
				p = position;
				j += 4;
			}
		}
		
		return list;
	}
	
}
