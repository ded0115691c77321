/*
 * Hosts the FunnyGoods fragment and checks that its web view first loads the sku pool's page 0 of
 * size 20, and that a tapped item url is intercepted and answered with a toast reporting item 4711
 * as unpaid.
 */
package com.telribex.expression.funny;

import android.webkit.WebView;

import com.telribex.expression.Harness;
import com.telribex.expression.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FunnyGoodsTest extends Harness {

    @Test
    public void aTappedItemOpensTheTradeWhichAnswersUnpaid() {
        FunnyGoods goods = host(new FunnyGoods());
        WebView shop = (WebView) goods.getView().findViewById(R.id.tae_web_view);
        assertEquals("http://shop.example/skuPool/skuPool.action?page=0&pageSize=20", shadowOf(shop).getLastLoadedUrl());
        shadowOf(shop).getWebViewClient().shouldOverrideUrlLoading(shop, "http://shop.example/item.htm?id=4711");
        assertEquals("失败 1unpaid: item 4711", toast());
    }
}
