// Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMultiMessage (an outside service): the
// text and media of one Weibo post.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
