// Stand-in for the WeChat SDK, which no registry serves: a shared message and what it carries.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    @Override
    public String toString() {
        return "title=" + title + " description=" + description + " " + mediaObject;
    }

    public interface IMediaObject {
    }
}
