/*
 * Shows one downloaded package: name and cover come from the launching intent's extras, the grid
 * lists every file in the package folder, and download and like counts come from a packageDetail
 * server request. Requests run through AsyncTaskUtils and come back in TaskCompleted with the flag
 * they were started with: 0 for details, handled by getInfo, and 1 for like or dislike, handled by
 * getLike. getInfo sets edd and isLike, which the like button and getLike then read and update.
 * Deleting removes the database row and the folder's files and closes the screen; tapping an image
 * opens a share dialog for its local URL.
 */
package com.telribex.expression.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;
import com.telribex.expression.adapter.DownloadedDetailsAdapter;
import com.telribex.expression.data.DownloadDB;
import com.telribex.expression.data.ExpressionDetailsData;
import com.telribex.expression.dialogfragment.ShareDialogFragment;
import com.telribex.expression.main.MainActivity;
import com.telribex.expression.utils.AsyncTaskUtils;
import com.telribex.expression.utils.CustomProgressDialog;
import com.telribex.expression.utils.ExpressionApplication;
import com.telribex.expression.utils.GenerateParams;
import com.telribex.expression.utils.ImageLoaderUtils;
import com.telribex.expression.utils.LogUtils;
import com.telribex.expression.views.ScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已下载表情包详情
 */
public class DownloadedDetails extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted {

    private final static String TAG = "DownloadedDetails";
    /**
     * Taken lazily from MainActivity.getInstance when a like toggle succeeds.
     */
    private MainActivity ma;
    private TextView tvTitle;//标头名称显示
    private TextView tvPackageName;//表情包名
    private TextView tvPageNumbers;////页数
    private TextView tvDownloadTimes;//下载次数
    private TextView tvLikeNumbers;//喜欢个数
    private TextView tvILike;//我喜欢

    private ImageView ivPackageImg;//表情包预览图
    private ScrollGridView sgv;//表情
    /**
     * Extras from Downloaded: id, imgID, name, url and path; every method below reads from it.
     */
    private Bundle bundle;//传进来的参数
    private DownloadedDetailsAdapter dda;
    /**
     * Absolute paths of the folder's files, filled once in initViews; grid positions index into
     * it.
     */
    private List<String> listPath = new ArrayList<>();

