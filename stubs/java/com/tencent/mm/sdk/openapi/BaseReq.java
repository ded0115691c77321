// Stand-in for the WeChat SDK, which no registry serves: a request to WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
