/*
 * Exercises the conversation list and the chat screen against a backend that each test starts,
 * with users a and b registered up front and more added where a case needs them. Messages are put
 * in place through MsgSupport.say, which sends as whoever signIn made current last. So each test
 * signs in as a sender, sends, and then signs in as a, the viewer, before opening a screen. Rows
 * are read by asking the adapter for views directly. Paging is driven by calling the list's own
 * scroll listener, taken by reflection, with counts chosen by the test. Voice cases hold the
 * record button with AudioRecord and MediaPlayer running on Robolectric shadows.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.MsgSupport.deliverPushes;
import static com.dravorio.dravorio.MsgSupport.say;
import static com.dravorio.dravorio.MsgSupport.signIn;
import static com.dravorio.dravorio.MsgSupport.user;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ServiceApi;
import app.model2.ChatMessage;
import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.view.MessageChatActivity;
import com.dravorio.dravorio.view.fragments.MessageListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Conversations and the chat screen, between users of the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private Backend backend;
    /**
     * These are the ids of the two users every test starts with; a is the user whose screens are
     * opened.
     */
    private long a, b;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        a = user(backend, "13900000001");
        b = user(backend, "13900000002");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row straight from the adapter with no view to reuse, so it reflects the adapter's
     * current data even if the list has never been laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Opens the chat screen the way it is normally launched: a UserInfo holding only the peer id,
     * serialized into a bundle under user_bundle.
     */
    private ActivityController<MessageChatActivity> chatWith(long peer) {
        UserInfo user = new UserInfo();
        user.setUserId(peer);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_userinfo", user);
        return Robolectric.buildActivity(MessageChatActivity.class,
                new Intent().putExtra("user_bundle", bundle)).setup();
    }

    /**
     * Switches to voice input, presses the hold button, advances the main looper by three seconds
     * and releases the button. A real 200 ms pause comes before the looper is advanced. The three
     * seconds are what later shows up as 3'' on the sent row.
     */
    private void holdRecord(MessageChatActivity chat) throws InterruptedException {
        chat.findViewById(R.id.btn_voice_record).performClick();
        View hold = chat.findViewById(R.id.btnRecordVoice);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void conversationsNewestFirstOpenOneDeleteOne() throws Exception {
        // Three messages reach a: one from B, then two from C, with C's last one the newest. C's
        // id is then written to the unread set that the list reads.
        say(signIn("13900000002"), a, "来自B");
        long c = user(backend, "13900000003");
        UserInfo cUser = signIn("13900000003");
        say(cUser, a, "C的第一条");
        say(cUser, a, "C的最新");
        signIn("13900000001");
        RuntimeEnvironment.getApplication().getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE)
                .edit().putStringSet("new_message_unread_cache", Collections.singleton(String.valueOf(c))).commit();
        MessageListFragment page = conversations();
        ListView list = page.getView().findViewById(R.id.lv_message_list);
        // There are two rows, one per peer, not one per message.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // C's conversation comes first because it holds the newest message. It shows the nick name
        // registration gave C (the prefix plus 0003, the last four digits of 13900000003) and C's
        // latest text, and it carries the red unread flag because C's id is in the unread set.
        assertEquals("用户0003", text(row(list, 0), R.id.tv_message_from_user_name));
        assertEquals("C的最新", text(row(list, 0), R.id.tv_message_content));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imv_red_flag_unread).getVisibility());
        assertEquals("来自B", text(row(list, 1), R.id.tv_message_content));

        // Opening a conversation starts the chat with the peer's UserInfo under push_bundle and
        // clears the unread flag on that row.
        list.performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), open.getComponent().getClassName());
        UserInfo peer = (UserInfo) open.getBundleExtra("push_bundle").getSerializable("extra_userinfo");
        assertEquals(c, peer.getUserId());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imv_red_flag_unread).getVisibility());

        // A long press on B's row, confirmed in the dialog, deletes that conversation and leaves
        // one row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Reloading through onResume must not bring the deleted conversation back, and C's
        // conversation keeps its newest text.
        page.onResume();
        waitFor(() -> list.getAdapter().getCount() == 1 && "C的最新".equals(text(row(list, 0), R.id.tv_message_content)));
    }

    /** The conversations page, as the home screen's message tab holds it. */
    private static MessageListFragment conversations() {
        // A plain FragmentActivity hosts the page in its content view. executePendingTransactions
        // runs the add immediately, so getView is already set when this returns.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageListFragment page = new MessageListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return page;
    }

    @Test
    public void conversationsPageOnAfterAFailedPage() throws Exception {
        // Twenty-one senders, 13900000010 through 13900000030, each send a one message, which is
        // one more than the first page of 20 holds.
        for (int i = 10; i <= 30; i++) {
            user(backend, "139000000" + i);
            say(signIn("139000000" + i), a, "m" + i);
        }
        signIn("13900000001");
        MessageListFragment page = conversations();
        ListView list = page.getView().findViewById(R.id.lv_message_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        // The fragment's listener is read from ListView's private field. Reporting first 0,
        // visible 20 and total 20 puts the last row on screen without any real scrolling.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, 20, 20);
        String base = System.getProperty("dravorio.api.base");
        // Appending down/ to the base makes the next page request fail, and the toast proves that
        // it did. With the base restored, the same idle stop must still load the 21st
        // conversation, so one failed page does not block a retry.
        System.setProperty("dravorio.api.base", base + "down/");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        System.setProperty("dravorio.api.base", base);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void historyComesInPagesAndIsMarkedRead() throws Exception {
        UserInfo bUser = signIn("13900000002");
        for (int i = 1; i <= 10; i++)
            say(bUser, a, "m" + i);
        signIn("13900000001");
        MessageChatActivity chat = chatWith(b).get();
        ListView list = chat.findViewById(R.id.lv_chat_content);
        // The chat opens on the newest 8 of the 10 messages with the oldest at the top, so m10 is
        // in the last row, position 7.
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals("m10", text(row(list, 7), R.id.tv_his_message_content));
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First position 0 of 8 marks the top as reached. The idle stop then loads the two earlier
        // messages, m1 and m2, above the rest.
        scroll.onScroll(list, 0, 8, 8);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("m1", text(row(list, 0), R.id.tv_his_message_content));
        // Every stored message must end up with a non-empty readTime. The store is locked while
        // its messages are iterated.
        waitFor(() -> {
            synchronized (backend.store) {
                for (Map<String, Object> m : backend.store.messages.values())
                    if ("".equals(m.get("readTime")))
                        return false;
                return true;
            }
        });
    }

    @Test
    public void aPlayingVoiceStaysMarkedWhenEarlierMessagesLoad() throws Exception {
        UserInfo bUser = signIn("13900000002");
        for (int i = 1; i <= 8; i++)
            say(bUser, a, "m" + i);
        // The ninth message from b is a voice (type 2) with a URL and a length of 3 seconds. As
        // the newest message it lands in row 7 of the first 8.
        ChatMessage voice = new ChatMessage();
        voice.setUserId(b);
        voice.setMsgType(2);
        voice.setMsgExtra("http://127.0.0.1/voice.wav");
        voice.setAudioTimeLong("3");
        MsgSupport.await(cb -> ServiceApi.sendMessage(RuntimeEnvironment.getApplication(), a, voice.toJsonString(), 2, null, cb));
        signIn("13900000001");
        ListView list = chatWith(b).get().findViewById(R.id.lv_chat_content);
        waitFor(() -> list.getAdapter().getCount() == 8);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Playback starts on row 7. Loading the one older text, m1, then moves the voice to row 8,
        // where its image must still be the animation, so the playing mark follows the message
        // rather than the position.
        row(list, 7).findViewById(R.id.view_play_his).performClick();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, 8, 8);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 9);
        assertTrue(((ImageView) row(list, 8).findViewById(R.id.imv_audio_anim_his)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void anOlderPageIsAskedForOnceWhileItLoads() throws Exception {
        UserInfo bUser = signIn("13900000002");
        for (int i = 1; i <= 17; i++)
            say(bUser, a, "m" + i);
        signIn("13900000001");
        ListView list = chatWith(b).get().findViewById(R.id.lv_chat_content);
        // Of 17 messages the first page holds m10 through m17. Two idle stops in a row must ask
        // for only one older page, which brings the count to 16 (m2 through m17).
        waitFor(() -> list.getAdapter().getCount() == 8);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, 0, 8, 8);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() >= 16);
        // The real pause and the looper idle give a duplicate request time to arrive. The count
        // staying at 16 shows that only one page of 8 was fetched.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16, list.getAdapter().getCount());
        // The next stop loads the last one, m1, which gives 17 rows: m1 at position 0 and m9 at
        // position 8.
        scroll.onScroll(list, 0, 8, 16);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 17);
        assertEquals("m1", text(row(list, 0), R.id.tv_his_message_content));
        assertEquals("m9", text(row(list, 8), R.id.tv_his_message_content));
    }

    @Test
    public void sendsATextButNotAnEmptyOne() throws Exception {
        signIn("13900000001");
        MessageChatActivity chat = chatWith(b).get();
        ListView list = chat.findViewById(R.id.lv_chat_content);
        EditText input = chat.findViewById(R.id.input_reply);
        // Text made only of spaces counts as empty: a toast appears and nothing is sent.
        input.setText("   ");
        chat.findViewById(R.id.tv_message_send).performClick();
        assertEquals("您还没有输入任何文字哦", ShadowToast.getTextOfLatestToast());
        input.setText("你好");
        chat.findViewById(R.id.tv_message_send).performClick();
        // A real text appears as the user's own row, clears the input field, and is the only
        // message stored on the server.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("你好", text(row(list, 0), R.id.tv_mine_message_content));
        assertEquals("", input.getText().toString());
        assertEquals(1, backend.store.messages.size());
    }

    @Test
    public void heldVoiceIsUploadedSentAndPlays() throws Exception {
        signIn("13900000001");
        MessageChatActivity chat = chatWith(b).get();
        ListView list = chat.findViewById(R.id.lv_chat_content);
        // Captures the AudioRecord the chat creates and gives it an empty source, so the test can
        // afterwards check that the recorder was released.
        AudioRecord[] mic = new AudioRecord[1];
        ShadowAudioRecord.setSourceProvider(r -> {
            mic[0] = r;
            return new ShadowAudioRecord.AudioRecordSource() {};
        });
        holdRecord(chat);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("3''", text(row(list, 0), R.id.tv_audio_time_mine));
        assertEquals("the microphone is released", AudioRecord.STATE_UNINITIALIZED, mic[0].getState());
        String url = ((ChatMessage) list.getAdapter().getItem(0)).getMsgExtra();
        // The message's URL ends in the name of the uploaded object, which is looked up in
        // media-bucket. Its first four bytes must be the RIFF header of a WAV file.
        byte[] wav = backend.oss.object("media-bucket/" + url.substring(url.lastIndexOf('/') + 1));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));

        // The shadow media info gives the clip 3000 ms. Tapping the animated image must leave the
        // chat's mediaPlayer, read by reflection, playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 0).findViewById(R.id.imv_audio_anim_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(chat, "mediaPlayer")).isPlaying());
    }

    @Test
    public void aVoiceThatCannotBeUploadedIsNotSent() throws Exception {
        // The upload base points at a path the backend holds nothing under, so the upload fails
        // and neither a row nor a stored message may result.
        System.setProperty("dravorio.oss.base", "http://127.0.0.1:" + backend.port() + "/nothing/");
        signIn("13900000001");
        MessageChatActivity chat = chatWith(b).get();
        holdRecord(chat);
        waitFor(() -> "抱歉，音频发送失败~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) chat.findViewById(R.id.lv_chat_content)).getAdapter().getCount());
        assertEquals(0, backend.store.messages.size());
    }

    @Test
    public void aVoiceStillUploadingWhenTheChatClosesIsNotSent() throws Exception {
        signIn("13900000001");
        ActivityController<MessageChatActivity> chat = chatWith(b);
        holdRecord(chat.get());
        // The file being recorded is read from the activity's private voiceRecorder before the
        // chat is torn down.
        File voice = ReflectionHelpers.getField(ReflectionHelpers.getField(chat.get(), "voiceRecorder"), "file");
        chat.pause().stop().destroy();
        // The upload still reaches storage after the chat is destroyed. After late callbacks have
        // had time on both threads, no message may have been sent.
        waitFor(() -> backend.oss.object("media-bucket/" + voice.getName()) != null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(0, backend.store.messages.size());
    }

    @Test
    public void hisMessageReachesTheOpenChatByPush() throws Exception {
        signIn("13900000001");
        ActivityController<MessageChatActivity> chat = chatWith(b);
        ListView list = chat.get().findViewById(R.id.lv_chat_content);
        say(signIn("13900000002"), a, "在吗");
        signIn("13900000001");
        // Lists the app's own process as foreground, so the push arrives while the app counts as
        // in use.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = RuntimeEnvironment.getApplication().getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // Exactly one push is due for a, the one for b's message.
        assertEquals(1, deliverPushes(backend, a));
        // as the system hands a singleTop screen its new intent: paused, the intent, resumed
        chat.pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("在吗", text(row(list, 0), R.id.tv_his_message_content));
        Map<String, Object> stored = backend.store.messages.values().iterator().next();
        // Handling the push must mark the stored message as both received and read on the server.
        waitFor(() -> !"".equals(stored.get("receiveTime")) && !"".equals(stored.get("readTime")));
    }
}
