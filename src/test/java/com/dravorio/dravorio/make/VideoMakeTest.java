/*
 * Robolectric tests drive the video-making screens against a TestBackend started before each test
 * and stopped after, with external storage marked mounted and Media.install() run first. Most
 * tests move from screen to screen the way the app does: they read the intent the current activity
 * started and build the target activity from it. Recording tests feed sound through a paced
 * ShadowAudioRecord source, which tearDown clears. The uploader tests catch the Handler messages a
 * MediaUploader posts to the main looper.
 */
package com.dravorio.dravorio.make;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import app.api.ServiceApi;
import app.camera.CameraHelper;
import app.media.MediaLibrary;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.recorder.AudioRecorder;
import com.dravorio.dravorio.util.MediaUploader;
import com.dravorio.dravorio.video.album.video.activity.VideoAlbumActivity;
import com.dravorio.dravorio.video.album.video.activity.VideoChooseActivity;
import com.dravorio.dravorio.video.beautify.activity.VideoBeautifyActivity;
import com.dravorio.dravorio.video.record.activity.VideoRecorderActivity;
import com.dravorio.dravorio.video.album.photo.activity.ImageAlbumActivity;
import com.dravorio.dravorio.view.AddVideoDescripeActivity;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.VideoBeautifiedActivity;

import http.HttpCallback;
import exception.HttpException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Making a video: pick or record, beautify, preview, describe, upload and publish. */
@RunWith(RobolectricTestRunner.class)
public class VideoMakeTest {

    /**
     * Replaced mid-test by uploadToAnUnreachableStoreReportsFailure, which stops it and starts a
     * new one so that tearDown still stops a running backend.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Media.install();
        backend = TestBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clears any source pacedMicrophone installed, so a later test in the same process does
        // not inherit it.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Waits because screens may start the next activity from a callback, then consumes the intent,
     * so a second call returns the activity started after it.
     */
    private static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void clickItem(AbsListView list, int position) {
        // Builds the row through the adapter with a null convertView and passes the position as
        // the id too, so the click listener fires whether or not the list has laid out its
        // children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void previewOfAVideoThatCannotBePreparedOffersNoPlay() {
        // A path with no file behind it, so the player the preview prepares once its surface is
        // ready cannot be prepared.
        VideoBeautifiedActivity preview = Robolectric.buildActivity(VideoBeautifiedActivity.class,
                new Intent().putExtra("video_path", "/nowhere/gone.mp4")).setup().get();
        TextureView texture = preview.findViewById(R.id.preview_video);
        // Calls the listener directly, since no real surface is created under Robolectric;
        // preparing the player starts only here.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 480);
        assertEquals(View.GONE, preview.findViewById(R.id.previre_play).getVisibility());
    }

    @Test
    public void pickedVideoIsCroppedBeautifiedAndPreviewed() throws Exception {
        // One clip in a "Camera" folder with a matching MediaStore row, so the album shows exactly
        // one folder holding one video.
        File clip = Media.file("DCIM/Camera/clip.mp4", 3000);
        Media.row("video", "mime_type", "video/mp4", "bucket_display_name", "Camera", "_data", clip.getPath(),
                "duration", 5000L, "resolution", "1280x720");
        VideoAlbumActivity album = Robolectric.buildActivity(VideoAlbumActivity.class).setup().get();
        AbsListView folders = album.findViewById(R.id.local_album_listview);
        // The folder adapter is set only after the media scan finishes, so clicking earlier would
        // find no adapter.
        waitFor(() -> folders.getAdapter() != null);
        clickItem(folders, 0);
        VideoChooseActivity choose = Robolectric.buildActivity(VideoChooseActivity.class, next(album)).setup().get();
        clickItem(choose.findViewById(R.id.local_video_gridview), 0);

        Intent beautify = next(choose);
        assertEquals(VideoBeautifyActivity.class.getName(), beautify.getComponent().getClassName());
        // The chooser hands beautify a copy named with a "square-" prefix that must hold the same
        // bytes as the picked clip.
        File square = new File(beautify.getStringExtra("path"));
        assertEquals("square-clip.mp4", square.getName());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(square.toPath()));

        VideoBeautifyActivity screen = Robolectric.buildActivity(VideoBeautifyActivity.class, beautify).setup().get();
        screen.findViewById(R.id.tv_next).performClick();
        Intent preview = next(screen);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        // Pressing next on the beautify screen must write a non-empty output and pass its path as
        // video_path to the preview.
        assertTrue(new File(preview.getStringExtra("video_path")).length() > 0);

