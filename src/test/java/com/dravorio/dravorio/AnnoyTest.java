/*
 * Exercises the alarm-clip flow against a test backend: a sender picks up to five friends and a
 * video, a recorded voice or local music, and submits a timed clock, which is then pushed to the
 * friend's alarm screen. The helpers chain screens the way the app does. clipPage opens the clip
 * page, a click starts a picker, answer runs that picker and feeds its result back, and submit
 * confirms the final dialog. Backend state is read through backend.store and backend.oss, and
 * pushes are delivered with deliverPushes. Tests that switch users call signIn again, and one test
 * swaps the default time zone, restoring it in finally.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.MsgSupport.await;
import static com.dravorio.dravorio.MsgSupport.deliverPushes;
import static com.dravorio.dravorio.MsgSupport.friends;
import static com.dravorio.dravorio.MsgSupport.signIn;
import static com.dravorio.dravorio.MsgSupport.user;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.api.ServiceApi;
import app.model2.AlbumVideo;

import com.dravorio.backend.Backend;
import com.dravorio.backend.Store;
import com.dravorio.dravorio.make.Media;
import com.dravorio.dravorio.view.AnnoyFriendSelectActivity;
import com.dravorio.dravorio.view.AnnoyListActivity;
import com.dravorio.dravorio.view.AudioPlayActivity;
import com.dravorio.dravorio.view.LocalAnnoyMusicActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;
import com.dravorio.dravorio.view.VideoPushActivity;
import com.dravorio.dravorio.view.VideoSelectActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Consumer;

/** Alarm clips: choosing friends and music, the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AnnoyTest {

    /**
     * A fresh backend per test, so stores such as clocks and voices start empty.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void friendPickerKeepsAtMostFiveAndSearchesByName() throws Exception {
        // Friends get phone numbers ending 0001 to 0006, and the search later matches "0006".
        long me = user(backend, "13800000000");
        for (int i = 1; i <= 6; i++)
            friends(backend, me, user(backend, "1380000000" + i));
        signIn("13800000000");
        AnnoyFriendSelectActivity picker = Robolectric.buildActivity(AnnoyFriendSelectActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.lv_contacts);
        waitFor(() -> list.getAdapter() != null);
        // Clicks all six rows; the sixth must be refused with the five-friend toast.
        for (int i = 0; i < 6; i++)
            list.performItemClick(null, i, i);
        assertEquals("最多只能选择5位好友哦~", ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.input_search_text)).setText("0006");
        // Filtering to one row must not drop the earlier choices, since the result still carries
        // five.
        assertEquals(1, list.getAdapter().getCount());
        picker.findViewById(R.id.btn_confirm).performClick();
        // The picker returns result code 1008, with the chosen users under the key
        // "selefcted_user".
        assertEquals(1008, shadowOf(picker).getResultCode());
        assertEquals(5, ((List<?>) shadowOf(picker).getResultIntent().getSerializableExtra("selefcted_user")).size());
    }

    private static String text(Object from, int id) {
        // Accepts an activity or a list row view, so the same helper reads text from screens and
        // from adapter views.
        View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The alarm-clip page in its own screen, with the launch extras that screen needs. */
    private static VideoPushActivity clipPage(Bundle extras) {
        return Robolectric.buildActivity(VideoPushActivity.class, new Intent().putExtras(extras)).setup().get();
    }

    /** Runs a screen the page started for a result and hands the result back to the page. */
    private static <T extends Activity> void answer(Activity host, Class<T> screen, Consumer<T> use) {
        // Precondition: the host's most recent start must be this screen, or the class assertion
        // fails.
        Intent request = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), request.getComponent().getClassName());
        // Builds the picker from the exact intent the host sent, so it sees the host's extras.
        T started = Robolectric.buildActivity(screen, request).setup().get();
        use.accept(started);
        // Hands the picker's result code and intent back to the host as onActivityResult would,
        // then idles so any follow-up UI work runs.
        shadowOf(host).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickFirstFriend(Activity host) {
        host.findViewById(R.id.rl_friend_select).performClick();
        answer(host, AnnoyFriendSelectActivity.class, picker -> {
            ListView list = picker.findViewById(R.id.lv_contacts);
            waitFor(() -> list.getAdapter() != null);
            // Picks the first row, which in these tests is the only friend.
            list.performItemClick(null, 0, 0);
            picker.findViewById(R.id.btn_confirm).performClick();
        });
    }

    private static void submit(Activity host) {
        host.findViewById(R.id.btn_submit).performClick();
        // Submit opens a confirmation dialog, and nothing is sent until its confirm button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    private static void uploadVideo() {
        // await blocks until the upload callback returns, so the video exists before any screen
        // lists it.
        await(cb -> ServiceApi.uploadVideo(RuntimeEnvironment.getApplication(), "早安", "", false,
                "http://127.0.0.1/v.mp4", "http://127.0.0.1/v.jpg", "", 100, 5, cb));
    }

    private static String now() {
        // Minute precision with seconds fixed at 00 and no zero-padding, so 9:05:42 is written
        // "9:5:00"; a clock at the current minute is already due.
        return new SimpleDateFormat("yyyy-M-d H:m:00").format(new Date());
    }

    @Test
    public void videoClipGoesToTheFriendWhoGetsItAtItsTime() throws Exception {
        long a = user(backend, "13800000000"), b = user(backend, "13800000001");
        friends(backend, a, b);
        signIn("13800000000");
        uploadVideo();
        VideoPushActivity host = clipPage(new Bundle());
        pickFirstFriend(host);
        // The chosen friend's name is shown on the page once the picker result is handled.
        assertEquals("用户0001", text(host, R.id.tv_selected_username));
        host.findViewById(R.id.rl_select_video_layout).performClick();
        answer(host, VideoSelectActivity.class, select -> {
            ListView videos = select.findViewById(R.id.lv_video_select);
            // Waits for the single uploaded video to load before picking it.
            waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 1);
            videos.performItemClick(null, 0, 0);
            select.findViewById(R.id.btn_confirm).performClick();
        });
        submit(host);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        // A successful submit leads on to the sender's alarm list.
        assertEquals(AnnoyListActivity.class.getName(), TestBackend.nextStarted(host));

        // The friend gets exactly one push, and handling it starts the video alarm from the
        // application context.
        assertEquals(1, deliverPushes(backend, b));
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("http://127.0.0.1/v.mp4", alarm.getStringExtra("video_path"));
        // The store holds a single clock, so its key is the clockId the alarm must carry.
        assertEquals(String.valueOf(backend.store.clocks.keySet().iterator().next()), alarm.getStringExtra("clockId"));
    }

    @Test
    public void noFriendChosenIsRefused() throws Exception {
        user(backend, "13800000000");
        signIn("13800000000");
        // Submitting a clip with no friend chosen must stop before anything reaches the backend.
        submit(clipPage(new Bundle()));
        assertEquals("您还没有选择好友哦~", TestBackend.alertMessage());
        assertTrue(backend.store.clocks.isEmpty());
    }

    @Test
    public void recordedVoiceClipIsUploadedSentAndAcknowledgedByTheFriend() throws Exception {
        long a = user(backend, "13800000000"), b = user(backend, "13800000001");
        friends(backend, a, b);
        signIn("13800000000");
        VideoPushActivity host = clipPage(new Bundle());
        pickFirstFriend(host);
        // Switches the page to the voice tab before the record button is used.
        host.findViewById(R.id.btn_tab_audio_record).performClick();
        View record = host.findViewById(R.id.imv_audio_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Idles first so recording starts, sleeps 200 ms of real time so the recorder has samples,
        // then advances the looper clock by 3 s.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The shown length comes from the 3 s of looper time, not from the 200 ms of real time.
        assertEquals("3'", text(host, R.id.tv_audio_time));
        submit(host);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(AnnoyListActivity.class.getName(), TestBackend.nextStarted(host));
        Map<String, Object> voice = backend.store.voices.values().iterator().next();
        // The stored length is the same 3 seconds, as a long.
        assertEquals(3L, voice.get("timeLong"));
        String url = (String) voice.get("voiceUrl");
        // The upload is looked up in the bucket by the last path segment of the voice URL; its
        // bytes must start with a RIFF header.
        byte[] wav = backend.oss.object("media-bucket/" + url.substring(url.lastIndexOf('/') + 1));
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));

        // Signs in as the friend, so the push is handled as that user.
        signIn("13800000001");
        assertEquals(1, deliverPushes(backend, b));
        Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url, alarm.getStringExtra("audio_path"));
        // Every MediaPlayer source then reports a 3000 ms duration, which the alarm screen shows
        // as 3''.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the screen still shows the alarm of an earlier clock, since cancelled, when this one rings
        ActivityController<AudioPlayActivity> screen = Robolectric.buildActivity(AudioPlayActivity.class,
                new Intent(alarm).putExtra("clockId", "0")).setup();
        // The new intent must replace the stale clock "0", so the confirmation below marks the
        // real clock.
        screen.newIntent(alarm);
        AudioPlayActivity player = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3''", text(player, R.id.tv_audio_time));
        Button confirm = player.findViewById(R.id.btn_confirm);
        confirm.performClick();
        // The button text changes only after the backend answers, so the test polls for it.
        waitFor(() -> "已通知对方".equals(confirm.getText().toString()));
        assertEquals(true, backend.store.clocks.values().iterator().next().get("noticed"));
        screen.destroy();
        // After destroy, the screen's player must have been released, reaching the END state.
        MediaPlayer sound = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void aNextPageThatFailedIsAskedForAgain() throws Exception {
        user(backend, "13800000000");
        long b = user(backend, "13800000001");
        signIn("13800000000");
        Application app = RuntimeEnvironment.getApplication();
        // Six voice clocks for b, one more than the first page of five shows.
        for (int i = 0; i < 6; i++)
            await(cb -> ServiceApi.addClockOfVoice(app, String.valueOf(b), "http://127.0.0.1/a.wav", 10, "", 4, now(), cb));
        AnnoyListActivity mine = Robolectric.buildActivity(AnnoyListActivity.class).setup().get();
        ListView rows = mine.findViewById(R.id.lv_annoy_list_content);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        // The list's scroll listener is taken by reflection so scrolling can be simulated without
        // layout.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(mine, "scrollListener");
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Taking the network away makes the next-page request fail.
        shadowOf(network).setActiveNetworkInfo(null);
        // First row 0, five visible of five in total, so the end of the list is shown and going
        // idle asks for the next page.
        scroll.onScroll(rows, 0, 5, 5);
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, a second idle at the end must ask for the same page again, which
        // brings the sixth clock.
        scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> rows.getAdapter().getCount() == 6);
    }

    @Test
    public void pickedLocalMusicIsCopiedUploadedAndSent() throws Exception {
        long a = user(backend, "13800000000"), b = user(backend, "13800000001");
        friends(backend, a, b);
        signIn("13800000000");
        // Installs a fake media provider so the music screen can list the song row added below.
        Media.install();
        File song = Media.file("Music/morning.mp3", 3000);
        // The row gives a 215000 ms duration, which the list shows as 215 seconds.
        Media.row("audio", "title", "晨曲", "artist", "歌手", "_data", song.getPath(), "duration", 215000);
        VideoPushActivity host = clipPage(new Bundle());
        pickFirstFriend(host);
        host.findViewById(R.id.btn_tab_audio_record).performClick();
        host.findViewById(R.id.rl_local_music).performClick();
        answer(host, LocalAnnoyMusicActivity.class, music -> {
            ListView list = music.findViewById(R.id.lv_local_music);
            assertEquals("215", text(list.getAdapter().getView(0, null, list), R.id.tv_time_long));
            // Picking a row returns at once, so there is no confirm button to press here.
            list.performItemClick(null, 0, 0);
        });
        assertEquals("晨曲", text(host, R.id.tv_add_music));
        submit(host);
        waitFor(() -> backend.store.clocks.size() == 1);
        Map<String, Object> voice = backend.store.voices.values().iterator().next();
        // The clip's length is taken from the row's duration, not from the file.
        assertEquals(215L, voice.get("timeLong"));
        String url = (String) voice.get("voiceUrl");
        byte[] sent = backend.oss.object("media-bucket/" + url.substring(url.lastIndexOf('/') + 1));
        // The bucket must hold the song's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(song.toPath()), sent);
    }

    @Test
    public void tomorrowAtTheEndOfAMonthIsTheFirstOfTheNext() throws Exception {
        // a time zone whose today is the last day of a month, at ten in the morning
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Picks the nearer month end: this month's last day past mid-month, else the last day of
        // the month before.
        LocalDate end = today.getDayOfMonth() > today.lengthOfMonth() / 2
                ? today.withDayOfMonth(today.lengthOfMonth()) : today.withDayOfMonth(1).minusDays(1);
        // Offset that makes local time read 10:00 on that last day; the nearer end keeps it under
        // about 16 days, inside the int range of SimpleTimeZone. For example, on day 20 of a
        // 30-day month at 10:00 UTC it is 10 days, 864000000 ms.
        long offset = end.atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis();
        TimeZone saved = TimeZone.getDefault();
        // The screen and Calendar read the default zone, so they now see the month's last morning.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "month-end"));
        try {
            long a = user(backend, "13800000000"), b = user(backend, "13800000001");
            friends(backend, a, b);
            signIn("13800000000");
            uploadVideo();
            String list = await(cb -> ServiceApi.getClockVideoList(RuntimeEnvironment.getApplication(), null, 1, 10, cb));
            Bundle extras = new Bundle();
            // Passes the uploaded video under "bundle_video_push", so the page opens with it
            // already chosen.
            extras.putSerializable("bundle_video_push", AlbumVideo.listFromJson(new JSONObject(list).getJSONArray("data")).get(0));
            VideoPushActivity host = clipPage(extras);
            pickFirstFriend(host);
            ((NumberPicker) host.findViewById(R.id.number_picker_day)).setValue(1);
            submit(host);
            waitFor(() -> backend.store.clocks.size() == 1);
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(Store.num(backend.store.clocks.values().iterator().next().get("clockTime")));
            // Calendar uses the swapped default zone, so day 1 is read in local time; MONTH counts
            // from 0, hence the +1 below.
            assertEquals(1, when.get(Calendar.DAY_OF_MONTH));
            assertEquals(end.plusDays(1).getMonthValue(), when.get(Calendar.MONTH) + 1);
            // The clock is set for tomorrow and is not due, so no push is delivered.
            assertEquals(0, deliverPushes(backend, b));
        } finally {
            // Restores the zone even when an assertion fails, so later tests are not shifted.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void myAlarmsPlayAndCancelForBothSidesWithDoNotDisturb() throws Exception {
        long a = user(backend, "13800000000"), b = user(backend, "13800000001");
        signIn("13800000000");
        uploadVideo();
        // The single uploaded post's id is needed to add a video clock.
        long post = backend.store.userVideos.keySet().iterator().next();
        Application app = RuntimeEnvironment.getApplication();
        // Both clocks go to b at the current minute, without b being a friend.
        await(cb -> ServiceApi.addClockOfVideo(app, String.valueOf(b), post, now(), cb));
        await(cb -> ServiceApi.addClockOfVoice(app, String.valueOf(b), "http://127.0.0.1/a.wav", 10, "", 4, now(), cb));
        AnnoyListActivity mine = Robolectric.buildActivity(AnnoyListActivity.class).setup().get();
        ListView rows = mine.findViewById(R.id.lv_annoy_list_content);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Row 0 holds the voice clock, shown with its 4-second length as 00:04.
        View voiceRow = rows.getAdapter().getView(0, null, rows);
        assertEquals("00:04", text(voiceRow, R.id.tv_audio_time_long));
        voiceRow.findViewById(R.id.imv_audio_bar).performClick();
        assertEquals("http://127.0.0.1/a.wav", shadowOf(mine).getNextStartedActivity().getStringExtra("audio_path"));
        // Playing the video row starts a player that gets the upload's cover image as its first
        // frame.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.imv_play).performClick();
        Intent play = shadowOf(mine).getNextStartedActivity();
        assertEquals("http://127.0.0.1/v.jpg", play.getStringExtra("first_frame_image_path"));

        // Do-not-disturb is stored in the "app_config" preferences.
        mine.findViewById(R.id.imv_disturb_switch).performClick();
        assertTrue(app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("undisturb_open", false));

        voiceRow.findViewById(R.id.imv_delete_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // After the confirmed delete, only the video clock is left in the sender's list.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        signIn("13800000001");
        // The receiver's side also counts one clock, so the cancelled voice clock is gone for
        // both.
        assertEquals(1, new JSONObject(await(cb -> ServiceApi.getMyClock(app, 1, 5, cb))).getInt("count"));
        // Only the remaining clock is delivered.
        assertEquals(1, deliverPushes(backend, b));
    }
}
