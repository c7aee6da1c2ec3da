/*
 * Robolectric tests that drive the topic screens against a backend started for each test. Each
 * test gets a fresh Users, which registers three users and logs the app in as "me". Topics and
 * comments are seeded straight into the backend store, and screens are opened with the topic
 * serialized into their intent. The tests then click views and poll with waitFor until the
 * asynchronous answers reach lists, toasts or finishing screens. Results are checked in the store,
 * in started intents and in broadcasts. The BorderScrollView edge callbacks and ImageUtil's
 * size-limited compression are also covered, without the backend.
 */
package com.dravorio.dravorio.view;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static com.dravorio.dravorio.view.Users.confirm;
import static com.dravorio.dravorio.view.Users.list;
import static com.dravorio.dravorio.view.Users.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.model2.Topic;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.BorderScrollView;
import com.dravorio.dravorio.util.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Topics: compose with pictures, the topic with its comments, my topics and their counts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicsTest {

    /**
     * Recreated before every test, so each test works on its own backend and users.
     */
    private Users u;

    @Before
    public void setUp() throws Exception {
        // Building Users registers the three users and waits for the app's login as "me", so every
        // test starts logged in.
        u = new Users();
    }

    @After
    public void tearDown() {
        // Each setUp starts its own backend through Users, so each test must stop its own here.
        u.backend.stop();
    }

    /**
     * Writes a 64x48 picture of one colour as a JPEG at quality 90 into the app cache dir and
     * answers its path, giving the picker result real files to upload; the name keeps the files of
     * one test apart.
     */
    private static String jpeg(String name, int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    private static <T extends Activity> T open(Class<T> screen, Topic topic) {
        Bundle b = new Bundle();
        b.putSerializable("extra_topicinfo", topic);
        // The screens read the topic under extra_topicinfo inside a bundle stored as
        // topicinfo_bundle; setup() brings the screen up to resumed and visible.
        return Robolectric.buildActivity(screen, new Intent().putExtra("topicinfo_bundle", b)).setup().get();
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a fresh row view with no recycled view, so the row reflects the
        // adapter's current data even before the ListView lays it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.input_comment)).setText(text);
        // Whether this posts a plain comment or a reply depends on whether a comment's reply
        // button was pressed first.
        a.findViewById(R.id.tv_text_send).performClick();
    }

    @Test
    public void composePicksUploadsAndPublishesAndRefusesEmptyText() throws Exception {
        AddNewTopicActivity a = Robolectric.buildActivity(AddNewTopicActivity.class).setup().get();
        a.findViewById(R.id.btn_send_topic).performClick();
        // The refused send must store nothing, because the check after publishing reads the only
        // stored topic.
        assertEquals("内容不能为空哦~", ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) a.findViewById(R.id.grid_topic_picture);
        // Clicking position 0 while no picture is chosen starts the picture picker for a result.
        grid.performItemClick(null, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PhotoWallActivity.class.getName(), pick.getComponent().getClassName());
        // The default of 0 is returned when the extra is missing, so the check also proves the
        // extra is there.
        assertEquals(1, pick.getIntExtra("select_picture_for", 0));
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(jpeg("red", 0xffff0000), jpeg("blue", 0xff0000ff)));
        // Hands back the two real JPEG paths as the picker's answer.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        // Two pictures give 3 grid cells, one more than the pictures.
        assertEquals(3, grid.getAdapter().getCount());

        ((EditText) a.findViewById(R.id.et_topic_content)).setText("两张图");
        a.findViewById(R.id.btn_send_topic).performClick();
        // Publishing is asynchronous, so the test polls until the screen finishes before it reads
        // the store.
        waitFor(a::isFinishing);
        Map<String, Object> topic = u.backend.store.topics.values().iterator().next();
        assertEquals("两张图", topic.get("content"));
        List<?> urls = (List<?>) topic.get("images");
        assertEquals(2, urls.size());
        for (Object url : urls) {
            // Each stored URL must actually serve bytes, proving the pictures were uploaded and
            // not just kept as local paths.
            try (InputStream in = new URL(url.toString()).openStream()) {
                assertTrue("picture loads from " + url, in.readAllBytes().length > 0);
            }
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent must be the one for the my-topics list, carrying the new topic.
        Intent told = sent.get(sent.size() - 1);
        assertEquals("com.dravorio.dravorio.view.fragments.mMineTopicBroadCastReceiver", told.getAction());
        assertEquals("两张图", ((Topic) told.getSerializableExtra("extra_topicinfo")).getContent());
    }

    @Test
    public void topicShowsPicturesAndCommentsTakesCommentsRepliesDeletesAndRefreshes() throws Exception {
        // The two URLs only need to come back unchanged in the picture viewer's intent.
        Topic t = u.topic(u.him, "his topic", "http://pics.example/1.jpg", "http://pics.example/2.jpg");
        long hers = u.comment(t.getId(), u.her, "her comment", null);
        TopicCommentsActivity a = open(TopicCommentsActivity.class, t);
        ListView list = list(a, R.id.lv_topic_comments_detail);
        // Row 0 is the topic itself and each comment adds one row, so one comment gives 2 rows.
        rows(list, 2);

        ((GridView) row(list, 0).findViewById(R.id.grid_pictures)).performItemClick(null, 1, 1);
        Intent pictures = shadowOf(a).getNextStartedActivity();
        assertEquals(PicturesViewActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(1, pictures.getIntExtra("topic_picture_click_index", 0));
        assertEquals(t.getImageUrls(), pictures.getStringArrayListExtra("topic_picture_urls"));
        // Row 1 is her comment; tapping its avatar opens her home with her id as text inside
        // user_bundle.
        row(list, 1).findViewById(R.id.imv_commenter_icon).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HisHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(String.valueOf(u.her), home.getBundleExtra("user_bundle").getString("extra_userinfo_id"));

        // My comment becomes row 2, giving 3 rows.
        send(a, "my comment");
        rows(list, 3);
        // Pressing reply on her comment makes the next send a reply; the list shows it with the
        // "回复@Her:" prefix, and the store links it to her comment's id as text.
        row(list, 1).findViewById(R.id.btn_replay_comment).performClick();
        send(a, "my reply");
        rows(list, 4);
        assertEquals("回复@Her:my reply", ((TextView) row(list, 3).findViewById(R.id.tv_comment_content)).getText());
        assertTrue(u.backend.store.topicComments.values().stream().anyMatch(c -> "my reply".equals(c.get("content"))
                && String.valueOf(hers).equals(c.get("toCommentId"))));

        // Row 2 is my own comment, whose delete button shows; confirming deletes it, taking the
        // store from 3 comments to 2.
        row(list, 2).findViewById(R.id.imv_delete).performClick();
        confirm();
        rows(list, 3);
        assertEquals(2, u.backend.store.topicComments.size());

        // A comment added straight to the store shows only after a pull to refresh.
        u.comment(t.getId(), u.him, "later", null);
        a.onRefreshListener.onRefresh();
        rows(list, 4);

        // a pull to refresh before the delete's answer
        int mine = row(list, 2).findViewById(R.id.imv_delete).getVisibility() == View.VISIBLE ? 2 : 3;
        row(list, mine).findViewById(R.id.imv_delete).performClick();
        confirm();
        // Refreshing right after confirming races the delete's answer, and the delete must still
        // finish and be reported, leaving 2 comments.
        a.onRefreshListener.onRefresh();
        // Clears earlier toasts so the wait below only sees a toast shown from here on.
        ShadowToast.reset();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, u.backend.store.topicComments.size());
    }

    @Test
    public void deleteShowsOnOwnCommentsAndOnEveryCommentOfOwnTopic() throws Exception {
        Topic his = u.topic(u.him, "his topic");
        u.comment(his.getId(), u.her, "hers", null);
        u.comment(his.getId(), u.me, "mine", null);
        ListView list = list(open(TopicCommentsActivity.class, his), R.id.lv_topic_comments_detail);
        rows(list, 3);
        // On his topic her comment's delete button is INVISIBLE (its space kept), while mine shows
        // it.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.imv_delete).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.imv_delete).getVisibility());

        Topic mine = u.topic(u.me, "my topic");
        u.comment(mine.getId(), u.her, "hers", null);
        list = list(open(TopicCommentsActivity.class, mine), R.id.lv_topic_comments_detail);
        rows(list, 2);
        // On my own topic even her comment can be deleted.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.imv_delete).getVisibility());
    }

    @Test
    public void copyOfTopicCommentsOpensTheTopicWithItsComments() throws Exception {
        Topic t = u.topic(u.him, "old screen");
        u.comment(t.getId(), u.her, "a", null);
        CopyOfTopicCommentsActivity a = open(CopyOfTopicCommentsActivity.class, t);
        assertEquals("old screen", ((TextView) a.findViewById(R.id.tv_topic_content)).getText());
        // One comment again gives 2 rows.
        rows(list(a, R.id.lv_topic_comments_detail), 2);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) a.findViewById(R.id.srl_topic_comments_list);
        // Refreshing is turned on by hand, so the wait below proves the refresh handler turns it
        // off once its answer comes.
        pull.setRefreshing(true);
        a.refreshListener.onRefresh();
        waitFor(() -> !pull.isRefreshing());

        // Opened by topic id alone, with an id the test never stored, so loading must fail.
        CopyOfTopicCommentsActivity gone = Robolectric.buildActivity(CopyOfTopicCommentsActivity.class,
                new Intent().putExtra("extra_topic_id", String.valueOf(t.getId() + 100))).setup().get();
        waitFor(() -> "说吧获取信息获取失败~".equals(ShadowToast.getTextOfLatestToast()));
        gone.findViewById(R.id.imv_user_icon).performClick();
        // With no topic loaded, tapping the user icon must start nothing.
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    @Test
    public void borderScrollViewTellsTheEdgeItReaches() {
        BorderScrollView scroll = new BorderScrollView(RuntimeEnvironment.getApplication(), null);
        View content = new View(RuntimeEnvironment.getApplication());
        // Content 1000 tall in a view 100 tall gives a scroll range of 0 to 900.
        content.setMinimumHeight(1000);
        scroll.addView(content);
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        // Measure and layout give the scroll view its real size, which the edge checks depend on.
        scroll.measure(exactly100, exactly100);
        scroll.layout(0, 0, 100, 100);
        List<String> edges = new ArrayList<>();
        scroll.setOnBorderListener(new BorderScrollView.BorderListener() {
            public void onTop() { edges.add("top"); }
            public void onBottom() { edges.add("bottom"); }
        });
        // 900 is the bottom (1000 - 100), 400 touches neither edge, and 0 is the top, so exactly
        // bottom then top must be reported, once each.
        scroll.scrollTo(0, 900);
        scroll.scrollTo(0, 400);
        scroll.scrollTo(0, 0);
        assertEquals(Arrays.asList("bottom", "top"), edges);
    }

    @Test
    public void aPictureStillOverTheLimitAtTheLowestQualityIsKept() {
        // Opaque noise from a fixed seed compresses poorly, so a limit of 1 cannot be met.
        int[] noise = new java.util.Random(1).ints(480 * 480).map(c -> c | 0xff000000).toArray();
        Bitmap b = Bitmap.createBitmap(noise, 480, 480, Bitmap.Config.ARGB_8888);
        // Even when the limit is missed, the picture must come back at its full 480 width rather
        // than shrunk.
        assertEquals(480, ImageUtil.compressToLimit(b, 1).getWidth());
        assertTrue(new File(ImageUtil.saveCompressed(b, 1, RuntimeEnvironment.getApplication())).length() > 2048);
    }

    @Test
    public void myTopicsListCountsCommentsOnReturnAndDeletes() throws Exception {
        Topic first = u.topic(u.me, "first");
        u.topic(u.me, "second");
        // Another user's topic, which the my-topics list must leave out, so the list shows 2.
        u.topic(u.him, "not mine");
        ActivityController<HomeActivity> host = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        // Opens the mine tab and then its topics entry; each click answers what the next click
        // acts on.
        HomeActivityTest.click(HomeActivityTest.click(host.get(), R.id.model_mine), R.id.tv_mine_topic);
        ListView list = (ListView) host.get().findViewById(R.id.lv_topic_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ListAdapter rows = list.getAdapter();
        // Row 0 is the topic added last, and its title carries the "说吧：" prefix.
        assertEquals("说吧：second", ((TextView) row(list, 0).findViewById(R.id.tv_topic_title)).getText());

        row(list, 1).findViewById(R.id.tv_comment).performClick();
        Intent opened = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(TopicCommentsActivity.class.getName(), opened.getComponent().getClassName());
        u.comment(first.getId(), u.him, "new", null);
        // Pause and resume stand for coming back from the comments screen; the list must reload
        // and count the comment added meanwhile.
        host.pause().resume();
        waitFor(() -> "评论（1）".equals(((TextView) row(list, 1).findViewById(R.id.tv_comment)).getText().toString()));

        row(list, 0).findViewById(R.id.tv_delete).performClick();
        confirm();
        // The adapter taken earlier is polled, so the delete must change that adapter's count
        // rather than install a new adapter.
        waitFor(() -> rows.getCount() == 1);
        // Deleting only flags the topic with deleteFlag 1, leaving it in the store.
        assertEquals(1, u.backend.store.topics.values().stream().filter(t -> t.get("deleteFlag").equals(1)).count());
    }
}
