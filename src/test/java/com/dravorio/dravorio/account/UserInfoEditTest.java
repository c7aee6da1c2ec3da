/*
 * Drives the profile editor under Robolectric against a fresh backend with one signed-in user per
 * test, then reads the backend's stored user record to see what a submit actually saved. The edit
 * helper opens the screen, checks that the nickname field was filled from the user, and then
 * overwrites it. pickAvatar answers the gallery pick with a PNG written to the cache directory.
 * The tests cover a full save with an uploaded avatar and the broadcast that follows, an upload to
 * a base URL that serves nothing, a server error when the avatar is set, and a blank nickname.
 */
package com.dravorio.dravorio.account;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.view.UserInfoEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Editing the profile: nickname, gender, signature and the avatar (uploaded to the OSS stand-in). */
@RunWith(RobolectricTestRunner.class)
public class UserInfoEditTest {

    private Backend backend;
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        user = Session.login(backend, "13500000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Opens the editor and, before typing, checks that the nickname field holds the signed-in
     * user's nickname, which shows the screen loaded the profile.
     */
    private UserInfoEditActivity edit(String nickname) {
        UserInfoEditActivity activity = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
        EditText input = (EditText) activity.findViewById(R.id.et_nickname);
        assertEquals(user.getNickName(), input.getText().toString());
        input.setText(nickname);
        return activity;
    }

    private static void pickAvatar(UserInfoEditActivity activity) throws Exception {
        // The picked image is a real 300x200 PNG, so the screen has actual image data to decode
        // and upload.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.imv_icon).performClick();
        // The icon click must start an activity for result with ACTION_PICK; its intent is
        // answered with the file's URI, as if the user had chosen that picture.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void profileAndPickedAvatarAreSaved() throws Exception {
        UserInfoEditActivity activity = edit("小明");
        activity.findViewById(R.id.imv_edit_female).performClick();
        ((EditText) activity.findViewById(R.id.et_signature_content)).setText("今天也要开心");

        pickAvatar(activity);

        activity.findViewById(R.id.btn_submit_edit).performClick();
        // Submitting goes over the network, so the test waits for the screen to finish before
        // checking the toast and the store.
        waitFor(activity::isFinishing);
        assertEquals("修改完成", ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = Session.stored(backend, user);
        assertEquals("小明", stored.get("nickName"));
        assertEquals("女", stored.get("gender"));
        assertEquals("今天也要开心", stored.get("signature"));
        // The saved avatar URL must lie under the OSS base URL from the system property; the part
        // after the base, prefixed with the bucket name, is the object key, and that object must
        // hold a non-empty upload.
        String url = (String) stored.get("profileImgUrl");
        String base = System.getProperty("dravorio.oss.base");
        assertTrue(url, url.startsWith(base));
        assertTrue(backend.oss.object("media-bucket/" + url.substring(base.length())).length > 0);

        // The last broadcast the app sent must tell the mine screen to reload the user info,
        // including the avatar.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast", changed.getAction());
        assertEquals("update_user_info_with_head", changed.getStringExtra("update_user_info"));
    }

    @Test
    public void avatarThatCannotBeUploadedIsReported() throws Exception {
        UserInfoEditActivity activity = edit("小明");
        pickAvatar(activity);
        // Pointing the OSS base at a path on the backend that serves nothing, after the pick and
        // before submit, makes the upload fail.
        System.setProperty("dravorio.oss.base", "http://127.0.0.1:" + backend.port() + "/nothing/");
        activity.findViewById(R.id.btn_submit_edit).performClick();
        waitFor(() -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // On this failure the progress dialog is dismissed and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedAvatarIsToldNotCalledDone() throws Exception {
        // Every call to the route that sets the profile image answers 500 with a message, while
        // the other routes keep working.
        backend.route("settings/editProfileImg", c -> {
            throw new Backend.Fail(500, "服务器忙");
        });
        UserInfoEditActivity activity = edit("小明");
        // Same pick as pickAvatar, with a smaller picture and without the ACTION_PICK check.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.imv_icon).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        activity.findViewById(R.id.btn_submit_edit).performClick();
        // Unlike a failed upload, this failure still ends the screen, and the toast must report
        // the avatar error rather than completion.
        waitFor(activity::isFinishing);
        assertEquals("头像设置失败", ShadowToast.getTextOfLatestToast());
        // The nickname sent in the same submit is still stored, so only the avatar step failed.
        assertEquals("小明", Session.stored(backend, user).get("nickName"));
    }

    @Test
    public void emptyNicknameIsRefused() {
        // Two spaces count as empty, so the nickname is checked after trimming; the stored
        // nickname stays the original, showing nothing was saved.
        UserInfoEditActivity activity = edit("  ");
        activity.findViewById(R.id.btn_submit_edit).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(user.getNickName(), Session.stored(backend, user).get("nickName"));
    }
}
