/*
 * Shows a shop product list in a TaeWebView and turns taps on its links into native item detail
 * pages through the Alibaba trade service. onCreateView inflates the layout and then runs
 * initViews, setListeners and requestServer in that order. The web view has to be found in
 * initViews before setListeners can attach the link interceptor to it. Each intercepted link
 * yields an id, which showItemDetailPage opens with Taoke parameters; failure or payment success
 * is reported in a toast.
 */
package com.telribex.expression.funny;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.trade.TradeService;
import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.model.TradeResult;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;
import com.alibaba.sdk.android.webview.TaeWebView;
import com.telribex.expression.R;
import com.telribex.expression.dialogfragment.ShareAppDialogFragment;
import com.telribex.expression.more.MoreActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunnyGoods extends Fragment {
	
	private static final String TAG = "FunnyGoods";

	private View v;
	
	private Context mContext;
	
	private List<Map<String, Object>> list;
	private TaeWebView taeWebView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is kept in v because initViews and setListeners look up their widgets in it, so
		// it must be inflated before either runs.
		v = inflater.inflate(R.layout.fragment_funny_goods, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		requestServer();
		return v;
	}

	private void initViews() {
		taeWebView = (TaeWebView) v.findViewById(R.id.tae_web_view);
		list = new ArrayList<Map<String,Object>>();
	}

	private void setListeners() {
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
		
		taeWebView.setWebViewClient(new WebViewClient() {
			
			// Every link the page tries to load is taken over, and the text after the first '=' is
			// passed on as the item id. For example, a link ending in ?id=123 gives 123. With no
			// '=' at all, indexOf returns -1, so the whole URL is passed. Returning true keeps the
			// web view from navigating itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("test", "url = " + url);
				showItemDetailPage(url.substring(url.indexOf("=") + 1, url.length()));
				return true;
			}
		});
		
	}
	
	/**
	 * Opens the detail page for the given id through the trade service obtained from AlibabaSDK,
	 * attaching the Taoke pid to the show call.
	 */
	public void showItemDetailPage(String openId) {
        TradeService tradeService = AlibabaSDK.getService(TradeService.class);

        /* 配置页面打开方式 */
        Map<String, String> exParams = new HashMap<String, String>();
        exParams.put("itemDetailViewType","taobaoNative");

        /* 商品详情页面类型 */
        ItemDetailPage itemDetailPage = new ItemDetailPage(openId, exParams);

        /* 使用淘客，展示页面 */
        TaokeParams taokeParams = new TaokeParams();
        taokeParams.pid = "YOUR_TAOKE_PID";
        
        // getActivity() is the context the page opens from. The callback toasts the failure code
        // with its message, or a short success note after payment.
        tradeService.show(itemDetailPage, taokeParams, getActivity(), null, new TradeProcessCallback() {
            @Override
            public void onFailure(int code, String msg) {
            	 Toast.makeText(getActivity(), "失败 " + code + msg, Toast.LENGTH_SHORT).show();
            	 Log.v("test", code + msg);
            }

            @Override
            public void onPaySuccess(TradeResult tradeResult) {
            	 Toast.makeText(getActivity(), "成功", Toast.LENGTH_SHORT).show();
            }});
        
    }
	
	
	@SuppressLint("NewApi")
	private void requestServer() {
		// Loads page 0 of the product list, 20 entries per page, into the web view. Link taps on
		// that page are then handled by the client set in setListeners.
		taeWebView.loadUrl("http://shop.example/skuPool/skuPool.action?page=0&pageSize=20");
	}
	
}