    /**
     * Null until getInfo parses a successful reply; the like button asks for details again while
     * it is null.
     */
    private ExpressionDetailsData edd;//数据
    private CustomProgressDialog cpd;//进度条显示
    /**
     * Set from the server's userLiked value and flipped by getLike after each successful toggle.
     */
    private boolean isLike = false;//判断用户是否喜欢过这个表情包

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded_details);

        bundle = getIntent().getExtras();
        initViews();
        setListeners();

        //打开进度条
        cpd = new CustomProgressDialog();
        // This dialog is closed by TaskCompleted when the details reply arrives.
        cpd.show(getSupportFragmentManager(), "progress");
        // Flag 0 routes the reply to getInfo.
        requestServer(0);
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_expression_details_title);
        tvTitle.setText(bundle.getString("name"));
        ivPackageImg = (ImageView) findViewById(R.id.iv_expression_details_package_img);
        tvPackageName = (TextView) findViewById(R.id.tv_expression_details_package_name);
        tvPageNumbers = (TextView) findViewById(R.id.tv_expression_details_page_numbers);
        tvILike = (TextView) findViewById(R.id.tv_downloaded_details_i_like);
        tvDownloadTimes = (TextView) findViewById(R.id.tv_downloaded_details_download_times);
        tvLikeNumbers = (TextView) findViewById(R.id.tv_downloaded_details_like_numbers);
        ImageLoaderUtils ilu = new ImageLoaderUtils(this);
        ilu.displayImage(bundle.getString("url"), ivPackageImg, -1);
        tvPackageName.setText(bundle.getString("name"));

        sgv = (ScrollGridView) findViewById(R.id.sgv_expression_details);
        sgv.setFocusable(false);
        // The folder path comes from the database row; each entry listed in it becomes one grid
        // item.
        File file = new File(bundle.getString("path"));//获取文件夹
        //遍历文件夹，将每一张图片的地址传到适配器中进行显示
        for (int i = 0; i < file.listFiles().length; i++) {
            listPath.add(file.listFiles()[i].getAbsolutePath());
        }
        // For example a folder holding 16 files fills listPath with 16 paths and formats 16 into
        // page_numbers.
        tvPageNumbers.setText(String.format(getString(R.string.page_numbers), listPath.size()));
        dda = new DownloadedDetailsAdapter(this, listPath);
        sgv.setAdapter(dda);
    }

    private void setListeners() {
        sgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ShareDialogFragment sdf = new ShareDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", "file://"+ Uri.encode(listPath.get(position), "A-Z,a-z,0-9,_-!.~'()*/:"));
                sdf.setArguments(bundle);
                sdf.show(getSupportFragmentManager(), "share");
            }
        });
    }

    public void clickListeners(View v) {
        // Dispatches by the clicked view's id; any other id does nothing.
        switch (v.getId()) {
            case R.id.tv_expression_details_back:
                // Back starts MainActivity instead of finishing this screen.
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_expression_details_use_tips:
                Intent intent1 = new Intent();
                intent1.setClass(this, UsingTips.class);
                // flag tells UsingTips which screen opened it.
                intent1.putExtra("flag", "DownloadedDetails");
                startActivity(intent1);
                break;
            case R.id.ll_downloaded_details_delete:
                delete();
                break;
            case R.id.ll_downloaded_details_like:
                // The progress dialog is shown again only when it has no dialog and is not
                // showing, so repeated taps do not show it twice.
                if (cpd != null && cpd.getDialog() == null && !cpd.isShowing()){
                    cpd.show(getSupportFragmentManager(), "progress");
                }
                // The like count needs the package's details; until they have arrived they are
                // asked for again.
                if (edd == null) {
                    requestServer(0);
                    break;
                }
                // imgID is stored as a string and parsed here, so a non-numeric value throws
                // NumberFormatException. GenerateParams holds static state, so the parameters are
                // set right before create() builds the body.
                GenerateParams.setParams(new String[]{"packageId"}, new Object[]{Integer.valueOf(bundle.getString("imgID"))});
                GenerateParams.setDefaultClient();
                // Flag 1 sends the reply to getLike; a liked package sends dislike, otherwise
                // like.
                if (isLike){//喜欢就取消，取消了就喜欢
                    new AsyncTaskUtils(this, ExpressionApplication.url, new String[]{"f", "body"}, new String[]{"dislike", GenerateParams.create()}, 1).requestService(AsyncTaskUtils.POSTREQUEST);
                }else {
                    new AsyncTaskUtils(this, ExpressionApplication.url, new String[]{"f", "body"}, new String[]{"like", GenerateParams.create()}, 1).requestService(AsyncTaskUtils.POSTREQUEST);
                }
                break;
        }
    }

    private void delete(){
        // Nothing is removed until the user confirms; the negative button only closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.confirm_delete_download).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DbUtils db = DbUtils.create(DownloadedDetails.this, "download");
                try {
                    // The row is matched by its local primary key id, not by the server's imgID.
                    db.delete(DownloadDB.class, WhereBuilder.b("id", "=", bundle.getInt("id")));
                    File file = new File(bundle.getString("path"));
                    // Files are removed first because File.delete does not remove a directory that
                    // still has entries.
                    if (file != null && file.exists() && file.isDirectory()) {
                        for (File item : file.listFiles()) {
                            item.delete();
                        }
                    }
                    file.delete();
                    // Finishing returns to Downloaded, whose onResume queries again and no longer
                    // shows the deleted row.
                    finish();
                } catch (DbException e) {
                    // If the row delete throws, the files are left in place and the screen stays
                    // open.
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.cancel, null).create().show();
    }

    private void requestServer(int flag){
        // Asks for page 1 with page size 1; only packageInfo and otherInfo of the reply are used.
        GenerateParams.setParams(new String[]{"id", "page", "pageSize"}, new Object[]{Integer.valueOf(bundle.getString("imgID")), 1, 1});
        GenerateParams.setDefaultClient();
         // flag is passed back unchanged to TaskCompleted, where it picks the handler.
         new AsyncTaskUtils(this, ExpressionApplication.url, new String[]{"f", "body"}, new String[]{"packageDetail", GenerateParams.create()}, flag).requestService(AsyncTaskUtils.POSTREQUEST);
        LogUtils.v(TAG, "f = packageDetail");
        LogUtils.v(TAG, "body = " + GenerateParams.create());
    }

    @Override
    public void TaskCompleted(Object result, int flag) {
        // Closes the progress dialog only when it is actually showing.
        if (cpd != null && cpd.getDialog() != null && cpd.isShowing()){
            cpd.dismiss();
        }
        // A null result counts as a network failure for either request, and neither handler runs.
        if (result == null){
            Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
        }else {
            LogUtils.v(TAG, "result = " + result);
            switch (flag){
                case 0:
                    getInfo(result);
                    break;
                case 1:
                    getLike(result);
                    break;
            }
        }
    }

    private void getLike(Object result){
        JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
        if (!jsonObj1.getString("code").equals("0")){//判断请求是否成功
            Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT).show();
        }else {
            JSONObject jsonObj2 = jsonObj1.getJSONObject("data");
            // getBooleanValue gives false when success is absent, which is treated as a failed
            // toggle.
            if (jsonObj2.getBooleanValue("success")){
                //this model for update ILike's info in Personal.java;
                if (ma == null){
                    ma = MainActivity.getInstance();
                }
                // The liked state changed on the server, so the liked list in Personal is
                // refreshed through MainActivity with no ids.
                ma.refreshILike("collection");
                // The count is adjusted locally instead of fetched again: with 12 likes and isLike
                // false, a successful like shows 13 and sets isLike to true; a later dislike
                // brings it back to 12.
                if (isLike){
                    tvILike.setText(R.string.like);
                    Toast.makeText(this, R.string.collect_remove, Toast.LENGTH_SHORT).show();
                    isLike = false;
                    edd.setLikeCount(edd.getLikeCount() - 1);
                    tvLikeNumbers.setText(String.format(getString(R.string.like_numbers), edd.getLikeCount()));
                }else {
                    tvILike.setText(R.string.already_like);
                    Toast.makeText(this, R.string.collect_success, Toast.LENGTH_SHORT).show();
                    isLike = true;
                    edd.setLikeCount(edd.getLikeCount() + 1);
                    tvLikeNumbers.setText(String.format(getString(R.string.like_numbers), edd.getLikeCount()));
                }
            }else {
                Toast.makeText(this, R.string.option_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void getInfo(Object result){
        JSONObject jsonObj1 = JSONObject.parseObject(result.toString());
        if (!jsonObj1.getString("code").equals("0")){//判断请求是否成功
            Toast.makeText(this, R.string.fail_request, Toast.LENGTH_SHORT).show();
        }else {
            /*返回的json中没有data时，提示没有图片*/
            if (!jsonObj1.containsKey("data")){
                Toast.makeText(this, R.string.no_pic, Toast.LENGTH_SHORT).show();
            }else {
                // packageInfo holds the counts parsed into edd; otherInfo holds the current user's
                // userLiked value.
                JSONObject jsonObj2 = jsonObj1.getJSONObject("data").getJSONObject("packageInfo");
                isLike = jsonObj1.getJSONObject("data").getJSONObject("otherInfo").getBooleanValue("userLiked");
                if (isLike){
                    tvILike.setText(R.string.already_like);
                }else {
                    tvILike.setText(R.string.like);
                }
                // Once edd is set, the like button sends like or dislike instead of asking for
                // details again.
                edd = JSON.parseObject(jsonObj2.toString(), ExpressionDetailsData.class);
                tvDownloadTimes.setText(String.format(getString(R.string.download_times), edd.getDownloadCount()));
                tvLikeNumbers.setText(String.format(getString(R.string.like_numbers), edd.getLikeCount()));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session timing is paired between onResume and onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
