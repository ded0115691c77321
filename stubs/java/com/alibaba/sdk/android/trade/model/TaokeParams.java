// Stand-in for Alibaba's trade SDK, which no registry serves: the affiliate id of a trade.
package com.alibaba.sdk.android.trade.model;

public class TaokeParams {

    public String pid;
}
