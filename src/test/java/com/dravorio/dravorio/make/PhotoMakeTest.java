/*
 * Walks the picture-based video makers end to end under Robolectric: the photo movie built from an
 * album, the talking picture where each picture gets a recorded voice, the photo wall that feeds
 * it, and the music photo that pairs a cropped picture with a song. Each test writes real PNG
 * files on mounted external storage and lists them through the Media provider. A fake microphone
 * returns a full buffer every 20 ms, so recordings grow in real time. Screens are chained by
 * taking each started intent from the shadow activity and building the next activity from it.
 * Results are checked by reading the WAV header of the produced video_path and the temporary files
 * the app writes.
 */
package com.dravorio.dravorio.make;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import com.dravorio.dravorio.view.LocalAnnoyMusicActivity;
import com.dravorio.dravorio.view.MusicPhotoActivity;
import com.dravorio.dravorio.view.PhotoWallActivity;
import com.face.video.lib.jni.Wav;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import java.io.RandomAccessFile;
import java.util.Arrays;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.album.photo.activity.ImageAlbumActivity;
import com.dravorio.dravorio.video.album.photo.activity.ImageChooseActivity;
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.dorlenor.DorleNorManager;
import com.dravorio.dravorio.video.album.photo.view.PhotoItem;
import javax.microedition.khronos.egl.EGLContext;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Photo movies and talking pictures, made from pictures and a microphone made for the run. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMakeTest {

    @Before
    public void setUp() {
        // Tests write and read files under external storage, so it is reported as mounted; install
        // runs before any rows are added, so each test starts with an empty media store.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Media.install();
        // Each read blocks 20 ms and reports the whole requested size as read, so audio arrives at
        // a steady pace and a held button produces a recording that keeps growing.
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
        // Clearing the source keeps this microphone from reaching later tests.
        ShadowAudioRecord.clearSource();
    }

    private static ArrayList<String> pictures(int count) throws Exception {
        return pictures(count, 480, 480);
    }

    private static ArrayList<String> pictures(int count, int width, int height) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + ".png");
            f.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Each picture gets a different opaque colour so the files differ: i * 0x203040
            // changes all three channels with each index, and the OR sets full alpha.
            b.eraseColor(0xFF000000 | (i * 0x203040));
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getPath());
        }
        return paths;
    }

    /** A click on a view bound by ButterKnife, which takes clicks again once the main looper has run. */
    private static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A start can come after background work, so this polls until one is recorded and then pops
     * it, leaving the following start for the next call.
     */
    private static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The data size a WAV header gives, and the bytes that follow the header. */
    private static int[] wavSizes(String path) throws Exception {
        byte[] f = Files.readAllBytes(new File(path).toPath());
        // Bytes 40 to 43 of the standard 44-byte header hold the data chunk length, little-endian;
        // the second value is what the file really holds after the header, so the two agree only
        // once the header has been finalized.
        return new int[]{ByteBuffer.wrap(f, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(), f.length - 44};
    }

    @Test
    public void photoMovieIsMadeFromFourToSixPicturesOfAnAlbum() throws Exception {
        for (String p : pictures(7))
            Media.row("images", "_data", p, "mime_type", "image/png", "bucket_display_name", "DCIM");
        ImageAlbumActivity album = Robolectric.buildActivity(ImageAlbumActivity.class).setup().get();
        AbsListView folders = album.findViewById(R.id.local_album_listview);
        waitFor(() -> folders.getAdapter() != null);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        ImageChooseActivity choose = Robolectric.buildActivity(ImageChooseActivity.class, next(album)).setup().get();
        GridView grid = choose.findViewById(R.id.local_image_gridview);
        View complete = choose.findViewById(R.id.local_image_complete_btn);
        // Before the i-th click, i pictures are checked, so complete is enabled only from four
        // picks on; the seventh pick is refused with the limit toast, which leaves six picked.
        for (int i = 0; i < 7; i++) {
            assertEquals(i + " picked", i >= 4, complete.isEnabled());
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_image_checkbox).performClick();
        }
        assertEquals(choose.getString(R.string.hundred_check_image_num), ShadowToast.getTextOfLatestToast());
        complete.performClick();

        PhotoMovieActivity movie = Robolectric.buildActivity(PhotoMovieActivity.class, next(choose)).setup().get();
        movie.findViewById(R.id.tv_next).performClick();
        Intent preview = next(movie);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        int[] sizes = wavSizes(preview.getStringExtra("video_path"));
        // Six pictures at 2 s each, 44100 samples per second and 2 bytes per sample give 6 * 2 *
        // 44100 * 2 = 1,058,400 bytes of sound data.
        assertEquals("2 s per picture", 6 * 2 * 44100 * 2, sizes[0]);
        // The EGL in use keeps a map of pbuffer surfaces, and waiting for it to empty checks that
        // every offscreen surface made for the movie was released.
        Map<?, ?> pbuffers = ReflectionHelpers.getField(EGLContext.getEGL(), "surfaceSizes");
        waitFor(pbuffers::isEmpty);
        // The first template must carry a thumbnail and survive Java serialization; writeObject
        // throws if anything it holds is not serializable.
        PhotoItem template = DorleNorManager.getInstance(movie).getTemplates().get(0);
        assertTrue(template.getThumbnail() != null);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(template);
    }

    /** Holds the button until the microphone has given that many voices at least 2048 bytes each. */
    private static void hold(View button, int voices) {
        // Each voice is a file in this temporary audio folder, so counting the files of 2048 bytes
        // or more tells how many recordings hold enough sound.
        File dir = new File(Environment.getExternalStorageDirectory(), "com.dravorio/tmp/.audio");
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The count must match exactly, so an extra file left by an earlier hold would keep the
        // wait from ending.
        waitFor(() -> dir.listFiles() != null
                && Arrays.stream(dir.listFiles()).filter(f -> f.length() >= 2048).count() == voices);
        // The release comes only after the wait, so the recording it ends already holds the full
        // voice.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Depth-first search collects the views with the photo id in layout order, which is the order
     * of the pictures in the strip.
     */
    private static void photosIn(View v, List<View> found) {
        if (v.getId() == R.id.photo) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                photosIn(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    private TalkPictureActivity talkWithVoices(ArrayList<String> paths) {
        TalkPictureActivity talk = Robolectric.buildActivity(TalkPictureActivity.class,
                new Intent().putStringArrayListExtra("paths", paths)).setup().get();
        List<View> strip = new ArrayList<>();
        photosIn(talk.findViewById(R.id.rv_gallery), strip);
        // Picture i is selected and then recorded; the voices count includes every recording so
        // far, so it is i + 1.
        for (int i = 0; i < paths.size(); i++) {
            strip.get(i).performClick();
            hold(talk.findViewById(R.id.btnRecord), i + 1);
        }
        // The screen is returned only once its submit button has become visible.
        waitFor(() -> talk.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE);
        return talk;
    }

    @Test
    public void talkingPictureEncodesPicturesAndVoices() throws Exception {
        TalkPictureActivity talk = talkWithVoices(pictures(2));
        tap(talk.findViewById(R.id.btnSubmit));
        Intent preview = next(talk);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        int[] sizes = wavSizes(preview.getStringExtra("video_path"));
        // Each voice holds at least 2048 bytes, so two voices give a data size of at least 4096,
        // and the header must agree with the bytes actually written.
        assertTrue("both voices are in the video", sizes[0] >= 2 * 2048);
        assertEquals(sizes[1], sizes[0]);
    }

    @Test
    public void encoderIsClosedWhenAPictureFails() throws Exception {
        ArrayList<String> paths = pictures(2);
        TalkPictureActivity talk = talkWithVoices(paths);
        // The second picture is deleted only after both voices are recorded, so it fails during
        // encoding.
        new File(paths.get(1)).delete();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing picture decodes to null, as on a device
        tap(talk.findViewById(R.id.btnSubmit));
        File dir = new File(Environment.getExternalStorageDirectory(), "com.dravorio/tmp/.video");
        // With no preview started, the test shows that the encoder was closed by finding exactly
        // one video file whose header size matches its content after the 44-byte header.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1
                && dir.listFiles()[0].length() > 44 && sizesMatch(dir.listFiles()[0]));
        // A failed encode must not go on to the preview screen.
        assertEquals(null, shadowOf(talk).getNextStartedActivity());
    }

    @Test
    public void cancelledHoldStopsTheRecording() throws Exception {
        TalkPictureActivity talk = Robolectric.buildActivity(TalkPictureActivity.class,
                new Intent().putStringArrayListExtra("paths", pictures(1))).setup().get();
        View record = talk.findViewById(R.id.btnRecord);
        long t = SystemClock.uptimeMillis();
        // A press that is cancelled rather than released must still end the recording, leaving the
        // strip enabled and the play button shown.
        record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertTrue("the strip takes taps again", talk.findViewById(R.id.rv_gallery).isEnabled());
        assertEquals(View.VISIBLE, talk.findViewById(R.id.btnPlay).getVisibility());
    }

    /**
     * Returns false while the file is too short or cannot be read, so waitFor keeps polling
     * instead of stopping on an exception.
     */
    private static boolean sizesMatch(File f) {
        try {
            int[] s = wavSizes(f.getPath());
            return s[0] == s[1];
        } catch (Exception e) {
            return false;
        }
    }

    /** Pictures of 800x600 on external storage, listed in the media store. */
    private static ArrayList<String> gallery(int count) throws Exception {
        ArrayList<String> paths = pictures(count, 800, 600);
        for (String p : paths)
            Media.row("images", "_data", p, "mime_type", "image/png");
        return paths;
    }

    private static void pick(Activity wall, int... positions) {
        GridView grid = wall.findViewById(R.id.photo_wall_grid);
        // Positions are adapter positions, and each is clicked on a freshly built item view.
        for (int p : positions)
            grid.getAdapter().getView(p, null, grid).findViewById(R.id.photo).performClick();
    }

    @Test
    public void photoWallSquaresThePicksForTalkingPictures() throws Exception {
        gallery(5);
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class).setup().get();
        pick(wall, 0, 1, 2, 3);
        tap(wall.findViewById(R.id.textViewOk));
        Intent talk = next(wall);
        assertEquals(TalkPictureActivity.class.getName(), talk.getComponent().getClassName());
        ArrayList<String> squares = talk.getStringArrayListExtra("paths");
        assertEquals(4, squares.size());
        for (String square : squares) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(square, size);
            assertEquals(square, 480, size.outWidth);
            assertEquals(square, 480, size.outHeight);
        }
    }

    @Test
    public void photoWallSelectionLimits() throws Exception {
        // Built before any rows exist, so opening with an empty gallery must work.
        Robolectric.buildActivity(PhotoWallActivity.class).setup(); // an empty gallery opens
        ArrayList<String> paths = gallery(13); // the wall lists the newest (last) first
        // Topic mode, chosen by select_picture_for = 1, starts with paths[12] already selected;
        // since it sits at position 0, the pick at position 1 is paths[11], and the result lists
        // the earlier choice first.
        Intent forTopic = new Intent().putExtra("select_picture_for", 1)
                .putStringArrayListExtra("paths", new ArrayList<>(paths.subList(12, 13)));
        PhotoWallActivity topic = Robolectric.buildActivity(PhotoWallActivity.class, forTopic).setup().get();
        pick(topic, 1);
        tap(topic.findViewById(R.id.textViewOk));
        assertEquals(Arrays.asList(paths.get(12), paths.get(11)), shadowOf(topic).getResultIntent().getStringArrayListExtra("paths"));

        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class).setup().get();
        View ok = wall.findViewById(R.id.textViewOk);
        // In normal mode OK stays hidden until four pictures are picked.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        pick(wall, 0, 1, 2);
        assertEquals("talking pictures need four", View.INVISIBLE, ok.getVisibility());
        // This makes thirteen picks in all: the thirteenth is refused with the limit toast, and
        // twelve are sent on.
        pick(wall, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("最多选择12张照片哟", ShadowToast.getTextOfLatestToast());
        tap(ok);
        assertEquals(12, next(wall).getStringArrayListExtra("paths").size());
    }

    @Test
    public void musicPhotoTurnsThePictureToTheSong() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.wav");
        song.getParentFile().mkdirs();
        // The song is a WAV file whose data is 44100 * 2 zero bytes; it is listed in the audio
        // table and given a 1000 ms duration in the media player shadow so that it can be played.
        RandomAccessFile wav = Wav.create(song.getPath());
        wav.write(new byte[44100 * 2]);
        Wav.finish(wav, 1, 44100);
        Media.row("audio", "title", "song", "artist", "me", "_data", song.getPath(), "duration", 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(song)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        MusicPhotoActivity screen = Robolectric.buildActivity(MusicPhotoActivity.class).setup().get();
        // Choosing a photo starts a gallery pick and then a crop; the crop's output extra names
        // the file it should write, and the test puts a 400x400 picture there before returning
        // RESULT_OK.
        tap(screen.findViewById(R.id.areaChoosePhoto));
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pictures(1).get(0)))));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        File square = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        // Files.copy without options refuses an existing target, so this copy also requires that
        // the crop file does not exist yet.
        Files.copy(new File(pictures(1, 400, 400).get(0)).toPath(), square.toPath());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());

        tap(screen.findViewById(R.id.areaChooseMusic));
        // The music picker runs as its own activity from the started intent; clicking the first
        // song sets its result, which the test hands back to the music photo screen.
        Intent choose = shadowOf(screen).getNextStartedActivity();
        LocalAnnoyMusicActivity music = Robolectric.buildActivity(LocalAnnoyMusicActivity.class, choose).setup().get();
        ListView list = music.findViewById(R.id.lv_local_music);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(screen).receiveResult(choose, shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());

        tap(screen.findViewById(R.id.btnSubmit));
        Intent preview = next(screen);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        // The sound track's data equals the song's 88,200 bytes.
        assertEquals("the song is the sound track", 44100 * 2, wavSizes(preview.getStringExtra("video_path"))[0]);

        square.delete(); // a picture that no longer decodes: the wait and the song still end
        tap(screen.findViewById(R.id.btnSubmit));
        // After the decode fails, the screen must release its player, leaving the field null, and
        // dismiss the progress dialog; both fields are read by reflection.
        waitFor(() -> ReflectionHelpers.getField(screen, "mediaPlayer") == null
                && !((Dialog) ReflectionHelpers.getField(screen, "progressDialog")).isShowing());
    }
}
