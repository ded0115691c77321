// Stand-in for Alibaba's trade SDK, which no registry serves: shows no page and takes no payment;
// every call answers unpaid through onFailure.
package com.alibaba.sdk.android.trade;

import android.app.Activity;

import com.alibaba.sdk.android.trade.callback.TradeProcessCallback;
import com.alibaba.sdk.android.trade.model.TaokeParams;
import com.alibaba.sdk.android.trade.page.ItemDetailPage;

import java.util.Map;

public class TradeService {

    public static final int UNPAID = 1;

    public void show(ItemDetailPage page, TaokeParams taokeParams, Activity activity,
            Map<String, String> extras, TradeProcessCallback callback) {
        callback.onFailure(UNPAID, "unpaid: item " + page.openId);
    }
}
