// Stand-in for Alibaba's trade SDK, which no registry serves: the outcome of a trade.
package com.alibaba.sdk.android.trade.callback;

import com.alibaba.sdk.android.trade.model.TradeResult;

public interface TradeProcessCallback {

    void onFailure(int code, String msg);

    void onPaySuccess(TradeResult tradeResult);
}
