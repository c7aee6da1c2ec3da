/*
 * Registers and signs in a user against the test backend, uploads and forwards a video, then
 * shares the forwarded post through ShareDialog to Weibo, QQ, Qzone and WeChat. Each share SDK
 * class exposes the requests it received in a static list, and the test reads the newest entry of
 * each with last to check that the forward title or image reached that target. The WeChat share
 * also starts WXEntryActivity; setting it up shows the success toast and finishes it. Each step
 * waits on the dialog closing or an activity starting before reading results.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static com.dravorio.dravorio.VideoPlayTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.api.ServiceApi;
import app.model2.AlbumVideo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.customview.ShareDialog;
import com.dravorio.dravorio.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Started inside the test and stopped in tearDown.
     */
    Backend backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so a share that never happened fails at
     * this point.
     */
    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void sharesAForwardedVideoToWeiboQqQzoneAndWechatWhichAnswersThroughWXEntryActivity() throws Exception {
        backend = TestBackend.start();
        // A bare activity serves as the context for API calls and the host of every dialog.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TestBackend.register(backend, "13900000003", "pw3");
        VideoPlayTest.login(RuntimeEnvironment.getApplication(), "13900000003", "pw3");
        // The upload's JSON reply carries the new post's id, which the forward needs.
        long postId = new JSONObject(call(cb -> ServiceApi.uploadVideo(app, "t", "", true,
                VideoPlayTest.VIDEO_URL, "http://media.example/1.jpg", "", 1, 20, cb))).getLong("id");
        call(cb -> ServiceApi.forwardUserVideo(app, postId, "好看的视频", cb));
        AlbumVideo album = new AlbumVideo();
        // Takes the highest key among user videos, expected to be the forward just made, and loads
        // it to read its forward title.
        album.fromJson(new JSONObject(call(cb -> ServiceApi.getUserVideo(app, String.valueOf(Collections.max(backend.store.userVideos.keySet())), cb))));
        assertEquals("好看的视频", album.getForwardTitle());

        ShareDialog dialog = new ShareDialog(app, album);
        dialog.show();
        // Sharing without picking a target goes to Weibo, so Weibo must be the dialog's default
        // choice.
        dialog.findViewById(R.id.btn_share).performClick();
        waitFor(() -> !dialog.isShowing());
        SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) last(WeiboShareSDK.sentRequests);
        assertEquals("好看的视频", weibo.multiMessage.textObject.text);
        assertEquals("已经分享到您的微博", ShadowToast.getTextOfLatestToast());

        // Each target needs a fresh dialog, since sharing closes the one used.
        for (int target : new int[]{R.id.imv_qq, R.id.imv_qqzone}) {
            ShareDialog qq = new ShareDialog(app, album);
            qq.show();
            qq.findViewById(target).performClick();
            // Choosing QQ or Qzone deselects Weibo, so only one target is chosen at a time.
            assertTrue(qq.findViewById(target).isSelected());
            assertFalse(qq.findViewById(R.id.imv_weibo).isSelected());
            qq.findViewById(R.id.btn_share).performClick();
            waitFor(() -> !qq.isShowing());
        }
        assertEquals("好看的视频", last(Tencent.sharedToQQ).getString("title"));
        assertEquals("http://media.example/1.jpg", last(Tencent.sharedToQzone).getStringArrayList("imageUrl").get(0));

        ShareDialog wechat = new ShareDialog(app, album);
        wechat.show();
        wechat.findViewById(R.id.imv_share_wechat_friend).performClick();
        wechat.findViewById(R.id.btn_share).performClick();
        // The WeChat share is done once it has started the answer screen.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        SendMessageToWX.Req req = last(WXApiStandIn.sharedMessages);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("好看的视频", req.message.title);
        assertTrue(req.message.mediaObject instanceof WXVideoObject);

        // The started intent is fed to WXEntryActivity as WeChat's reply.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertEquals(app.getString(R.string.errcode_success), ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }
}
