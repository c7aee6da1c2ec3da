/*
 * Exercises the anchor flow against a test backend: the choose screen lists packaged and bought
 * anchors, a bought one opens the edit screen, and that screen records parts from a fake drawing
 * surface and the shadow microphone. Each test starts from setUp, which mounts storage, grants the
 * microphone, starts the backend and signs in one user; tearDown stops the backend. Recording is
 * driven by raw touch events on the record button, with real sleeps so recorded audio accumulates
 * and main-looper idles so posted UI work runs. Results are checked through the started intents
 * and the WAV files the recorder leaves behind.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.view.AnchorEditActivity;
import com.dravorio.dravorio.view.ChooseAnchorActivity;
import com.dravorio.dravorio.view.ExhibitionActivity;
import com.dravorio.dravorio.view.VideoBeautifiedActivity;
import com.dravorio.dravorio.widget.VideoProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Anchors: the packaged and the bought ones listed, one recorded from its frames and the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetDirs.class)
public class AnchorTest {

    /**
     * Started fresh for every test and stopped in tearDown, so each test sees an empty store.
     */
    private Backend backend;
    /**
     * Id of the signed-in user, passed to purchases and compared with the buyer id the purchase
     * screen receives.
     */
    private long me;

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted and RECORD_AUDIO be granted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SceneSupport.realTimeMicrophone();
        backend = TestBackend.start();
        me = MsgSupport.user(backend, "13800000031");
        MsgSupport.signIn("13800000031");
    }

    @After
    public void tearDown() {
        // Clears the microphone source set up in setUp so it does not carry into the next test.
        ShadowAudioRecord.clearSource();
        backend.stop();
    }

    /**
     * Blocks until the activity has started another one, then removes that intent so the next call
     * sees only a later start.
     */
    private static Intent next(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Returns 0 while the list has no adapter yet, so polling with waitFor works before the
     * backend answers.
     */
    private static int count(Activity a, int list) {
        RecyclerView.Adapter adapter = ((RecyclerView) a.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Sends one touch at (1,1) with equal down and event times; the action alone decides whether
     * the recorder starts, stops or cancels.
     */
    private static void press(View button, int action) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** Hands the recorder a surface to draw its frames on. */
    private AnchorEditActivity showSurface(AnchorEditActivity anchor) {
        // The recorder draws on this SurfaceView, so the test hands it a holder of its own.
        SurfaceView surface = anchor.findViewById(R.id.imgPhoto);
        // Every lockCanvas call returns this one 480 by 480 in-memory canvas, so frames can be
        // drawn without a real display.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        // A dynamic proxy implements the whole SurfaceHolder interface; only lockCanvas is
        // answered and every other method returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        // Announces the proxy holder to each callback already registered on the shadow's fake
        // holder, as surface creation would.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        return anchor;
    }

    @Test
    public void boughtAnchorIsRecordedInTwoPartsAndMerged() throws Exception {
        // One purchase, so the private list is expected to hold exactly one anchor.
        SceneSupport.buy(backend, me, "1", "1");
        ChooseAnchorActivity choose = Robolectric.buildActivity(ChooseAnchorActivity.class).setup().get();
        assertEquals(2, count(choose, R.id.listPublicAnchor));
        // The bought anchors arrive from the backend asynchronously, so the test waits on the
        // count instead of reading it once.
        waitFor(() -> count(choose, R.id.listPrivateAnchor) == 1);
        choose.findViewById(R.id.btnSubmit).performClick();
        Intent edit = next(choose);
        // With nothing tapped, submitting opens the bought anchor, id 1, with its folder name.
        assertEquals(1, edit.getIntExtra("anchor", -1));
        assertEquals("anchor1", edit.getStringExtra("anchorFolder"));

        AnchorEditActivity anchor = showSurface(Robolectric.buildActivity(AnchorEditActivity.class, edit).setup().get());
        View record = anchor.findViewById(R.id.btnRecord);
        // Two parts, each held for 5.1 s of real time, about 10.2 s in all.
        for (int part = 0; part < 2; part++) {
            press(record, MotionEvent.ACTION_DOWN);
            Thread.sleep(5100);
            // Runs the timer updates queued during the sleep before the finger is lifted.
            shadowOf(Looper.getMainLooper()).idle();
            press(record, MotionEvent.ACTION_UP);
        }
        assertEquals(View.VISIBLE, anchor.findViewById(R.id.btnDelete).getVisibility());
        // Per the message, submit shows only once 10 s are recorded, which the two parts just
        // pass.
        assertEquals("shown from 10 s", View.VISIBLE, anchor.findViewById(R.id.btnSubmit).getVisibility());
        anchor.findViewById(R.id.btnSubmit).performClick();
        Intent preview = next(anchor);
        assertEquals(VideoBeautifiedActivity.class.getName(), preview.getComponent().getClassName());
        File merged = new File(preview.getStringExtra("video_path"));
        // Sums the audio data of every other file in the merged file's folder, taking 44 bytes of
        // WAV header from each.
        long parts = 0;
        for (File f : merged.getParentFile().listFiles())
            parts += f.equals(merged) ? 0 : f.length() - 44;
        // The parts together must exceed 2 * 88200 * 4 = 705600 data bytes.
        assertTrue(parts > 2 * 88200 * 4);
        // The merged data length must equal that sum exactly, so the merge carried over every
        // part's samples.
        assertEquals("both parts' sound", parts, merged.length() - 44);
    }

    @Test
    public void tappedBoughtAnchorIsEditedAndCancelDeleteAndLeavingEndItsParts() throws Exception {
        SceneSupport.buy(backend, me, "1", "1");
        // Two purchases, of products "1" and "2"; tapping the second public cell then opens folder
        // anchor2.
        SceneSupport.buy(backend, me, "1", "2");
        ChooseAnchorActivity choose = Robolectric.buildActivity(ChooseAnchorActivity.class).setup().get();
        waitFor(() -> count(choose, R.id.listPrivateAnchor) == 2);
        SceneSupport.cell(choose.findViewById(R.id.listPublicAnchor), 1).performClick();
        choose.findViewById(R.id.btnSubmit).performClick();
        Intent edit = next(choose);
        assertEquals("anchor2", edit.getStringExtra("anchorFolder"));

        ActivityController<AnchorEditActivity> screen = Robolectric.buildActivity(AnchorEditActivity.class, edit).setup();
        AnchorEditActivity anchor = showSurface(screen.get());
        View record = anchor.findViewById(R.id.btnRecord), delete = anchor.findViewById(R.id.btnDelete);
        press(record, MotionEvent.ACTION_DOWN);
        Thread.sleep(1000);
        // ACTION_CANCEL after 1 s of recording is expected to close the part just as lifting the
        // finger does.
        press(record, MotionEvent.ACTION_CANCEL);
        assertEquals("a cancelled touch ends the part", View.VISIBLE, delete.getVisibility());
        // Records two 200 ms parts; after the first, delete is pressed twice, with an idle between
        // the presses.
        for (int part = 0; part < 2; part++) {
            press(record, MotionEvent.ACTION_DOWN);
            Thread.sleep(200);
            press(record, MotionEvent.ACTION_UP);
            for (int i = 0; part == 0 && i < 2; i++) {
                delete.performClick();
                shadowOf(Looper.getMainLooper()).idle(); // lets the next click through
            }
        }
        // Below 1000 ms, the 1 s cancelled part no longer counts, and only the last 200 ms part
        // remains.
        assertTrue("only the part left", ((VideoProgressView) anchor.findViewById(R.id.recorderProgress)).getTime() < 1000);
        press(record, MotionEvent.ACTION_DOWN);
        Thread.sleep(200);
        // outputPath is read by reflection to find the file of the part now being recorded.
        File part = new File((String) ReflectionHelpers.getField(anchor, "outputPath"));
        // Destroying the screen mid-recording must still finish the file.
        screen.destroy();
        byte[] wav = Files.readAllBytes(part.toPath());
        // Bytes 40 to 43 of the WAV header hold the data length as a little-endian int; it must
        // equal the file length minus the 44-byte header.
        assertEquals("closed with its length", wav.length - 44,
                ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test
    public void anchorNotBoughtOpensThePurchase() throws Exception {
        ChooseAnchorActivity choose = Robolectric.buildActivity(ChooseAnchorActivity.class).setup().get();
        // Waits for both packaged anchors before pressing submit, so the toast follows from no
        // purchase and not from an empty list.
        waitFor(() -> count(choose, R.id.listPublicAnchor) == 2);
        choose.findViewById(R.id.btnSubmit).performClick();
        assertEquals("还没有购买选择主播", ShadowToast.getTextOfLatestToast());
        RecyclerView list = choose.findViewById(R.id.listPublicAnchor);
        // Tapping the second public anchor without owning it starts the purchase screen.
        SceneSupport.cell(list, 1).performClick();
        Intent buy = next(choose);
        assertEquals(ExhibitionActivity.class.getName(), buy.getComponent().getClassName());
        // The purchase intent carries type 1, product "2" for that cell and the current user as
        // buyer.
        assertEquals(1, buy.getIntExtra("type", 0));
        assertEquals("2", buy.getStringExtra("productId"));
        assertEquals(me, buy.getLongExtra("buyUser", 0));
    }
}
