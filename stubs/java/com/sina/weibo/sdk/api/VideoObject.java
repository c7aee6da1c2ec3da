// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.VideoObject (an outside service).
package com.sina.weibo.sdk.api;

public class VideoObject extends BaseMediaObject {

    public String dataUrl;
    public String dataHdUrl;
    /** Seconds. */
    public int duration;
    public String defaultText;
}
