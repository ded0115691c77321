// Stand-in for Alibaba's trade SDK, which no registry serves: a paid trade (this stand-in makes none).
package com.alibaba.sdk.android.trade.model;

public class TradeResult {
}
