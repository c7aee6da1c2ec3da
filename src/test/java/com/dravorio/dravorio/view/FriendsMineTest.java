/*
 * Robolectric tests of the friends and mine tabs of HomeActivity, each run against a fresh
 * TestBackend that HomeSeed fills with two users who are friends, with the app logged in as the
 * first. Tests open the home screen through HomeActivityTest's home and click helpers, wait for
 * lists filled over the network with list(), then act on rows and check the started screen or the
 * backend store. Broadcasts sent to the mine fragment's action stand in for pushes and profile
 * changes.
 */
package com.dravorio.dravorio.view;

import static com.dravorio.dravorio.TestBackend.nextStarted;
import static com.dravorio.dravorio.TestBackend.waitFor;
import static com.dravorio.dravorio.view.HomeActivityTest.click;
import static com.dravorio.dravorio.view.HomeActivityTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AlbumListAdapter;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FriendsMineTest {

    private Backend backend;
    private HomeSeed seed;
    /**
     * Values seed.user returns; seed.call and seed.friends act with them, and seed.id turns them
     * into numeric user ids.
     */
    private String me, friend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        seed = new HomeSeed(backend);
        me = seed.user("13900000001");
        friend = seed.user("13900000002");
        seed.friends(me, friend);
        HomeSeed.appLogin("13900000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Waits for the exact count so a partly loaded or stale adapter is not taken, then lays out
     * the rows so getChildAt returns them.
     */
    private static ListView list(Activity root, int id, int count) {
        ListView list = root.findViewById(id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void friendsListSwitchesPrivateVideosAndSearches() throws Exception {
        HomeActivity home = click(home(new Intent()), R.id.model_friends);
        ListView friends = list(home, R.id.lv_friends_list, 1);
        View authority = friends.getChildAt(0).findViewById(R.id.imv_video_authority_ctrl);
        assertFalse(authority.isSelected());
        long myId = seed.id(me), friendId = seed.id(friend);
        // The click sends the whitelist request; the row redraws only after the reply.
        authority.performClick();
        // getView with a null convertView builds a fresh row from the adapter's data, which shows
        // the new state even if the laid-out row was not rebound.
        waitFor(() -> friends.getAdapter().getView(0, null, friends).findViewById(R.id.imv_video_authority_ctrl).isSelected());
        // The store keeps the pair in owner-then-friend order.
        assertTrue(backend.store.whites.contains(Arrays.asList(myId, friendId)));

        EditText search = home.findViewById(R.id.input_search_content);
        search.requestFocus();
        // Sets focus on the shadow too, so the screen's search action finds the focused field.
        shadowOf(home).setCurrentFocus(search);
        search.setText("13900000003");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A number with no account must give the zero-users toast and open no result screen.
        waitFor(() -> "共搜索到0个用户".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).peekNextStartedActivityForResult());
        seed.user("13900000003");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(UserSearchActivity.class.getName(), asked.getComponent().getClassName());
        // The second search opens the result screen for a result, with the JSON results containing
        // the new user's number.
        assertTrue(asked.getStringExtra("user_search_result").contains("13900000003"));

        // the user followed someone there: the result comes back and the friends list reloads
        seed.friends(me, seed.call(null, "auth/login", "mobile=13900000003&password=pw13900000003"));
        // Result code 1003 makes the home screen reload the friends list, which must now hold two
        // rows.
        shadowOf(home).receiveResult(asked, 1003, null);
        shadowOf(list(home, R.id.lv_friends_list, 2)).performItemClick(0);
        assertEquals(HisHomeActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void mineShowsTheUserHisVideosTopicsAndConversations() throws Exception {
        seed.video(me, "mine1", 0);
        seed.video(me, "mine2", 1);
        seed.call(me, "topic/addTopic", "title=t&content=my topic");
        // The message text is URL-encoded JSON carrying the sender's id, sent from the friend to
        // this user.
        seed.call(friend, "msg/send", "userId=" + seed.id(me) + "&type=1&text="
                + URLEncoder.encode("{\"message\":\"hi\",\"userId\":" + seed.id(friend) + "}", "UTF-8"));
        HomeActivity home = click(home(new Intent()), R.id.model_mine);
        assertEquals("用户0001", ((TextView) home.findViewById(R.id.tv_mine_nickname)).getText().toString());
        // One follow, the friend seeded in setUp.
        assertEquals("关注\t1", ((TextView) home.findViewById(R.id.tv_mine_follows)).getText().toString());

        ListView videos = list(home, R.id.lv_album_list, 2);
        videos.getChildAt(0).findViewById(R.id.imv_album_paly).performClick();
        // Row 0 plays mine2, the video added last.
        assertEquals("http://v/mine2.mp4", shadowOf(home).getNextStartedActivity().getStringExtra("video_path"));
        ReflectionHelpers.<AlbumListAdapter.PlayClickListener>getField(videos.getAdapter(), "playListener")
                .onPlayClick(new AlbumVideo());
        assertNull(shadowOf(home).getNextStartedActivity());
        videos.getChildAt(0).findViewById(R.id.tv_share_video).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        videos.getChildAt(0).findViewById(R.id.imv_delete_video).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // After confirming the delete, the list must reload to one row and the post stays in the
        // store with deleteFlag 1.
        list(home, R.id.lv_album_list, 1);
        assertEquals(1, backend.store.userVideos.values().stream().filter(v -> v.get("deleteFlag").equals(1)).count());

        // a push about a new comment on the remaining video: the tab and the row get their dots
        String left = String.valueOf(((AlbumVideo) videos.getAdapter().getItem(0)).getId());
        // The test puts the remaining video's id in the new-comment set and then sends the push
        // broadcast; both the tab dot and that row's dot must show.
        home.getSharedPreferences("dravorio_local_data", 0).edit().putStringSet("get_new_album_comment",
                new HashSet<>(Arrays.asList(left))).commit();
        home.sendBroadcast(new Intent("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast")
                .putExtra("new_album_comment_flag", true).putExtra("new_commented_album_id", left));
        // Runs the broadcast delivery on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imv_red_flag_album).getVisibility());
        assertEquals(View.VISIBLE, videos.getAdapter().getView(0, null, videos).findViewById(R.id.imv_new_comment).getVisibility());

        click(home, R.id.tv_mine_topic);
        list(home, R.id.lv_topic_list, 1);
        click(home, R.id.rl_add_topic_layout);
        assertEquals(AddNewTopicActivity.class.getName(), nextStarted(home));

        click(home, R.id.tv_mine_message);
        // One conversation, from the friend's message.
        shadowOf(list(home, R.id.lv_message_list, 1)).performItemClick(0);
        assertEquals(MessageChatActivity.class.getName(), nextStarted(home));

        int[] buttons = {R.id.tv_mine_follows, R.id.tv_mine_fans, R.id.imv_mine_setting};
        Class<?>[] screens = {FollowsActivity.class, FansActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(screens[i].getName(), nextStarted(click(home, buttons[i])));

        // a profile change elsewhere: the header reloads from the server
        seed.call(me, "follow/addFollow", "userId=" + seed.id(seed.user("13900000004")));
        home.sendBroadcast(new Intent("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast")
                .putExtra("update_user_info", "update_user_without_head"));
        waitFor(() -> ((TextView) home.findViewById(R.id.tv_mine_follows)).getText().toString().equals("关注\t2"));
    }

    @Test
    public void aCommentNoticeBeforeMyAlbumsCameIsTakenQuietly() {
        // Points the API base at a path under "down/", so the mine tab's album request fails.
        String base = System.getProperty("dravorio.api.base");
        System.setProperty("dravorio.api.base", base + "down/");
        HomeActivity home = click(home(new Intent()), R.id.model_mine);
        home.sendBroadcast(new Intent("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast")
                .putExtra("new_album_comment_flag", true).putExtra("new_commented_album_id", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty("dravorio.api.base", base);
        // The notice must be taken without error, and the album list must stay without an adapter.
        assertNull(((ListView) home.findViewById(R.id.lv_album_list)).getAdapter());
    }
}
