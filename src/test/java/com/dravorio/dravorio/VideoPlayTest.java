/*
 * Exercises the video player screens against a local test backend. setUp registers two users,
 * signs in the first, and uploads a video post with two comments through the app's own API client.
 * It also gives the video URL a 20-second duration in Robolectric's MediaPlayer shadow. The tests
 * then drive playback, danmaku drawing and EventBus pushes, the alarm-video confirmation and the
 * remembered danmaku switch, a second player activity with a missing file, and the convert
 * wrapper's pause and resume. call and waitFor bring the asynchronous HTTP callbacks onto the main
 * looper, and drawnTexts records what a view draws by intercepting Canvas.drawText.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import app.api.ServiceApi;
import app.model3.KeyValue;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.view.CopyOfVideoPlayActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;
import com.dravorio.dravorio.widget.SubtitleTextView;
import com.dravorio.dravorio.widget.TextureVideoView;
import com.renrelor.video.jniinterface.VideoConvert;

import de.greenrobot.event.EventBus;
import exception.HttpException;
import http.HttpCallback;
import media.VideoPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

    /**
     * Playback of this URL works under the MediaPlayer shadow only because setUp registers media
     * info for exactly this data source.
     */
    static final String VIDEO_URL = "http://media.example/video/1.mp4";

    Backend backend;
    Context app;
    /**
     * Id of the post uploaded in setUp; the player intents pass it as a string extra, and the
     * danmaku push is matched against it.
     */
    long postId;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // Both accounts exist before login; the second one becomes the alarm receiver in the
        // second test.
        TestBackend.register(backend, "13900000001", "pw1");
        TestBackend.register(backend, "13900000002", "pw2");
        login(app, "13900000001", "pw1");
        // uploadVideo answers with the new post's JSON, and its id field becomes postId. If the
        // upload fails, call returns null and the JSONObject constructor throws, which fails the
        // setup.
        postId = new JSONObject(call(cb -> ServiceApi.uploadVideo(app, "t", "字幕", true, VIDEO_URL, "", "", 1, 20, cb)))
                .getLong("id");
        call(cb -> ServiceApi.addVideoComment(app, postId, "第一条", null, cb));
        call(cb -> ServiceApi.addVideoComment(app, postId, "第二条", null, cb));
        // MediaInfo(20000, 0) means a 20000 ms duration with no preparation delay. That is why the
        // progress bar max below is 20000 and why playback reaches its end within the 25 s idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO_URL), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs a request through the app's HTTP client and returns the body of its answer (null on failure). */
    static String call(Consumer<HttpCallback> request) {
        // One-element arrays let the anonymous callback hand results back to the enclosing method.
        final String[] body = new String[1];
        final boolean[] done = new boolean[1];
        request.accept(new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                body[0] = t;
                done[0] = true;
            }

            @Override
            public void onFailure(HttpException e, int status, Exception ex) {
                // A failure still sets done, so the wait ends and null is returned instead of
                // timing out after 30 s.
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return body[0];
    }

    static void login(Context app, String mobile, String password) {
        call(cb -> ServiceApi.login(app, mobile, password, cb));
    }

    /** The texts the view draws now. */
    static Set<String> drawnTexts(View view) {
        final Set<String> texts = new HashSet<>();
        // The Canvas subclass overrides only the drawText(String, float, float, Paint) overload;
        // text drawn through other overloads is not recorded. The bitmap takes the view's current
        // size, so the view must already be laid out with a non-zero size.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Lets time pass until the danmaku view has drawn all the texts. */
    static void waitForDanmakus(View view, String... texts) {
        Set<String> seen = new HashSet<>();
        waitFor(() -> {
            // Each poll advances the looper by 200 ms so the danmaku view moves on. Texts may show
            // up in different frames, so they are collected across polls instead of all being
            // required in one frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            seen.addAll(drawnTexts(view));
            return seen.containsAll(Arrays.asList(texts));
        });
    }

    @Test
    public void playsTheVideoWithSubtitleAndDanmakusAndClosesAtTheEnd() {
        // The final isFinishing assertion relies on the auto_finish extra set here.
        Intent intent = new Intent(app, VideoPlayActivity.class).putExtra("video_path", VIDEO_URL)
                .putExtra("first_frame_image_path", "").putExtra("video_id", String.valueOf(postId))
                .putExtra("subtitle", "字幕").putExtra("auto_finish", true);
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        SubtitleTextView subtitle = activity.findViewById(R.id.textViewSubtitle);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertTrue(subtitle.scrolling);

        TextureVideoView video = activity.findViewById(R.id.preview_video);
        // The first tap starts preparation; the 1 s idle lets the shadow finish preparing, after
        // which the state is PLAYING.
        video.performClick();
        assertEquals(TextureVideoView.PlayState.PREPARING, video.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TextureVideoView.PlayState.PLAYING, video.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.previre_play).getVisibility());
        ProgressBar progress = activity.findViewById(R.id.progress_progressbar);
        // The max equals the 20000 ms duration registered in setUp.
        assertEquals(20000, progress.getMax());
        assertTrue(progress.getProgress() > 0);

        View danmaku = activity.findViewById(R.id.sv_danmaku);
        waitForDanmakus(danmaku, "第一条", "第二条");
        // a danmaku pushed for this video joins; one for another video does not
        EventBus.getDefault().post(new KeyValue("推送弹幕", String.valueOf(postId)));
        EventBus.getDefault().post(new KeyValue("别的视频", String.valueOf(postId + 100)));
        waitForDanmakus(danmaku, "推送弹幕");
        // This is checked after the matching push has been drawn, so the other push had the same
        // time to appear.
        assertFalse(drawnTexts(danmaku).contains("别的视频"));

        // A tap while playing pauses. The next tap resumes, and 25 s of looper time carries
        // playback past its 20 s end.
        video.performClick();
        assertEquals(TextureVideoView.PlayState.PAUSE, video.getState());
        video.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmVideoNotifiesTheSenderAndDanmakuSwitchIsRemembered() {
        // Finds the second user's id in the backend's user store by matching its mobile number.
        long receiver = Long.parseLong(String.valueOf(backend.store.users.values().stream()
                .filter(u -> "13900000002".equals(u.get("mobile"))).findFirst().get().get("userId")));
        call(cb -> ServiceApi.addClockOfVideo(app, String.valueOf(receiver), postId, "2030-1-1 8:0:0", cb));
        // The clock just added is the only one in the store, so the first key is its id.
        long clockId = backend.store.clocks.keySet().iterator().next();
        // The video is watched as the receiver, that is, the second user.
        login(app, "13900000002", "pw2");

        Intent intent = new Intent(app, VideoPlayActivity.class).putExtra("video_path", VIDEO_URL)
                .putExtra("video_id", String.valueOf(postId)).putExtra("isAnnoy", true)
                .putExtra("clockId", String.valueOf(clockId));
        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        Button confirm = activity.findViewById(R.id.btn_confirm);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        confirm.performClick();
        // The confirm request goes over HTTP, so the test waits for the button text to change
        // before checking that the backend marked the clock noticed.
        waitFor(() -> "已通知对方".contentEquals(confirm.getText()));
        assertEquals(true, backend.store.clocks.get(clockId).get("noticed"));

        // Turning danmaku off hides the view and persists: a new activity built from the same
        // intent starts with the switch unselected.
        activity.findViewById(R.id.btn_danmu_ctrl).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.sv_danmaku).getVisibility());
        VideoPlayActivity next = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        assertFalse(next.findViewById(R.id.btn_danmu_ctrl).isSelected());
    }

    @Test
    public void copyOfVideoPlayActivityPlaysAndPauses() {
        Intent intent = new Intent(app, CopyOfVideoPlayActivity.class).putExtra("video_path", VIDEO_URL);
        CopyOfVideoPlayActivity activity = Robolectric.buildActivity(CopyOfVideoPlayActivity.class, intent).setup().get();
        View play = activity.findViewById(R.id.previre_play);
        play.performClick();
        // Taps the video while it is still preparing; after the 1 s idle, both the play button and
        // the wait spinner must be hidden.
        activity.findViewById(R.id.preview_video).performClick(); // a tap while it prepares
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.waitPlayPrograss).getVisibility());
        // A tap while playing brings the play button back.
        activity.findViewById(R.id.preview_video).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());

        // No media info is registered for this path, so after the tap the play button stays
        // visible and the spinner stays hidden.
        intent.putExtra("video_path", "/sdcard/gone.mp4");
        CopyOfVideoPlayActivity missing = Robolectric.buildActivity(CopyOfVideoPlayActivity.class, intent).setup().get();
        missing.findViewById(R.id.previre_play).performClick();
        assertEquals(View.VISIBLE, missing.findViewById(R.id.previre_play).getVisibility());
        assertEquals(View.GONE, missing.findViewById(R.id.waitPlayPrograss).getVisibility());
    }

    @Test
    public void convertPlaybackResumesAfterPause() {
        VideoConvert convert = VideoConvert.getInstance(app);
        convert.playVideo(VIDEO_URL, null);
        convert.pauseVideo();
        convert.resumeVideo();
        // Reads VideoPlayer's static player field by reflection to check that resumeVideo
        // restarted playback.
        assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(VideoPlayer.class, "player")).isPlaying());
        convert.stopVideo();
    }
}
