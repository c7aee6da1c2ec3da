/*
 * Covers the about screen's version and update flow, the terms screen, and the two full-screen
 * picture viewers, without any backend. The update case seeds the shared preferences that mark a
 * newer remote app, then checks that confirming the dialog queues one request with the download
 * manager. The picture tests write small PNGs into the cache directory and pass them as file URLs.
 * They then use waitFor until the image views hold a BitmapDrawable.
 */
package com.dravorio.dravorio.account;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravorio.dravorio.ImageViewerActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.ServiceClauseActivity;
import com.dravorio.dravorio.customview.ScaleImageView;
import com.dravorio.dravorio.view.AboutDravorioActivity;
import com.dravorio.dravorio.view.PicturesViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

/** About and update, the terms, and the full-screen picture viewers. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndDownloadsANewerOne() {
        AboutDravorioActivity current = Robolectric.buildActivity(AboutDravorioActivity.class).setup().get();
        // With no update preferences set, the screen shows the app version and the up-to-date
        // text.
        assertEquals("1.0", text(current, R.id.tv_dravorio_version));
        assertEquals("当前是最新版本", text(current, R.id.tv_need_update));

        // as the home screen's version check leaves it when the server has a newer app
        RuntimeEnvironment.getApplication().getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE).edit()
                .putBoolean("new_remote_app_ver", true).putString("new_remote_app_vname", "2.0")
                .putString("new_remote_app_content", "修复了若干问题")
                .putString("new_remote_app_url", "http://127.0.0.1:9/dravorio-2.0.apk").commit();
        // Built after the preferences are written, so this activity sees them.
        AboutDravorioActivity activity = Robolectric.buildActivity(AboutDravorioActivity.class).setup().get();
        assertEquals("2.0", text(activity, R.id.tv_need_update));
        activity.findViewById(R.id.rl_update_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
        ShadowDownloadManager.reset(); // the first request then gets id 0
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run before the download manager is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request must be queued, and it carries the URL stored in the preferences.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://127.0.0.1:9/dravorio-2.0.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void termsShowTheClauseText() {
        ServiceClauseActivity activity = Robolectric.buildActivity(ServiceClauseActivity.class).setup().get();
        assertTrue(text(activity, R.id.tv_clause).startsWith("Dravorio 服务条款"));
    }

    private static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }

    @Test
    public void avatarIsShownFullScreenUntilBack() throws Exception {
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent().putExtra("image_path", picture("avatar.png"))).setup().get();
        ScaleImageView image = (ScaleImageView) activity.findViewById(R.id.imv_image);
        // The image loads asynchronously; a BitmapDrawable shows the file was decoded.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void topicPicturesArePagedFromTheTappedOne() throws Exception {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(picture("p1.png"), picture("p2.png"), picture("p3.png")));
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<PicturesViewActivity> screen = Robolectric.buildActivity(PicturesViewActivity.class, new Intent()
                .putStringArrayListExtra("topic_picture_urls", urls).putExtra("topic_picture_click_index", 1))
                .setup();
        PicturesViewActivity activity = screen.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Paging starts at the tapped index 1, the second of three pictures.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Walks from the fragment's root view to the first child of its first child, which is the
        // PhotoView; this depends on that exact nesting.
        PhotoView shown = (PhotoView) ((ViewGroup) ((ViewGroup) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()).getChildAt(0)).getChildAt(0);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        // turned: the pages come back from the saved state, each with its own picture
        activity = screen.recreate().get();
        // After recreation, the adapter's getItem would make new fragments, so the restored
        // fragment is looked up by the tag FragmentPagerAdapter gives it: android:switcher:<pager
        // id>:<position>.
        PhotoView again = (PhotoView) ((ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_viewpager + ":2").getView()).getChildAt(0)).getChildAt(0);
        waitFor(() -> again.getDrawable() instanceof BitmapDrawable);
        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
