/*
 * Lists the downloaded expression packages stored as DownloadDB rows in the local "download"
 * database in a grid, highest id first. onCreate opens the database, onCreateView inflates the
 * layout and wires item clicks, and onResume queries again and builds a new adapter, so rows
 * removed on another screen are gone on return. A click opens DownloadedDetails with the row's
 * fields; a delete reported by the adapter reloads the list and asks MainActivity to refresh the
 * liked list.
 */
package com.telribex.expression.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.telribex.expression.R;
import com.telribex.expression.adapter.DownloadSgvAdapter;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.interfaces.IDeleteItem;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.views.ScrollGridView;

import java.util.List;

/**
 * 显示已下载的表情包
 */
public class Downloaded extends Fragment{

    /**
     * Set in onAttach, which runs before onCreate uses it to open the database.
     */
    private Context mContext;
    private ScrollGridView sgv;
    private View v;//本类对应的布局文件
    private TextView emptyView;//当没有数据时显示的textview
    private DbUtils db;
    /**
     * Filled by onResume and read by the adapter and the click listener, which index it by grid
     * position.
     */
    private List<Object> list;//表情包的相关数据
    private DownloadSgvAdapter dsa;
    private MainActivity ma;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取数据库实例
        db = DbUtils.create(mContext, "download");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.downloaded, container, false);
        initViews();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Without a database there is nothing to query, so the grid is left unchanged.
            if (db == null){
                return;
            }
            /*查询所有数据，并倒序排列*/
            list = db.findAll(Selector.from(DownloadDB.class).orderBy("id", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // For a null or empty result the grid drops its adapter and shows the empty view.
        if (list == null || list.size() == 0)
        {
            sgv.setAdapter(null);
            emptyView = (TextView) v.findViewById(R.id.empty);
            sgv.setEmptyView(emptyView);
        }else {
            // A new adapter is built on every resume around the freshly queried list.
            dsa = new DownloadSgvAdapter(mContext, list);
            dsa.setDeleteListener(new IDeleteItem() {
                @Override
                public void delete(int id) {
                    try {
                        /*删除数据后再重新查询一次数据*/
                        list.clear();
                        // The list is refilled in place, so the same object handed to the adapter
                        // and read by the click listener holds the new rows before
                        // notifyDataSetChanged.
                        list.addAll(db.findAll(Selector.from(DownloadDB.class).orderBy("id", true)));
                        dsa.notifyDataSetChanged();

                        //当已下载列表为空时显示提示文字
                        if (list == null || list.size() == 0){
                            emptyView = (TextView) v.findViewById(R.id.empty);
                            sgv.setEmptyView(emptyView);
                        }

                        //当本地删除下载列表时，调用此方法去刷新已喜欢列表中的数据
                        if (ma == null){
                            // getActivity is cast to MainActivity, so this fragment has to be
                            // hosted there; the result is cached in ma.
                            ma = (MainActivity)getActivity();
                        }
                        // The deleted record's id is passed as the single vararg.
                        ma.refreshILike("delete", id);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });
            sgv.setAdapter(dsa);
        }
    }

    private void initViews() {
        sgv = (ScrollGridView) v.findViewById(R.id.sgv_download);
        sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes list directly, so the grid must show list in the same order.
                DownloadDB data = (DownloadDB) list.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("id", data.getId());//主键id
                bundle.putString("imgID", data.getImgID());//服务器上的表情包的id
                bundle.putString("name", data.getName());//表情包名称
                bundle.putString("url", "file:///" + data.getImgurl());//表情包的预览图地址
                bundle.putString("path", data.getPath());//表情包的文件夹地址
                Intent intent = new Intent();
                intent.setClass(mContext, DownloadedDetails.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
