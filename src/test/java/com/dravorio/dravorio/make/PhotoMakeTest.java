package com.dravorio.dravorio.make;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.album.photo.activity.PhotoMovieActivity;
import com.dravorio.dravorio.view.TalkPictureActivity;
import com.dravorio.dravorio.view.VideoBeautifiedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

/** Photo movies and talking pictures, made from pictures and a microphone made for the run. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMakeTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(20);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private static ArrayList<String> pictures(int count) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + ".png");
            f.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFF000000 | (i * 0x203040));
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getPath());
        }
        return paths;
    }

    private static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The data size a WAV header gives, and the bytes that follow the header. */
    private static int[] wavSizes(String path) throws Exception {
        byte[] f = Files.readAllBytes(new File(path).toPath());
        return new int[]{ByteBuffer.wrap(f, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), f.length - 44};
    }

    @Test
    public void photoMovieIsMadeAndPreviewed() throws Exception {
        Intent intent = new Intent().putStringArrayListExtra("paths", pictures(4));
        PhotoMovieActivity movie = Robolectric.buildActivity(PhotoMovieActivity.class, intent).setup().get();
        movie.findViewById(R.id.tv_next).performClick();
        Intent preview = next(movie);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        int[] sizes = wavSizes(preview.getStringExtra("video_path"));
        assertEquals("2 s per picture", 4 * 2 * 44100 * 2, sizes[0]);
    }

    private static void hold(View button, long millis) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        SystemClock.sleep(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private TalkPictureActivity talkWithVoices(ArrayList<String> paths) {
        TalkPictureActivity talk = Robolectric.buildActivity(TalkPictureActivity.class,
                new Intent().putStringArrayListExtra("paths", paths)).setup().get();
        for (int i = 0; i < paths.size(); i++) {
            ReflectionHelpers.callInstanceMethod(talk, "showPhoto", ReflectionHelpers.ClassParameter.from(int.class, i));
            hold(talk.findViewById(R.id.btnRecord), 150);
        }
        waitFor(() -> talk.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE);
        return talk;
    }

    @Test
    public void talkingPictureEncodesPicturesAndVoices() throws Exception {
        TalkPictureActivity talk = talkWithVoices(pictures(2));
        talk.findViewById(R.id.btnSubmit).performClick();
        Intent preview = next(talk);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        int[] sizes = wavSizes(preview.getStringExtra("video_path"));
        assertTrue("both voices are in the video", sizes[0] >= 2 * 2048);
        assertEquals(sizes[1], sizes[0]);
    }

    @Test
    public void encoderIsClosedWhenAPictureFails() throws Exception {
        ArrayList<String> paths = pictures(2);
        TalkPictureActivity talk = talkWithVoices(paths);
        new File(paths.get(1)).delete();
        talk.findViewById(R.id.btnSubmit).performClick();
        File dir = new File(Environment.getExternalStorageDirectory(), "com.dravorio/tmp/.video");
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1
                && dir.listFiles()[0].length() > 44 && sizesMatch(dir.listFiles()[0]));
        assertEquals(null, shadowOf(talk).getNextStartedActivity());
    }

    private static boolean sizesMatch(File f) {
        try {
            int[] s = wavSizes(f.getPath());
            return s[0] == s[1];
        } catch (Exception e) {
            return false;
        }
    }
}
