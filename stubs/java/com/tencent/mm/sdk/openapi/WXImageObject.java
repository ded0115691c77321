// Stand-in for the WeChat SDK, which no registry serves: a picture to share.
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public String imageUrl;

    @Override
    public String toString() {
        return "image " + imageUrl;
    }
}
