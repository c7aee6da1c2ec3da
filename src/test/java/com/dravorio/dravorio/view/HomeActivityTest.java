/*
 * Robolectric tests of HomeActivity against a backend started for each test, with one user
 * registered over HTTP and the app signed in as that user before each test runs. The helpers home,
 * tab and click build the activity, read the fragment shown in content_frame, and click a view,
 * each draining the main looper so that posted work has run before any assertion. The tests cover
 * tab switching and recreation, the start tab and forwarded page chosen by the to_page extra, the
 * record button's fan of entrances, the version offer with its download and install, and the push
 * alias and badges. Badge and version state is read from the app's "dravorio_local_data"
 * preferences and driven by EventBus posts.
 */
package com.dravorio.dravorio.view;

import static com.dravorio.dravorio.TestBackend.alertMessage;
import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import app.message.MessageTypes.MessageType;
import app.model2.UserInfo;
import app.model3.SessionToken;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.view.fragments.AnnoyVideoPushFragment;
import com.dravorio.dravorio.view.fragments.FriendsFragment;
import com.dravorio.dravorio.view.fragments.GroundFragment;
import com.dravorio.dravorio.view.fragments.MineFragment;
import com.dravorio.dravorio.view.fragments.MineTopicFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

/**
 * The shadow applies to every test in the class, so each DownloadManager.query call goes through
 * ApkDownloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeActivityTest.ApkDownloads.class)
public class HomeActivityTest {

    /** DownloadManager's query as the platform answers it for a finished download. */
    @Implements(DownloadManager.class)
    public static class ApkDownloads extends ShadowDownloadManager {
        /**
         * The same path fills the cursor row and is checked against the install intent's data
         * path.
         */
        static final String APK = "/sdcard/Download/dravorio.apk";

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // The columns are the ones the app reads; the base shadow's result decides only
            // whether the row exists, and the row's values are always fixed.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "local_uri", "local_filename"});
            if (super.query(query).getCount() > 0)
                cursor.addRow(new Object[] {1, "file://" + APK, APK});
            return cursor;
        }
    }

    private Backend backend;
    private UserInfo me;

    @Before
    public void setUp() throws Exception {
        // The backend must be started before seeding, because HomeSeed's requests go to its port.
        backend = TestBackend.start();
        new HomeSeed(backend).user("13900000001");
        // Signs the app in as the seeded user and marks the first-run guides as seen; me is kept
        // to check the alias later.
        me = HomeSeed.appLogin("13900000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static HomeActivity home(Intent intent) {
        // setup() runs create, start, resume and visible; the idle then runs main-thread work
        // those steps posted, such as the first tab's commit.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static Fragment tab(HomeActivity home) {
        // Tab commits may still be pending after a click; without flushing them, findFragmentById
        // could return the previous tab.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static HomeActivity click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void tabBarSwitchesTheFourTabs() {
        HomeActivity home = home(new Intent());
        assertTrue(tab(home) instanceof GroundFragment);
        assertTrue(tab(click(home, R.id.model_friends)) instanceof FriendsFragment);
        assertTrue(home.findViewById(R.id.model_friends).isSelected());
        assertTrue(tab(click(home, R.id.model_annoy)) instanceof AnnoyVideoPushFragment);
        assertTrue(tab(click(home, R.id.model_mine)) instanceof MineFragment);
        assertFalse(home.findViewById(R.id.model_friends).isSelected());
        assertTrue(tab(click(home, R.id.model_ground)) instanceof GroundFragment);

        // turned while on the friends tab: the system makes the tab again from its saved state
        ActivityController<HomeActivity> turned = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        assertTrue(tab(click(turned.get(), R.id.model_friends)) instanceof FriendsFragment);
        // After recreate, the content frame is expected to hold GroundFragment, even though
        // friends was the shown tab before.
        assertTrue(tab(turned.recreate().get()) instanceof GroundFragment);
    }

    @Test
    public void toPageChoosesTheStartTabAndHandsDetailPagesOn() {
        // Each row holds the to_page message type, the activity expected to start (null for none)
        // and the tab class expected in the content frame; a null type sends no extras.
        Object[][] cases = {
                {MessageType.CHAT, MessageChatActivity.class, GroundFragment.class},
                {MessageType.NEW_FANS, null, MineFragment.class},
                {MessageType.NEW_ALBUM_COMMENT, null, MineFragment.class},
                {MessageType.NEW_VIDEO, HisHomeActivity.class, GroundFragment.class},
                {MessageType.NEW_TOPIC, HisHomeActivity.class, GroundFragment.class},
                {MessageType.ALBUM_COMMENT_REPLY, AlbumCommentActivity.class, GroundFragment.class},
                {MessageType.TOPIC_COMMENT_REPLY, TopicCommentsActivity.class, GroundFragment.class},
                {MessageType.NEW_TOPIC_COMMENT, null, MineFragment.class},
                {null, null, GroundFragment.class}};
        for (Object[] c : cases) {
            Intent intent = new Intent();
            if (c[0] != null)
                intent.putExtra("to_page", ((MessageType) c[0]).name()).putExtra("extra_album_id", "7");
            HomeActivity home = home(intent);
            Intent started = shadowOf(home).getNextStartedActivity();
            // The type name is the assertion message; String.valueOf turns the null case into
            // "null".
            assertEquals(String.valueOf(c[0]), c[1] == null ? null : ((Class<?>) c[1]).getName(),
                    started == null ? null : started.getComponent().getClassName());
            if (started != null)
                assertEquals("7", started.getStringExtra("extra_album_id"));
            assertEquals(String.valueOf(c[0]), c[2], tab(home).getClass());
        }
        // NEW_TOPIC_COMMENT also selects the topic page inside the mine tab, so its child fragment
        // manager is flushed and read.
        HomeActivity home = home(new Intent().putExtra("to_page", MessageType.NEW_TOPIC_COMMENT.name()));
        Fragment mine = tab(home);
        mine.getChildFragmentManager().executePendingTransactions();
        assertTrue(mine.getChildFragmentManager().findFragmentById(R.id.fl_mine_content) instanceof MineTopicFragment);
    }

    /** A finger's tap at the point of the window, let run until the fan's animations end. */
    private static void tap(HomeActivity home, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart; dispatching through the window, unlike
        // performClick, lets any view drawn over the target take the touch.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper's clock by 500 ms so that the fan's open or close animations
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void recordButtonFansOutTheFiveEntrancesEachDrawnWholeAndTappable() {
        HomeActivity home = home(new Intent());
        // ids and screens are parallel arrays: entrance i must start screens[i].
        int[] ids = {R.id.talkPicture, R.id.anchor, R.id.musicPhoto, R.id.record, R.id.local_video};
        String[] screens = {PhotoWallActivity.class.getName(), ChooseAnchorActivity.class.getName(),
                MusicPhotoActivity.class.getName(),
                "com.dravorio.dravorio.video.record.activity.VideoRecorderActivity",
                "com.dravorio.dravorio.video.album.video.activity.VideoAlbumActivity"};
        for (int i = 0; i < ids.length; i++) {
            click(home, R.id.model_record);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            View entrance = home.findViewById(ids[i]);
            Rect shown = new Rect();
            assertTrue(entrance.getGlobalVisibleRect(shown));
            assertTrue("drawn whole", shown.width() >= entrance.getWidth() && shown.height() >= entrance.getHeight());
            int[] at = new int[2];
            entrance.getLocationInWindow(at);
            // Taps the entrance's center in window coordinates, from getLocationInWindow plus half
            // its width and height.
            tap(home, at[0] + entrance.getWidth() / 2f, at[1] + entrance.getHeight() / 2f);
            assertEquals(screens[i], nextStarted(home));
            assertEquals(View.INVISIBLE, entrance.getVisibility());
        }
        click(home, R.id.model_record);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // A tap at (20, 20) with the fan open must close it without starting any screen.
        tap(home, 20, 20);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.talkPicture).getVisibility());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Sets the backend's latest version to code "2.0", created at noon on the given day of this
     * year minus yearsBack, with a download link on the backend. Example: (DECEMBER, 31, 0) is on
     * or after today; (JANUARY, 1, 0) and (JANUARY, 1, 1) are on or before today.
     */
    private void publish(int month, int day, int yearsBack) {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR) - yearsBack, month, day, 12, 0);
        backend.store.latestVersion.put("createTime", c.getTimeInMillis());
        backend.store.latestVersion.put("code", "2.0");
        backend.store.latestVersion.put("linkUrl", "http://127.0.0.1:" + backend.port() + "/dravorio.apk");
    }

    private static SharedPreferences localData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() {
        publish(Calendar.DECEMBER, 31, 0);
        HomeActivity home = home(new Intent());
        // The version check runs over the network, so the test polls until a dialog message
        // appears.
        waitFor(() -> alertMessage() != null);
        assertTrue(alertMessage().contains("2.0"));
        assertTrue(localData().getBoolean("new_remote_app_ver", false));
        assertEquals("2.0", localData().getString("new_remote_app_vname", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = (ShadowDownloadManager) shadowOf(dm);
        assertEquals(1, shadow.getRequestCount());
        assertEquals(backend.store.latestVersion.get("linkUrl"),
                String.valueOf(shadowOf(shadow.getRequest(0)).getUri()));

        for (long id : new long[] {5, 0})
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The install intent is read from the application, not from the activity.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(ApkDownloads.APK, install.getData().getPath());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void versionOfTheSameDayOrOlderIsNotOffered() {
        for (int yearsBack = 0; yearsBack < 2; yearsBack++) {
            publish(Calendar.JANUARY, 1, yearsBack);
            home(new Intent());
            // No dialog is expected here, so the stored flag's presence is the sign that the check
            // has finished.
            waitFor(() -> localData().contains("new_remote_app_ver"));
            assertNull(alertMessage());
            assertFalse(localData().getBoolean("new_remote_app_ver", true));
            // Clearing the preferences stops the next pass's waitFor from passing at once on the
            // old key.
            localData().edit().clear().commit();
        }
    }

    @Test
    public void aliasIsSetOnceAndBadgesFollowNewMessagesAndComments() {
        HomeActivity home = home(new Intent());
        waitFor(() -> home.getSharedPreferences("pref_jpush", Context.MODE_PRIVATE).contains("alias_is_set"));
        // The alias is "dravorio_alias_" followed by the signed-in user's id.
        assertEquals("dravorio_alias_" + me.getUserId(),
                home.getSharedPreferences("pref_jpush", Context.MODE_PRIVATE).getString("alias_is_set", null));
        View mineFlag = home.findViewById(R.id.imv_red_flag_mine);
        View annoyFlag = home.findViewById(R.id.imv_red_flag_annoy);
        assertEquals(View.GONE, mineFlag.getVisibility());
        // Each key, holding a non-empty set, turns the mine badge on after a SessionToken post,
        // and turns it off again once the key is removed and another token is posted.
        for (String key : Arrays.asList("new_message_unread_cache", "get_new_album_comment", "get_new_topic_comment")) {
            localData().edit().putStringSet(key, new HashSet<>(Arrays.asList("3"))).commit();
            EventBus.getDefault().post(new SessionToken(key));
            assertEquals(key, View.VISIBLE, mineFlag.getVisibility());
            localData().edit().remove(key).commit();
            EventBus.getDefault().post(new SessionToken(key));
            assertEquals(key, View.GONE, mineFlag.getVisibility());
        }
        localData().edit().putStringSet("annoy_undisturb_cache", new HashSet<>(Arrays.asList("3"))).commit();
        // A token with an empty string still refreshes the badges, so the annoy badge shows from
        // annoy_undisturb_cache.
        EventBus.getDefault().post(new SessionToken(""));
        assertEquals(View.VISIBLE, annoyFlag.getVisibility());
    }
}
