/*
 * Hosts the four bottom tabs of the app, each a fragment container, and keeps their icons, text
 * colors and a red new-message point on the fourth tab in step with the current tab and the
 * "newinfo" flag in the "setting" preferences. onCreate stores the instance in a static field,
 * runs a version check and builds the tabs; other screens reach the instance through getInstance
 * and forward refresh calls to the Personal fragment. Back must be pressed twice to exit, and
 * onResume re-arms the first press.
 */
package com.telribex.expression.main;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.telribex.expression.R;
import com.telribex.expression.personal.Personal;
import com.telribex.expression.utils.VersionCheck;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";
    private IWXAPI api;//微信分享api
    private Personal personal;//个人中心的实例
    private View vRedPoint;//"我"图标上右上角的红点
    //底部tab选项的图标，0是未选中的图标，1是选中时图标
    private int[][] iTab = {{R.drawable.bottom_tab_discovery_unsel, R.drawable.bottom_tab_category_unsel, R.drawable.bottom_tab_search_unsel, R.drawable.bottom_tab_personal_unsel}, {R.drawable.bottom_tab_discovery_sel, R.drawable.bottom_tab_category_sel, R.drawable.bottom_tab_search_sel, R.drawable.bottom_tab_personal_sel}};
    /**
     * Index of the tab last drawn as selected; onTabChanged reads it to restore that tab's look
     * before overwriting it.
     */
    private int iTabIndex = 0;//当前所在的下标
    /**
     * True means the next back press only warns; false means the next press exits.
     */
    private boolean flag = true;//用以判断是否可以退出
    private SharedPreferences.OnSharedPreferenceChangeListener listener;//sharedpreferences的监听器
    private SharedPreferences sp;//保存用户设置
    /**
     * Set in onCreate to the most recently created activity; getInstance returns null before any
     * onCreate has run.
     */
    private static MainActivity ma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ma = this;
        //检测并更新版本
        VersionCheck.check(this, false);
        initViews();
    }

    public static MainActivity getInstance(){
    	return ma;
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        //注册微信分享
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        // Registration uses the same app id passed to createWXAPI.
        api.registerApp("YOUR_WX_APP_ID");
        RelativeLayout rl[];
        // One indicator view is built per string in the bottom_tab array; rl[0] to rl[3] are read
        // below, so fewer than four strings would throw ArrayIndexOutOfBoundsException.
        String[] strTab = getResources().getStringArray(R.array.bottom_tab);
        rl = new RelativeLayout[strTab.length];
        for (int i = 0; i < strTab.length; i++) {
            switch (i) {
                // Tab 0 starts selected, so it gets the selected background, the row-1 icon and
                // the title color, matching iTabIndex = 0.
                case 0:
                    rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.bottom_tab, null);
                    rl[i].setBackgroundResource(R.drawable.bottom_tab_sel);
                    ((ImageView) rl[i].findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[1][i]);
                    TextView tv = (TextView) rl[i].findViewById(R.id.tv_bottom_tab);
                    tv.setText(strTab[i]);
                    tv.setTextColor(getResources().getColor(R.color.green_title_bg));
                    break;
                case 3:
                    //给“我”添加新消息提示红点
                    rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.bottom_tab, null);
                    ((ImageView) rl[i].findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[0][i]);
                    ((TextView) rl[i].findViewById(R.id.tv_bottom_tab)).setText(strTab[i]);
                    // vRedPoint is only assigned here, so the preference listener and onResume
                    // rely on the fourth tab having been built.
                    vRedPoint = rl[i].findViewById(R.id.v_bottom_tab_red_point);
                    break;
                default:
                    rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.bottom_tab, null);
                    ((ImageView) rl[i].findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[0][i]);
                    ((TextView) rl[i].findViewById(R.id.tv_bottom_tab)).setText(strTab[i]);
                    break;
            }
            sp = getSharedPreferences("setting", MODE_PRIVATE);
            //注册onSharedPreferenceChangeListener以监听数据变化
            listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // A changed key that reads true shows the red point, unless the fourth tab is
                    // current, where newinfo is written back to false; that write calls this
                    // listener again with false and hides the point.
                    if (prefs.getBoolean(key, false)) {
                        if (iTabIndex == 3) {
                            sp.edit().putBoolean("newinfo", false).commit();
                        } else {
                            vRedPoint.setVisibility(View.VISIBLE);
                        }
                    } else {
                        vRedPoint.setVisibility(View.GONE);
                    }
                }
            };
            sp.registerOnSharedPreferenceChangeListener(listener);
        }

        final TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup() must be called before addTab when the TabHost is looked up by id.
        tabHost.setup();

        // The order of these calls fixes the indices 0 to 3 used by the iTab columns, iTabIndex
        // and the fourth-tab checks.
        tabHost.addTab(tabHost.newTabSpec("discovery").setIndicator(rl[0]).setContent(R.id.fm_discovery));
        tabHost.addTab(tabHost.newTabSpec("category").setIndicator(rl[1]).setContent(R.id.fm_category));
        tabHost.addTab(tabHost.newTabSpec("search").setIndicator(rl[2]).setContent(R.id.fm_search));
        tabHost.addTab(tabHost.newTabSpec("personal").setIndicator(rl[3]).setContent(R.id.fm_personal));

        //通过TabHost.OnTabChangeListener监听Tab选项的变化，以修改对应的Tab选项图标
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // iTabIndex still holds the previous tab here, so that tab is reset to the
                // unselected look first; the index may only be updated after this step.
                View v = tabHost.getTabWidget().getChildAt(iTabIndex);
                v.setBackgroundResource(R.drawable.bottom_tab_unsel);
				/* 设置前一个ImageView的背景 */
                ((ImageView) v.findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[0][iTabIndex]);
				/* 设置前一个字体的颜色 */
                ((TextView) v.findViewById(R.id.tv_bottom_tab)).setTextColor(Color.parseColor("#b8b8b8"));
                v = tabHost.getCurrentTabView();
                // getCurrentTab now returns the new index; for example moving from tab 0 to tab 2
                // redraws column 0 from row 0 and column 2 from row 1.
                iTabIndex = tabHost.getCurrentTab();
                v.setBackgroundResource(R.drawable.bottom_tab_sel);
				/* 设置现在的ImageView的背景 */
                ((ImageView) v.findViewById(R.id.iv_bottom_tab)).setBackgroundResource(iTab[1][iTabIndex]);
				/* 设置现在的字体颜色 */
                ((TextView) v.findViewById(R.id.tv_bottom_tab)).setTextColor(getResources().getColor(R.color.green_title_bg));
				//当点击了“我”时，去掉新消息的提示
                if (iTabIndex == 3) {
                    // Writing false triggers the preference listener, which hides the red point.
                    sp.edit().putBoolean("newinfo", false).commit();
                }
            }
        });
    }

    /**
     * Looks up the Personal fragment in the fm_personal container on first use, caches it, then
     * forwards the call.
     */
    public void refreshDownload(){
        if (personal == null){
            personal = (Personal) getSupportFragmentManager().findFragmentById(R.id.fm_personal);
        }
        personal.refreshDownload();
    }

    @Override
    public void onBackPressed() {
        // The first press only shows the hint; a second press while flag is false ends the whole
        // process with System.exit.
        if (flag) {
            Toast.makeText(MainActivity.this, R.string.more_press_exit, Toast.LENGTH_LONG).show();
            flag = false;
        }else {
            System.exit(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the back-press warning each time the activity returns to the foreground.
        flag = true;
        //首次进来时，给有新消息的“我”添加的提示红点
        if (sp.getBoolean("newinfo", false)) {
            vRedPoint.setVisibility(View.VISIBLE);
        }
        MobclickAgent.onResume(this);//友盟的账户统计
    }

    /**
     * 刷新已喜欢中的数据
     * @param flag 要进行的操作，delete是从已下载中删除
     * @param id 删除条目的id
     */
    public void refreshILike(String flag, int... id) {
        // Same lazy lookup as refreshDownload; flag and ids pass on unchanged, e.g. Downloaded
        // sends ("delete", id) while DownloadedDetails sends ("collection") with no ids, which
        // arrives as an empty array.
        if (personal == null) {
            personal = (Personal) getSupportFragmentManager().findFragmentById(R.id.fm_personal);
        }
        personal.refreshILike(flag, id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);//友盟账户统计
    }
}
