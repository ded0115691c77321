// Stand-in for Alibaba's trade SDK, which no registry serves: its web view is a plain WebView.
package com.alibaba.sdk.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TaeWebView extends WebView {

    public TaeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