        screen.findViewById(R.id.tv_back).performClick();
        // Hands the chooser the beautify intent with whatever result code the back button set,
        // which makes the chooser delete its square copy.
        shadowOf(choose).receiveResult(beautify, shadowOf(screen).getResultCode(), null);
        // The deletion is waited for, and the original clip must survive it.
        waitFor(() -> !square.exists());
        assertTrue(clip.exists());
    }

    @Test
    public void aDeletedVideoIsNoLongerListed() throws Exception {
        File gone = Media.file("DCIM/Camera/gone.mp4", 3000);
        // Parents "Camera" and "Movies" become two bucket names, so the first album lists two
        // folders.
        for (File clip : new File[]{gone, Media.file("Movies/kept.mp4", 3000)})
            Media.row("video", "mime_type", "video/mp4", "bucket_display_name", clip.getParentFile().getName(),
                    "_data", clip.getPath(), "duration", 5000L, "resolution", "1280x720");
        // Pass one expects two folders and then deletes gone.mp4; pass two builds a fresh album
        // that must drop the folder whose only file is missing. Deleting again on pass two only
        // returns false.
        for (int folders : new int[]{2, 1}) {
            ActivityController<VideoAlbumActivity> album = Robolectric.buildActivity(VideoAlbumActivity.class).setup();
            AbsListView list = album.get().findViewById(R.id.local_album_listview);
            waitFor(() -> list.getAdapter() != null);
            assertEquals(folders, list.getAdapter().getCount());
            gone.delete();
            if (folders == 1) {
                // Destroying the second album must also empty the shared MediaLibrary folder map.
                album.pause().stop().destroy();
                assertTrue(MediaLibrary.getInstance().getVideosByFolder().isEmpty());
            }
        }
    }

    /** A microphone that delivers a read (2048 bytes, about 23 ms) about every 20 ms. */
    private static void pacedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep paces reads for the recorder; returning size reports a full buffer
                    // without writing to it.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Lets an interrupted reader end at once with zero bytes instead of failing.
                    return 0;
                }
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The array is never written, so passing null is enough; the short count is
                // reported as is.
                return readInByteArray(null, offset, size, blocking);
            }
        });
    }

    @Test
    public void recordedVideoGoesToBeautify() throws Exception {
        pacedMicrophone();
        // A back-facing camera at index 0 gives the recorder a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class).setup().get();
        // Next before any recording must go to the photo album; the intent is consumed here, so
        // the one read after recording is beautify's.
        recorder.findViewById(R.id.tv_next).performClick();
        assertEquals(ImageAlbumActivity.class.getName(),
                shadowOf(recorder).getNextStartedActivity().getComponent().getClassName());
        recorder.findViewById(R.id.btnRecord).performClick();
        CameraHelper helper = ReflectionHelpers.getField(recorder, "cameraHelper");
        Camera camera = ReflectionHelpers.getField(helper, "camera");
        // A YUV 4:2:0 preview frame takes 1.5 bytes per pixel, so a 640x480 preview would get
        // 460800-byte buffers.
        int[] size = helper.getPreviewSize();
        for (int i = 0; i < 3; i++)
            shadowOf(camera).invokePreviewCallback(new byte[size[0] * size[1] * 3 / 2]);
        // At about 20 ms per read, 200 ms lets roughly ten reads arrive before recording stops.
        Thread.sleep(200);
        recorder.findViewById(R.id.btnRecord).performClick();

        Intent beautify = shadowOf(recorder).getNextStartedActivity();
        assertEquals(VideoBeautifyActivity.class.getName(), beautify.getComponent().getClassName());
        byte[] made = Files.readAllBytes(new File(beautify.getStringExtra("path")).toPath());
        assertEquals("RIFF", new String(made, 0, 4, "US-ASCII"));
        // More than the 44-byte WAV header plus one 2048-byte read proves microphone data reached
        // the file.
        assertTrue("the microphone's sound is in the file", made.length > 44 + 2048);
    }

    /**
     * Registers and logs in a fixed user, then opens the description screen for the given video, a
     * 5 s length and an optional first-frame path.
     */
    private AddVideoDescripeActivity describe(File video, String frame) throws Exception {
        TestBackend.register(backend, "13700000012", "secret12");
        login();
        Intent intent = new Intent().putExtra("video_path", video.getPath()).putExtra("video_time_long", 5)
                .putExtra("first_frame_image_path", frame);
        return Robolectric.buildActivity(AddVideoDescripeActivity.class, intent).setup().get();
    }

    private static void login() {
        // An array so the anonymous callback can set it; a failed login leaves it false and
        // waitFor keeps waiting.
        boolean[] loggedIn = {false};
        ServiceApi.login(RuntimeEnvironment.getApplication(), "13700000012", "secret12", new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                loggedIn[0] = true;
            }

            @Override
            public void onFailure(HttpException error, int status, Exception e) {
            }
        });
        waitFor(() -> loggedIn[0]);
    }

    @Test
    public void privateVideoIsUploadedAndPublished() throws Exception {
        // The size is the one checked later against the stored videoSize.
        File video = Media.file("com.dravorio/tmp/.video/made.mp4", 2_500_000);
        AddVideoDescripeActivity screen = describe(video, null);
        ((EditText) screen.findViewById(R.id.input_video_description)).setText("海边");
        screen.findViewById(R.id.imv_private_switch).performClick();
        screen.findViewById(R.id.btn_submit_ensure).performClick();
        // Submitting only opens a confirmation dialog; the upload starts from its confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        assertEquals(HomeActivity.class.getName(), next(screen).getComponent().getClassName());
        // Takes the first entry, so it relies on the store holding exactly one post.
        Map<String, Object> post = backend.store.userVideos.values().iterator().next();
        assertEquals(1, post.get("privateFlag"));
        Map<String, Object> v = backend.store.videos.values().iterator().next();
        assertEquals("海边", v.get("title"));
        assertEquals(2_500_000L, v.get("videoSize"));
        // The stored videoUrl must serve back exactly the bytes of the local file.
        try (InputStream in = new URL((String) v.get("videoUrl")).openStream()) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void voiceNoteIsPostedOnceWhenAFailedPostIsSentAgainWithoutItsFrame() throws Exception {
        File video = Media.file("com.dravorio/tmp/.video/made.mp4", 1000);
        // The first-frame path names a file that does not exist.
        AddVideoDescripeActivity screen = describe(video, video.getParent() + "/gone.jpg");
        pacedMicrophone();
        View record = screen.findViewById(R.id.imv_audio_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs the main-looper work the touch posted, so recording is under way before real time
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the paced microphone real time to deliver reads on its own thread.
        Thread.sleep(200);
        // Moves the main looper's clock 3 s ahead so any timed work of the screen runs before the
        // finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.input_video_description)).setText("有声");
        // Clears under the store's monitor, since the backend may be serving requests on other
        // threads.
        synchronized (backend.store) {
            backend.store.sessions.clear(); // the session ran out: the first post fails
        }
        // Pass 0 submits with no session and waits for the progress dialog to close, then logs in
        // again; pass 1 resends the same post, which must succeed.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.btn_submit_ensure).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            if (i == 0) {
                waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
                login();
            }
        }
        assertEquals(HomeActivity.class.getName(), next(screen).getComponent().getClassName());
        long settled = System.currentTimeMillis() + 2000; // every upload has answered by then
        waitFor(() -> System.currentTimeMillis() > settled);
        // Exactly one video record means the retry did not post the voice note a second time.
        assertEquals(1, backend.store.videos.size());
        // The stored audioUrl must serve a RIFF file, the recorded note.
        try (InputStream in = new URL((String) backend.store.videos.values().iterator().next().get("audioUrl")).openStream()) {
            assertEquals("RIFF", new String(in.readAllBytes(), 0, 4, "US-ASCII"));
        }
    }

    @Test
    public void leavingWhileRecordingStopsTheMicrophoneAndReleasesThePlayer() throws Exception {
        pacedMicrophone();
        ActivityController<AddVideoDescripeActivity> screen = Robolectric.buildActivity(AddVideoDescripeActivity.class,
                new Intent().putExtra("video_path", "made.mp4")).setup();
        screen.get().findViewById(R.id.imv_audio_record)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs the posted work so the recorder is actually recording before destroy.
        shadowOf(Looper.getMainLooper()).idle();
        screen.destroy();
        assertFalse(((AudioRecorder) ReflectionHelpers.getField(screen.get(), "audioRecorder")).isRecording());
        MediaPlayer player = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
        // END is the state a shadowed player reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void emptyTitleIsRefused() throws Exception {
        AddVideoDescripeActivity screen = describe(Media.file("com.dravorio/tmp/.video/made.mp4", 1000), null);
        ((EditText) screen.findViewById(R.id.input_video_description)).setText("  ");
        screen.findViewById(R.id.btn_submit_ensure).performClick();
        assertEquals("请输入视频文字描述", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(backend.store.videos.isEmpty());
    }

    /** Messages a MediaUploader sends, on the main looper. */
    private static List<Message> upload(String path) {
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies each message, since the looper recycles the original once handleMessage
                // returns.
                got.add(Message.obtain(msg));
            }
        };
        new MediaUploader(handler, MediaUploader.MediaType.Video).startUpload(path);
        // Stops waiting at the first message other than 103, which is the code for progress.
        waitFor(() -> !got.isEmpty() && got.get(got.size() - 1).what != 103);
        return got;
    }

    @Test
    public void uploadReportsProgressPerPartThenTheFetchableUrl() throws Exception {
        File video = Media.file("v.mp4", 2_500_000);
        List<Message> got = upload(video.getPath());
        // Three progress messages and one final message: 1*100/3 truncates to 33, 2*100/3 to 66,
        // and the last part gives 100.
        assertEquals(4, got.size());
        int[] percents = {33, 66, 100};
        for (int i = 0; i < 3; i++) {
            assertEquals(103, got.get(i).what);
            assertEquals(percents[i], got.get(i).arg1);
        }
        assertEquals(104, got.get(3).what);
        // The final message's obj is a URL that must serve the uploaded bytes.
        try (InputStream in = new URL((String) got.get(3).obj).openStream()) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void uploadToAnUnreachableStoreReportsFailure() throws Exception {
        File video = Media.file("v.mp4", 1000);
        backend.stop();
        List<Message> got = upload(video.getPath());
        // Only the last message is checked, since progress messages may come before the failure.
        assertEquals(109, got.get(got.size() - 1).what);
        backend = TestBackend.start();
    }
}
