// Stand-in for Alibaba's trade SDK, which no registry serves: the item page a trade starts from.
package com.alibaba.sdk.android.trade.page;

import java.util.Map;

public class ItemDetailPage {

    public final String openId;
    public final Map<String, String> exParams;

    public ItemDetailPage(String openId, Map<String, String> exParams) {
        this.openId = openId;
        this.exParams = exParams;
    }
}
