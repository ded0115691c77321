// Stand-in for the WeChat SDK, which no registry serves: WeChat is a host app, so this plain
// stand-in accepts the registration and each request and logs what it was handed.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
