/*
 * Runs the settings screen under Robolectric against a backend started fresh for each test, with
 * one user registered and signed in before each test and the backend stopped after it. One test
 * seeds cache files under the recorder's base directory and checks the size the screen reports. It
 * then follows each row to the screen it opens and clears the cache through the confirm dialog.
 * The other test logs out, then makes a real API call to show that the backend no longer accepts
 * the session.
 */
package com.dravorio.dravorio.account;

import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.api.ServiceApi;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.recorder.RecordStorage;
import com.dravorio.dravorio.util.LoginCache;
import com.dravorio.dravorio.view.AboutDravorioActivity;
import com.dravorio.dravorio.view.AccountBindActivity;
import com.dravorio.dravorio.view.LoginActivity;
import com.dravorio.dravorio.view.SettingActivity;
import com.dravorio.dravorio.view.UserInfoEditActivity;

import exception.HttpException;
import http.HttpCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** The settings screen: its rows, clearing the cache, logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        Session.login(backend, "13300000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Makes a file of exactly the given length under the recorder's base directory: setLength
     * sizes it without writing any bytes, and mkdirs creates the subfolders, which do not exist in
     * a fresh run.
     */
    private static File cached(Context context, String path, int bytes) throws Exception {
        File file = new File(RecordStorage.getBaseDir(context) + path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }

    @Test
    public void rowsOpenTheirScreensAndTheCacheIsCleared() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        File video = cached(context, "/video/a.mp4", 1024 * 1024);
        File audio = cached(context, "/audio/old/b.amr", 512 * 1024);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView size = (TextView) activity.findViewById(R.id.tv_cache_size);
        // The two files total 1024 KiB + 512 KiB = 1,572,864 bytes, which is 1.5 MiB, shown with
        // two decimals as 1.50M.
        assertEquals("1.50M", size.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imv_red_flag_update).getVisibility());

        // Each click is checked against the activity it started before the next row is clicked, so
        // a row that opens nothing or the wrong screen fails at its own assertion.
        activity.findViewById(R.id.rl_account_bind).performClick();
        assertEquals(AccountBindActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.rl_userifo_edit).performClick();
        assertEquals(UserInfoEditActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.rl_about).performClick();
        assertEquals(AboutDravorioActivity.class.getName(), nextStarted(activity));

        activity.findViewById(R.id.rl_clear_cache).performClick();
        // Clearing goes through a confirmation dialog, and only its confirm button deletes the
        // files and resets the size label.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals("清理完毕~", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists() || audio.exists());
        assertEquals("0.00M", size.getText().toString());
    }

    @Test
    public void logoutClearsTheSavedLoginAndEndsTheSession() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A saved mobile login is put in place so the test can see logout empty the login cache.
        LoginCache.saveMobileLogin(activity, "13300000001", "secret");
        activity.findViewById(R.id.btn_setting_logout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
        assertTrue(activity.getLoginCache().getAll().isEmpty());

        // A one-slot array lets the anonymous callback hand back the failure code; 0 means no
        // answer yet, because any HTTP failure code is nonzero.
        final int[] status = {0};
        ServiceApi.getUserInfo(activity, new HttpCallback() {
            @Override
            public void onFailure(HttpException error, int code, Exception e) {
                status[0] = code;
            }
        });
        // After logout the backend rejects the old session, so the profile request fails with 401
        // instead of succeeding.
        waitFor(() -> status[0] != 0);
        assertEquals(401, status[0]);
    }
}
