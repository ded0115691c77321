// Stand-in for Alibaba's trade SDK, which no registry serves: a trade service is not rebuilt, so
// its one service is a plain stand-in that answers every purchase as unpaid.
package com.alibaba.sdk.android;

import com.alibaba.sdk.android.trade.TradeService;

public class AlibabaSDK {

    public static <T> T getService(Class<T> type) {
        return type.cast(new TradeService());
    }
}
