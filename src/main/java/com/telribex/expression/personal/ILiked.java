/*
 * Shows the user's liked expression packages in a grid and marks the ones already downloaded. Each
 * time its view is created, a background task posts a "myLike" request and parses the reply's
 * "packages" array into a list of maps. Before the adapter is built, rows whose id matches a row
 * of the local download table are flagged. The hosting screen calls refreshILike, which shares
 * that list and adapter, to reload, to clear one row's downloaded mark, or to mark rows again from
 * the database. A tap on a row opens its details screen.
 */
package com.telribex.expression.personal;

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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.telribex.expression.R;
import com.telribex.expression.adapter.ILikeAdapter;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.discovery.ExpressionDetails;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.HttpUtils;
import com.telribex.expression.utils.LogUtils;
import com.telribex.expression.views.ScrollGridView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ILiked extends Fragment {
    
    protected static final String TAG = "ILiked";
    private View v;
    private ScrollGridView sgv;
    private TextView emptyView;
    private Context mContext;
    /**
     * Rows as parsed from the server; calcDownloadedItem and refreshILike add a "downloaded"
     * Boolean to these maps, and the adapter is given this same list.
     */
    private List<Map<String, Object>> list;
    private AsyncTask<String, Void, Object> task;
    private ILikeAdapter ila;
    private DbUtils db;
    private List<Object> listDownload;
    /**
     * Set when calcDownloadedItem marks at least one row and cleared right after the adapter is
     * notified, so each call starts from false.
     */
    private boolean flag = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.i_like, container, false);
        mContext = getActivity();
        initViews();
        setListeners();
        requestServer();
        return v;
    }

    private void initViews() {
        sgv = (ScrollGridView) v.findViewById(R.id.sgv_i_like);
        sgv.setFocusable(false);
    }

    private void setListeners() {
        // The click position indexes list directly, so the grid must be showing the current list;
        // name, id and url are passed on together with the flag "MainActivity".
        sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Intent intent = new Intent();
                intent.setClass(mContext, ExpressionDetails.class);
                Bundle bundle = new Bundle();
                bundle.putString("flag", "MainActivity");
                bundle.putString("name", list.get(position).get("name").toString());
                bundle.putString("id", list.get(position).get("id").toString());
                bundle.putString("url", list.get(position).get("url").toString());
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
                // With null names and values, the body carries only what setDefaultClient adds.
                GenerateParams.setParams(null, null);
                GenerateParams.setDefaultClient();
                String body = GenerateParams.create();
                
                return HttpUtils.postMethod(ExpressionApplication.url, 
                        new String[] { "f", "body" }, new String[] { "myLike", body });
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (result == null) {
                    Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    LogUtils.v(TAG, "i like result = " + result.toString());
                    JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
                    Integer code = jsonObj1.getInteger("code");
                    if (code != 0) {
                        Toast.makeText(mContext, R.string.fail_request, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        JSONObject jsonObj2 = jsonObj1.getJSONObject("data");
                        JSONArray jsonArr = jsonObj2.getJSONArray("packages");
                        // With no packages the grid drops the rows of an earlier load and shows
                        // the empty view.
                        if (jsonArr == null || jsonArr.size() == 0) {
                            sgv.setAdapter(null);
                            emptyView = (TextView) v.findViewById(R.id.empty);
                            sgv.setEmptyView(emptyView);
                        } else {
                            list = JSON.parseObject(jsonArr.toString(),
                                    new TypeReference<List<Map<String, Object>>>() {
                                    });
                            // Marking rows before the adapter is made means the first draw already
                            // shows which packages are downloaded.
                            calcDownloadedItem();
                            ila = new ILikeAdapter(mContext, list);
                            sgv.setAdapter(ila);
                        }
                    }
                }
            }
        };
        // From Honeycomb on, a fresh cached pool runs the task in parallel rather than on the
        // shared serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            task.execute();
        }
    }
    
    /**
     * Flag "collection" reloads from the server, but only once the view exists. "delete" clears
     * the mark on the first row whose id equals id[0]. Any other flag re-reads the download table,
     * which can only set marks, never clear them. Both list paths return at once when nothing has
     * loaded yet.
     */
    public void refreshILike(String flag, int...id) {
        LogUtils.v(TAG, "calcDownloadedItem -1");
        if (flag.equals("collection")) {
            if (v != null) {
                requestServer();
            }
        } else if (flag.equals("delete")) {
            if (list == null || list.size() == 0) return;
            for (int j = 0; j < list.size(); j++) {
                // The row id is parsed with Integer.valueOf and compared as an int, so an id[0] of
                // 12 matches the stored string "12".
                if (id[0] == Integer.valueOf(list.get(j).get("id").toString())) {
                    list.get(j).put("downloaded", false);
                    ila.notifyDataSetChanged();
                    break;
                }
            }
        } else {
            if (list == null || list.size() == 0) return;
            calcDownloadedItem();
        }
    }
    
    /**
     * Opens the "download" database once and keeps it, loads every DownloadDB row, and compares
     * each imgID string with each list row's id. For example, downloads with imgID "12" and "30"
     * checked against rows with ids 12 and 7 mark only row 12 and notify the adapter once.
     */
    private void calcDownloadedItem() {
        if (db == null) {
            db = DbUtils.create(mContext, "download");
        }
        try {
            listDownload = db.findAll(Selector.from(DownloadDB.class));
        } catch (DbException e) {
            // On a failed query, listDownload keeps what an earlier call loaded, or stays null on
            // the first call, in which case nothing is marked.
            e.printStackTrace();
        }
        if (listDownload != null) {
            for (int i = 0; i < listDownload.size(); i++) {
                for (int j = 0; j < list.size(); j++) {
                    DownloadDB dbtemp = (DownloadDB) listDownload.get(i);
                    if (dbtemp.getImgID().equals(list.get(j).get("id").toString())) {
                        flag = true;
                        list.get(j).put("downloaded", true);
                    }
                }
            }
            if (flag) {
                flag = false;
                if (ila != null) ila.notifyDataSetChanged();
            }
        }
    }
}
