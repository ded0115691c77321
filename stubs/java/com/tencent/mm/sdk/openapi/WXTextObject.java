// Stand-in for the WeChat SDK, which no registry serves: a text to share.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    @Override
    public String toString() {
        return "text " + text;
    }
}
