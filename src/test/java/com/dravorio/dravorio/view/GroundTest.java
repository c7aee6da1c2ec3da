/*
 * Robolectric tests of the ground feed and the circle list in HomeActivity, run against a fresh
 * TestBackend seeded with two users and logged in as the first, while the videos come from the
 * second. The ground feed loads pages of five rows, asks for the next page when scrolled to its
 * end, and starts over on pull-to-refresh. Rows are reached through row() and their buttons
 * checked by the screen they start, the dialog they open or what the backend store records.
 */
package com.dravorio.dravorio.view;

import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static com.dravorio.dravorio.view.HomeActivityTest.click;
import static com.dravorio.dravorio.view.HomeActivityTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BaseAlbumAdapter;
import app.model2.AlbumVideo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.customview.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroundTest {

    private Backend backend;
    private HomeSeed seed;
    /**
     * The poster of every seeded video, and the friend in the circle test.
     */
    private String other;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        seed = new HomeSeed(backend);
        seed.user("13900000001");
        other = seed.user("13900000002");
        HomeSeed.appLogin("13900000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void videos(int n) throws Exception {
        // Names continue from the store's size, so videos(5) followed by videos(15) gives v0 to
        // v19.
        for (int i = 0; i < n; i++)
            seed.video(other, "v" + backend.store.userVideos.size(), 0);
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** Scrolls the list to its top and then to its end, and lets it settle. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(0);
        // Moves the main looper 200 ms ahead so layout and scroll callbacks run before the next
        // scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        list.scrollToPosition(rows(list) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static View row(RecyclerView list, int i) {
        // Takes the first item view of the list, its first child, and that child's i-th child.
        return ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(i);
    }

    @Test
    public void squareLoadsPagesRefreshesAndActsOnARow() throws Exception {
        videos(6);
        HomeActivity home = home(new Intent());
        RecyclerView list = home.findViewById(R.id.rv_ground_list);
        // Six videos give a first page of five rows; the end scroll must load the sixth.
        waitFor(() -> rows(list) == 5);
        scrollToEnd(list);
        waitFor(() -> rows(list) == 6);

        HomeSeed.pull(home.findViewById(R.id.srl_fresh_ground));
        // Refresh starts over from page one, so the list goes back to five rows with v5, the
        // newest, first.
        waitFor(() -> rows(list) == 5);
        // Kept as is; the clicks below go through this same row view.
        View first = row(list, 0);
        assertEquals("v5", ((TextView) first.findViewById(R.id.tv_video_name)).getText().toString());

        first.findViewById(R.id.video_texture_view).performClick();
        // The row's play-count text must show one play.
        waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.tv_play_times)).getText().toString().equals("播放：1次"));
        // Reads the store in insertion order, so index 5 is v5, the video just played.
        assertEquals(1L, new ArrayList<>(backend.store.userVideos.values()).get(5).get("playTimes"));

        first.findViewById(R.id.imv_user_icon).performClick();
        assertEquals(HisHomeActivity.class.getName(), nextStarted(home));
        first.findViewById(R.id.ll_comment_layout).performClick();
        assertEquals(AlbumCommentActivity.class.getName(), nextStarted(home));
        first.findViewById(R.id.ll_share_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        first.findViewById(R.id.imv_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((ViewGroup) report.findViewById(R.id.ll_cause_layout)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> backend.store.complaints.size() == 1);
    }

    @Test
    public void aRowLosesAGoneUsersNameAndAFailedVideoItsSpinner() throws Exception {
        videos(1);
        HomeActivity home = home(new Intent());
        RecyclerView list = home.findViewById(R.id.rv_ground_list);
        waitFor(() -> rows(list) == 1);
        View row = row(list, 0);
        // Removes the poster's account, so the refresh returns a row without its user.
        backend.store.users.remove(seed.id(other)); // the poster's account is gone
        HomeSeed.pull(home.findViewById(R.id.srl_fresh_ground));
        HomeSeed.settle();
        // The refreshed row keeps its view but shows an empty name, and its icon must start
        // nothing.
        assertEquals("", ((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
        row.findViewById(R.id.imv_user_icon).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        // A negative preparation delay keeps the shadowed player from finishing prepare, so the
        // spinner stays until the error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        View video = row.findViewById(R.id.video_texture_view);
        video.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.waitPlayPrograss).getVisibility());
        // The player is read from the texture view, and an error is raised on it.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(video, "mediaPlayer")).invokeErrorListener(1, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_replay_report).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.waitPlayPrograss).getVisibility());
    }

    @Test
    public void squarePagingStopsAtTheLastPage() throws Exception {
        // Five videos fill exactly one page, so the end scroll asks for a second page that comes
        // back empty.
        videos(5);
        HomeActivity home = home(new Intent());
        RecyclerView list = home.findViewById(R.id.rv_ground_list);
        waitFor(() -> rows(list) == 5);
        scrollToEnd(list);
        HomeSeed.settle();
        // page 2 was empty: the list has ended, so no later page is asked for
        videos(15);
        scrollToEnd(list);
        HomeSeed.settle();
        assertEquals(5, rows(list));
    }

    @Test
    public void circleShowsFriendsVideosAndTopics() throws Exception {
        // Logging in returns the value seed.friends takes for this user.
        String me = seed.call(null, "auth/login", "mobile=13900000001&password=pw13900000001");
        seed.friends(me, other);
        seed.video(other, "circle", 0);
        seed.call(other, "topic/addTopic", "title=t&content=hello");
        HomeActivity home = click(home(new Intent()), R.id.btn_tab_circle);
        ListView list = home.findViewById(R.id.lv_video_of_friend_list);
        // One topic and one video, with the topic in row 0 and the video in row 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        View topicRow = list.getChildAt(0), videoRow = list.getChildAt(1);
        topicRow.findViewById(R.id.tv_topic_title).performClick();
        assertEquals(TopicCommentsActivity.class.getName(), nextStarted(home));
        videoRow.findViewById(R.id.imv_play).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://v/circle.mp4", play.getStringExtra("video_path"));
        ReflectionHelpers.<BaseAlbumAdapter.OnVideoClickListener>getField(list.getAdapter(), "videoClickListener")
                .onVideoClick(new AlbumVideo());
        assertNull(shadowOf(home).getNextStartedActivity());
        videoRow.findViewById(R.id.tv_video_publisher).performClick();
        assertEquals(HisHomeActivity.class.getName(), nextStarted(home));
    }
}
