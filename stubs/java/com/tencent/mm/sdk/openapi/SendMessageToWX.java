// Stand-in for the WeChat SDK, which no registry serves: the request that shares a message.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;

        public WXMediaMessage message;
        public int scene;

        @Override
        public String toString() {
            return "SendMessageToWX.Req scene=" + scene + " " + message;
        }
    }
}
