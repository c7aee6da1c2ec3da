/*
 * Robolectric tests of another user's home (HisHomeActivity) and of the fans, follows and
 * user-search lists, run against the backend held by a Users object. Users also supplies the ids
 * me, him and her and the follow, topic and follows helpers. A HisHomeActivity is built from a
 * user_bundle carrying extra_userinfo_id, and its four pager pages are only checked once the
 * adapter exists. Rows are read by rendering adapter views directly and clicking their children.
 * Several tests expect the result code 1003 after a follow change, and an item_index extra to be
 * passed back so that the caller can update that row.
 */
package com.dravorio.dravorio.view;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static com.dravorio.dravorio.view.Users.confirm;
import static com.dravorio.dravorio.view.Users.list;
import static com.dravorio.dravorio.view.Users.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AlbumAdapter;
import app.model2.AlbumVideo;
import app.model2.UserInfo;

import com.dravorio.backend.AccountRoutes;
import com.dravorio.backend.Backend;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Another user's home with its four pages, my fans and follows, user search, follow and unfollow. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * A new Users is made for each test; tearDown stops its backend.
     */
    private Users u;

    @Before
    public void setUp() throws Exception {
        u = new Users();
    }

    @After
    public void tearDown() {
        u.backend.stop();
    }

    private static ActivityController<HisHomeActivity> home(long userId) {
        Bundle b = new Bundle();
        b.putString("extra_userinfo_id", String.valueOf(userId));
        // Returns the controller, not only the activity, so that a test can drive the lifecycle,
        // as the newIntent test does.
        ActivityController<HisHomeActivity> home = Robolectric.buildActivity(HisHomeActivity.class,
                new Intent().putExtra("user_bundle", b)).setup();
        // the pager is made once his user info has come
        waitFor(() -> ((ViewPager) home.get().findViewById(R.id.id_page_vp)).getAdapter() != null);
        return home;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each call; clicks on it reach the
        // listeners bound to that position, though the row is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String started(Activity a) {
        // Consumes the next started activity; it throws if none was started.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Returns the action of the most recent broadcast; it throws if none was sent.
        return sent.get(sent.size() - 1).getAction();
    }

    private static boolean shows(ImageView view, int drawable) {
        // Drawables are compared by ConstantState, since each getDrawable call may return a new
        // instance; a view with no drawable gives false.
        return view.getDrawable() != null && view.getDrawable().getConstantState()
                .equals(view.getResources().getDrawable(drawable).getConstantState());
    }

    private long video(long owner) {
        long now = System.currentTimeMillis();
        // Inserts the video record and then a public, undeleted post of it for the owner; the
        // post's id, not the video's, is returned.
        Object video = u.backend.store.add(u.backend.store.videos, "title", "his video", "timeLong", 10,
                "videoUrl", "http://v.example/1.mp4", "mimeType", "video/mp4", "imageUrl", "http://v.example/1.jpg",
                "videoSize", 1, "videoSubtitles", "", "createUserId", owner, "createTime", now).get("id");
        return (Long) u.backend.store.add(u.backend.store.userVideos, "userId", owner, "videoId", video,
                "playTimes", 0, "forwardFlag", 0, "fromUserId", null, "deleteFlag", 0, "forwardTitle", "",
                "forwardTime", "", "privateFlag", 0, "createTime", now).get("id");
    }

    @Test
    public void hisHomeFollowsHimAndPagesThroughAlbumTopicsFollowsAndFans() throws Exception {
        video(u.him);
        u.topic(u.him, "his topic");
        u.follow(u.him, u.her);
        HisHomeActivity a = home(u.him).get();
        waitFor(() -> "Him".equals(((TextView) a.findViewById(R.id.tv_nickname)).getText().toString()));
        assertEquals("ID:" + u.him, ((TextView) a.findViewById(R.id.tv_uid)).getText());
        ImageView follow = (ImageView) a.findViewById(R.id.imv_follow_him);
        follow.performClick();
        waitFor(() -> shows(follow, R.drawable.followed));
        assertTrue(u.follows(u.me, u.him));

        ListView albums = list(a, R.id.lv_album_list);
        // The album page is expected to show exactly the one seeded post.
        rows(albums, 1);
        row(albums, 0).findViewById(R.id.imv_album_paly).performClick();
        assertEquals(VideoPlayActivity.class.getName(), started(a));
        row(albums, 0).findViewById(R.id.tv_comment_video).performClick();
        assertEquals(AlbumCommentActivity.class.getName(), started(a));
        row(albums, 0).findViewById(R.id.tv_forward_video).performClick();
        confirm();
        waitFor(() -> u.backend.store.userVideos.size() == 2);

        ViewPager pager = (ViewPager) a.findViewById(R.id.id_page_vp);
        a.findViewById(R.id.rl_his_topic).performClick();
        // Tapping the topics header moves the pager to page 1.
        assertEquals(1, pager.getCurrentItem());
        ListView topics = list(a, R.id.lv_topic_list);
        rows(topics, 1);
        // The delete control stays hidden on his topic for this viewer.
        assertEquals(View.GONE, row(topics, 0).findViewById(R.id.tv_delete).getVisibility());
        a.findViewById(R.id.rl_his_follows).performClick();
        rows(list(a, R.id.lv_follows_list), 1);
        a.findViewById(R.id.rl_his_fans).performClick();
        ListView fans = list(a, R.id.lv_fans_list);
        rows(fans, 1);
        // The fan row shows the nickname followed by the id in full-width parentheses.
        assertEquals("Me（" + u.me + "）", ((TextView) row(fans, 0).findViewById(R.id.tv_fans_name)).getText());

        a.findViewById(R.id.tv_send_private_message).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(u.him, ((UserInfo) chat.getBundleExtra("user_bundle").getSerializable("extra_userinfo")).getUserId());
    }

    @Test
    public void hisAlbumAsksAFailedPageAgainAndNoPageTwice() throws Exception {
        // Eleven posts at five rows per page give pages of 5, 10 and then 11 rows.
        for (int i = 0; i < 11; i++)
            video(u.him);
        HisHomeActivity a = home(u.him).get();
        ListView albums = list(a, R.id.lv_album_list);
        rows(albums, 5);
        // The list's scroll listener is fetched by reflection so that the test can report scroll
        // positions directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(albums, "mOnScrollListener");
        // Reports first row 0, five visible and five in total, so the last row is on screen and an
        // idle state asks for the next page.
        scroll.onScroll(albums, 0, 5, 5);
        String base = System.getProperty("dravorio.api.base");
        System.setProperty("dravorio.api.base", base + "down/");
        scroll.onScrollStateChanged(albums, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> TestBackend.alertMessage() != null);
        System.setProperty("dravorio.api.base", base);
        // stopped at the bottom twice before the answer: page 2 once, then page 3
        scroll.onScrollStateChanged(albums, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(albums, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        rows(albums, 10);
        // After settling, the count is still 10, which shows that page 2 was not added twice.
        HomeSeed.settle();
        assertEquals(10, albums.getAdapter().getCount());
        // Reports rows 5–9 visible out of 10, so the next idle loads page 3 and brings the total
        // to 11.
        scroll.onScroll(albums, 5, 5, 10);
        scroll.onScrollStateChanged(albums, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        rows(albums, 11);

        // a post whose video is gone: a toast, no player
        ReflectionHelpers.<AlbumAdapter.OnAlbumClickListener>getField(albums.getAdapter(), "albumClickListener")
                .onAlbumClick(new AlbumVideo());
        // The expected toast text is compared as the app shows it.
        assertEquals("视频信息获取失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aNewIntentBuildsTheFourPagesOfItsUser() throws Exception {
        ActivityController<HisHomeActivity> home = home(u.him);
        ViewPager pager = (ViewPager) home.get().findViewById(R.id.id_page_vp);
        Object first = pager.getAdapter();
        Bundle b = new Bundle();
        b.putString("extra_userinfo_id", String.valueOf(u.her));
        // pause, newIntent and resume deliver her user_bundle in the order the system uses.
        home.pause().newIntent(new Intent().putExtra("user_bundle", b)).resume();
        waitFor(() -> pager.getAdapter() != first);
        assertEquals(4, pager.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", so this
        // finds the page-0 album fragment.
        Fragment album = home.get().getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + pager.getId() + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(0));
        assertEquals(u.her, ((UserInfo) album.getArguments().getSerializable("extra_userinfo")).getUserId());
    }

    @Test
    public void myFansFollowBackOnceAndTheHomeOpenedFromTheListMarksItsRow() throws Exception {
        u.follow(u.him, u.me);
        u.follow(u.her, u.me);
        FansActivity a = Robolectric.buildActivity(FansActivity.class).setup().get();
        ListView list = list(a, R.id.lv_fans_list);
        rows(list, 2);
        // The order of the two fans is not fixed, so his row index is worked out first, and 1 -
        // himRow is hers.
        int himRow = ((UserInfo) list.getAdapter().getItem(0)).getUserId() == u.him ? 0 : 1;
        row(list, himRow).findViewById(R.id.imv_follow).performClick();
        // Waits until both the backend and the row's own flag show the follow.
        waitFor(() -> u.follows(u.me, u.him) && ((UserInfo) list.getAdapter().getItem(himRow)).isFollowed());

        list.performItemClick(null, 1 - himRow, 0);
        // The fan row opens HisHomeActivity for a result and passes its row index as item_index.
        Intent opened = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(HisHomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1 - himRow, opened.getIntExtra("item_index", -1));
        // A 1003 result that names her row marks that row as followed without another request.
        shadowOf(a).receiveResult(opened, 1003, new Intent().putExtra("item_index", 1 - himRow));
        assertTrue(((UserInfo) list.getAdapter().getItem(1 - himRow)).isFollowed());

        a.findViewById(R.id.tv_back).performClick();
        // Going back answers 1003 and broadcasts the mine fragment's refresh action.
        assertEquals(1003, shadowOf(a).getResultCode());
        assertEquals("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast", lastBroadcast());

        HisHomeActivity his = home(u.him).get();
        ImageView follow = (ImageView) his.findViewById(R.id.imv_follow_him);
        waitFor(() -> shows(follow, R.drawable.followed));
        // Once he is followed, his home shows the followed image and the follow button is
        // disabled.
        assertFalse(follow.isEnabled());
        his.findViewById(R.id.rl_his_fans).performClick();
        rows(list(his, R.id.lv_fans_list), 1);
    }

    @Test
    public void hisHomeOpenedForAFanRowAnswersTheRowAfterAFollow() throws Exception {
        Bundle b = new Bundle();
        b.putString("extra_userinfo_id", String.valueOf(u.her));
        HisHomeActivity a = Robolectric.buildActivity(HisHomeActivity.class,
                new Intent().putExtra("user_bundle", b).putExtra("item_index", 4)).setup().get();
        ImageView follow = (ImageView) a.findViewById(R.id.imv_follow_him);
        waitFor(() -> shows(follow, R.drawable.add_follow));
        follow.performClick();
        waitFor(() -> shows(follow, R.drawable.followed));
        a.onBackPressed();
        assertEquals(1003, shadowOf(a).getResultCode());
        // Pressing back after a follow answers 1003 with the same item_index.
        assertEquals(4, shadowOf(a).getResultIntent().getIntExtra("item_index", -1));
    }

    @Test
    public void myFollowsUnfollowRemovesHimFromBothLists() throws Exception {
        u.follow(u.me, u.him);
        u.follow(u.me, u.her);
        FollowsActivity a = Robolectric.buildActivity(FollowsActivity.class).setup().get();
        ListView list = list(a, R.id.lv_follows_list);
        rows(list, 2);
        int himRow = ((UserInfo) list.getAdapter().getItem(0)).getUserId() == u.him ? 0 : 1;
        // Unfollowing asks for confirmation; once confirmed, his row leaves the list and the
        // backend drops the follow.
        row(list, himRow).findViewById(R.id.imv_cancle_follow).performClick();
        confirm();
        rows(list, 1);
        assertFalse(u.follows(u.me, u.him));
        a.findViewById(R.id.tv_back).performClick();
        assertEquals(1003, shadowOf(a).getResultCode());

        HisHomeActivity his = home(u.him).get();
        his.findViewById(R.id.rl_his_fans).performClick();
        // His fans page is then empty, and his home offers to follow again.
        rows(list(his, R.id.lv_fans_list), 0);
        assertTrue(shows((ImageView) his.findViewById(R.id.imv_follow_him), R.drawable.add_follow));
    }

    @Test
    public void userSearchSearchesAgainSaysNoMatchFollowsAndAnswers1003() throws Exception {
        // The first results are built by AccountRoutes as seen by me, then passed to the activity
        // as JSON along with the search text.
        List<Object> found = Arrays.asList(AccountRoutes.user(u.backend.store, u.him, u.me),
                AccountRoutes.user(u.backend.store, u.her, u.me));
        UserSearchActivity a = Robolectric.buildActivity(UserSearchActivity.class, new Intent()
                .putExtra("user_search_result", Backend.json(found)).putExtra("user_search_text", "H")).setup().get();
        ListView list = list(a, R.id.lv_user_result);
        rows(list, 2);
        EditText input = (EditText) a.findViewById(R.id.input_search_text);
        // Gives the activity a focused view before searching.
        shadowOf(a).setCurrentFocus(input);
        input.setText("13600000002");
        a.findViewById(R.id.imv_search).performClick();
        rows(list, 1);
        input.setText("nobody");
        a.findViewById(R.id.imv_search).performClick();
        // A search with no match shows a count toast and leaves the previous single row in place.
        waitFor(() -> "共搜索到0个用户".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        assertEquals(HisHomeActivity.class.getName(), started(a));
        row(list, 0).findViewById(R.id.imv_follow).performClick();
        rows(list, 0);
        assertTrue(u.follows(u.me, u.him));
        a.findViewById(R.id.tv_back).performClick();
        // Leaving after a follow answers 1003.
        assertEquals(1003, shadowOf(a).getResultCode());
    }
}
