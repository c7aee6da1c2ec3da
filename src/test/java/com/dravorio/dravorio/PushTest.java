/*
 * Checks what the push receiver does for each push content type. Pushes come in two ways: receive
 * broadcasts a hand-written push from user 9, and MsgSupport.deliverPushes delivers pushes the
 * backend queued from real API calls. The test object registers itself on the default EventBus, so
 * every posted event is collected in events. Results are read from the single notification shown,
 * which tapped also clears, and from the next started activity, the last broadcast and the string
 * sets in dravorio_local_data. Each test starts a backend holding user 13900000001, and tearDown
 * unregisters from the bus before stopping the backend.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.MsgSupport.await;
import static com.dravorio.dravorio.MsgSupport.deliverPushes;
import static com.dravorio.dravorio.MsgSupport.push;
import static com.dravorio.dravorio.MsgSupport.say;
import static com.dravorio.dravorio.MsgSupport.signIn;
import static com.dravorio.dravorio.MsgSupport.user;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.api.ServiceApi;
import app.model2.ChatMessage;
import app.model3.KeyValue;
import app.model3.PageCursor;

import cn.jpush.android.api.JPushInterface;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.view.AlbumCommentActivity;
import com.dravorio.dravorio.view.AudioPlayActivity;
import com.dravorio.dravorio.view.HisHomeActivity;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.MessageChatActivity;
import com.dravorio.dravorio.view.SceneChartAnswerActivity;
import com.dravorio.dravorio.view.TopicCommentsActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What each push message type does in push.MyReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus delivers every posted event here because the parameter type is Object, and the list
     * keeps the events in the order they were posted.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        user(backend, "13900000001");
        // The default bus outlives a single test, so this registration is undone in tearDown.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        backend.stop();
    }

    /** A push as the push service sends it, from user 9, with a message id. */
    private void receive(String type, String message) {
        // The sender is user 9 and the message id is fixed at 99. The main looper is idled so the
        // receiver has already run when this returns.
        app.sendBroadcast(push(type, message).putExtra(JPushInterface.EXTRA_MSG_ID, "99")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"fromUser\":{\"userId\":\"9\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where tapping the one notification shown leads; the notification is then cleared. */
    private Intent tapped() {
        // Requires exactly one notification, clears them all so that the next call again sees just
        // one, and returns the intent stored in that notification's content PendingIntent.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        manager.cancelAll();
        return shadowOf(all.get(0).contentIntent).getSavedIntent();
    }

    /**
     * Returns the receiver's string set stored under the key, or an empty set if the key is
     * absent.
     */
    private Set<String> cached(String key) {
        return app.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE)
                .getStringSet(key, Collections.<String>emptySet());
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void chatInTheBackgroundIsReportedCountedPostedAndNotified() throws Exception {
        // The store holds only one user at this point, so this is a, 13900000001.
        long a = backend.store.users.keySet().iterator().next();
        long b = user(backend, "13900000002");
        say(signIn("13900000002"), a, "晚安");
        signIn("13900000001");
        // An empty process list means the app is not in the foreground, so the message turns into
        // a notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        assertEquals(1, deliverPushes(backend, a));
        Map<String, Object> stored = backend.store.messages.values().iterator().next();
        // The receiver reports the delivery to the server, which fills in receiveTime on the
        // stored message.
        waitFor(() -> !"".equals(stored.get("receiveTime")));
        // b's id ends up in the unread cache, the ChatMessage is posted on the bus, and the
        // notification opens the chat with the server's message id as jpushMsgId.
        assertTrue(cached("new_message_unread_cache").contains(String.valueOf(b)));
        ChatMessage posted = (ChatMessage) events.get(0);
        assertEquals("晚安", posted.getMessage());
        Intent tap = tapped();
        assertEquals(MessageChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(String.valueOf(stored.get("id")),
                new JSONObject(tap.getStringExtra("push_message")).getString("jpushMsgId"));

        // Once login_userInfo.dat is deleted, a type 1 push leads to BootActivity with to_page
        // CHAT instead of to the chat.
        app.deleteFile("login_userInfo.dat");
        receive("1", "{\"userId\":\"" + b + "\",\"message\":\"在吗\"}");
        tap = tapped();
        assertEquals(BootActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("CHAT", tap.getStringExtra("to_page"));
    }

    @Test
    public void alarmsOpenTheirPlayersUnlessDoNotDisturb() {
        // Type 2 carries a video alarm and type 3 a voice alarm. Each starts its player directly,
        // without a notification, passing on the URL and the clockId from the message.
        receive("2", "{\"videoUrl\":\"v.mp4\",\"imageUrl\":\"v.jpg\",\"clockId\":\"7\",\"userVideoId\":\"5\"}");
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("v.mp4", video.getStringExtra("video_path"));
        assertEquals("7", video.getStringExtra("clockId"));
        assertTrue(video.getBooleanExtra("isAnnoy", false));
        receive("3", "{\"voiceUrl\":\"a.wav\",\"imageUrl\":\"a.jpg\",\"clockId\":\"8\"}");
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("a.wav", voice.getStringExtra("audio_path"));
        assertEquals("8", voice.getStringExtra("clockId"));

        // With undisturb_open set in app_config, a voice alarm starts nothing and its URL is kept
        // in annoy_undisturb_cache instead.
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putBoolean("undisturb_open", true).commit();
        receive("3", "{\"voiceUrl\":\"b.wav\",\"clockId\":\"9\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(cached("annoy_undisturb_cache").contains("b.wav"));
    }

    @Test
    public void noticesLeadToTheirScreens() throws Exception {
        signIn("13900000001");
        // Types 4 and 6 open the home page of the sender, user 9, at the NEW_VIDEO or NEW_TOPIC
        // section.
        receive("4", "{\"title\":\"新视频\"}");
        Intent tap = tapped();
        assertEquals(HisHomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("9", tap.getBundleExtra("user_bundle").getString("extra_userinfo_id"));
        assertEquals("NEW_VIDEO", tap.getStringExtra("to_page"));
        receive("6", "{\"title\":\"新话题\"}");
        assertEquals("NEW_TOPIC", tapped().getStringExtra("to_page"));

        // Type 5 sets the album comment flag on the tapped intent, adds album 11 to the cache and
        // broadcasts its id.
        receive("5", "{\"userVideoId\":\"11\",\"title\":\"评论\"}");
        assertTrue(tapped().getBooleanExtra("new_album_comment_flag", false));
        assertTrue(cached("get_new_album_comment").contains("11"));
        assertEquals("11", lastBroadcast().getStringExtra("new_commented_album_id"));
        long a = backend.store.users.keySet().iterator().next();
        user(backend, "13900000002");
        // a creates a topic and b comments on it, so the backend queues one push for a. Its
        // notification text names b by the nick name registration gave, ending in 0002.
        long topic = new JSONObject(await(cb -> ServiceApi.addTopic(app, "", "话题", null, cb))).getLong("id");
        signIn("13900000002");
        await(cb -> ServiceApi.addTopicComment(app, topic, "评论", cb));
        signIn("13900000001");
        assertEquals(1, deliverPushes(backend, a));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("用户0002评论了你的话题", shadowOf(manager).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(tapped().getBooleanExtra("new_topic_comment_flag", false));
        assertTrue(cached("get_new_topic_comment").contains(String.valueOf(topic)));
        // Type 8 opens Home with the fans flag, adds id 13 to the cache and sends the mine page's
        // broadcast action.
        receive("8", "{\"fromUserId\":\"13\"}");
        tap = tapped();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("new_fans_flag", false));
        assertTrue(cached("new_fans_id_set").contains("13"));
        assertEquals("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast", lastBroadcast().getAction());

        // Types 10 and 11 open the album comments or the topic comments for the id in the message,
        // and type 16 opens a chat.
        receive("10", "{\"userVideoId\":\"14\",\"title\":\"回复\"}");
        tap = tapped();
        assertEquals(AlbumCommentActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("14", tap.getStringExtra("extra_album_id"));
        receive("11", "{\"topicId\":\"15\",\"title\":\"回复\"}");
        tap = tapped();
        assertEquals(TopicCommentsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("15", tap.getStringExtra("extra_topic_id"));
        receive("16", "{\"content\":\"来聊\",\"userId\":\"16\",\"userName\":\"N\",\"profileImgUrl\":\"\"}");
        assertEquals(MessageChatActivity.class.getName(), tapped().getComponent().getClassName());

        // Type 9 posts a KeyValue whose key is the title, and it broadcasts the id under
        // danmu_video_id.
        receive("9", "{\"title\":\"弹幕\",\"videoId\":\"5\"}");
        assertEquals("弹幕", ((KeyValue) events.get(events.size() - 1)).getKey());
        assertEquals("5", lastBroadcast().getStringExtra("danmu_video_id"));
    }

    @Test
    public void sceneCallsAnsweredBusyOrRingAndTheirEnds() throws Exception {
        long a = backend.store.users.keySet().iterator().next();
        long b = user(backend, "13900000002");
        signIn("13900000002");
        // b calls a in scene 1 through the API, and the talk id is taken from the answer.
        long talk = new JSONObject(await(cb -> ServiceApi.callUser(app, a, 1, cb))).getLong("id");
        signIn("13900000001");
        // callTime is the current time in yyyy-MM-dd HH:mm:ss format, followed by the talk, the
        // caller and the scene.
        String call = "{\"callTime\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + "\",\"sceneTalkId\":" + talk + ",\"fromUserId\":" + b + ",\"fromNickName\":\"B\",\"sceneId\":1}";
        // While sceneTalkOn is true, the call is answered on the server with answerContent 15 and
        // no screen is started.
        DravorioApplication.getInstance().putExtra("sceneTalkOn", true);
        receive("12", call);
        waitFor(() -> "15".equals(backend.store.sceneTalks.get(talk).get("answerContent")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With sceneTalkOn false the call rings instead: SceneChartAnswerActivity starts with the
        // talk id.
        DravorioApplication.getInstance().putExtra("sceneTalkOn", false);
        receive("12", call);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneChartAnswerActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(talk, ring.getLongExtra("sceneTalkId", 0));

        // Type 13 posts a PageCursor whose offset holds the talk id. Type 14 posts one with page
        // 21 and switches sceneTalkOn to false.
        receive("13", "{\"answerContent\":1,\"sceneTalkId\":" + talk + "}");
        assertEquals(talk, ((PageCursor) events.get(events.size() - 1)).getOffset());
        DravorioApplication.getInstance().putExtra("sceneTalkOn", true);
        receive("14", "{}");
        assertEquals(21, ((PageCursor) events.get(events.size() - 1)).getPage());
        assertEquals(false, DravorioApplication.getInstance().getExtra("sceneTalkOn", true));
    }
}
