/*
 * Robolectric tests of the comment screen against a TestBackend with three registered users,
 * called 01 to 03 after the last digit of their mobiles. setUp builds the same data each time
 * through ServiceApi: 01 uploads a video, 02 comments on it, and 03 comments and then replies to
 * 02, so the screen starts with three rows. Each test signs in as one user and opens the screen
 * either by post id or with the post itself. It then checks the rows the list adapter builds, the
 * activities they start and the comments in backend.store.
 */
package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static com.dravorio.dravorio.VideoPlayTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ServiceApi;
import app.model2.AlbumVideo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.view.AlbumCommentActivity;
import com.dravorio.dravorio.view.HisHomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Owner 01 posts a video; 02 comments on it; 03 comments and replies to 02. */
@RunWith(RobolectricTestRunner.class)
public class AlbumCommentTest {

    Backend backend;
    Context app;
    /**
     * Taken from the JSON that the upload and the first comment return; the reply in setUp needs
     * firstCommentId.
     */
    long postId, firstCommentId;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        // The mobiles are the fixed prefix plus 1, 2 and 3, all with the same password.
        for (int i = 1; i <= 3; i++)
            TestBackend.register(backend, "1390000001" + i, "pw");
        // Each login sets the user that the following ServiceApi calls act as, so the order of
        // logins and calls decides who owns what.
        VideoPlayTest.login(app, "13900000011", "pw");
        postId = new JSONObject(call(cb -> ServiceApi.uploadVideo(app, "t", "", true, VideoPlayTest.VIDEO_URL, "", "", 1, 20, cb)))
                .getLong("id");
        VideoPlayTest.login(app, "13900000012", "pw");
        firstCommentId = new JSONObject(call(cb -> ServiceApi.addVideoComment(app, postId, "二号的评论", null, cb))).getLong("id");
        VideoPlayTest.login(app, "13900000013", "pw");
        call(cb -> ServiceApi.addVideoComment(app, postId, "三号的评论", null, cb));
        // Created last, yet the screen shows it right under 02's comment, as the reply-order test
        // checks.
        call(cb -> ServiceApi.addVideoComment(app, postId, "三号回复二号", firstCommentId, cb));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Logs in as the user, as the login screen leaves it, and opens the comments of the post. */
    AlbumCommentActivity openAs(String mobile, boolean byId) throws Exception {
        TestBackend.signIn(mobile, "pw");
        AlbumCommentActivity activity = Robolectric.buildActivity(AlbumCommentActivity.class, intent(byId)).setup().get();
        // The list loads asynchronously; until its adapter is set there are no rows to read.
        waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    /** Opens the post's comments by its id or with the post itself. */
    Intent intent(boolean byId) throws Exception {
        Intent intent = new Intent(app, AlbumCommentActivity.class);
        if (byId) {
            // The id goes in as a string extra; the other branch fetches the post first and passes
            // it serialized inside a Bundle.
            intent.putExtra("extra_album_id", String.valueOf(postId));
        } else {
            AlbumVideo album = new AlbumVideo();
            album.fromJson(new JSONObject(call(cb -> ServiceApi.getUserVideo(app, String.valueOf(postId), cb))));
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_album", album);
            intent.putExtra("bundle_album", bundle);
        }
        return intent;
    }

    static ListView list(AlbumCommentActivity activity) {
        return activity.findViewById(R.id.lv_album_comments);
    }

    static View row(AlbumCommentActivity activity, int position) {
        ListView list = list(activity);
        // A null convertView makes the adapter build a fresh row on each call; the recycling test
        // passes an existing row instead.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> texts(AlbumCommentActivity activity) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((TextView) row(activity, i).findViewById(R.id.tv_comment_content)).getText().toString());
        return texts;
    }

    void submit(AlbumCommentActivity activity, String text) {
        int before = list(activity).getAdapter().getCount();
        ((EditText) activity.findViewById(R.id.input_comment)).setText(text);
        activity.findViewById(R.id.tv_submit_coment).performClick();
        // Posting is asynchronous; the wait ends when exactly one row has been added.
        waitFor(() -> list(activity).getAdapter().getCount() == before + 1);
    }

    Map<String, Object> commentInBackend(String text) {
        // Matches on commentTitle, the field that holds the text; null means no stored comment has
        // that text.
        for (Map<String, Object> c : backend.store.videoComments.values())
            if (text.equals(c.get("commentTitle")))
                return c;
        return null;
    }

    @Test
    public void commentsRepliesDeletesOwnAndOpensTheCommenterHome() throws Exception {
        AlbumCommentActivity activity = openAs("13900000012", true);
        assertEquals(3, texts(activity).size());

        submit(activity, "新的评论");
        // A new top-level comment is appended after the three existing rows, at index 3.
        assertEquals("新的评论", texts(activity).get(3));
        assertTrue(commentInBackend("新的评论") != null);

        // Row 2 is 03's own comment, so the next submit is a reply to it, stored with toCommentId
        // set to that comment's id.
        row(activity, 2).findViewById(R.id.btn_replay_comment).performClick();
        submit(activity, "回复三号");
        assertTrue(texts(activity).get(4).endsWith(": 回复三号"));
        assertEquals(String.valueOf(backend.store.videoComments.values().stream()
                .filter(c -> "三号的评论".equals(c.get("commentTitle"))).findFirst().get().get("id")),
                commentInBackend("回复三号").get("toCommentId"));

        // deleting the own comment takes its reply with it
        row(activity, 0).findViewById(R.id.imv_delete).performClick();
        // Deletion goes through the confirm button of the dialog that the delete icon opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Five rows, less 02's comment and 03's reply to it, leave three.
        waitFor(() -> list(activity).getAdapter().getCount() == 3);
        assertEquals(null, commentInBackend("二号的评论"));
        assertEquals("三号的评论", texts(activity).get(0));

        // Tapping the avatar opens the commenter's home screen with a non-empty user id in the
        // bundle.
        row(activity, 0).findViewById(R.id.imv_commenter_icon).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HisHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBundleExtra("user_bundle").getString("extra_userinfo_id").length() > 0);
    }

    @Test
    public void aCommentIsTakenWhenTheListHadFailedToLoad() throws Exception {
        TestBackend.signIn("13900000012", "pw");
        Intent intent = intent(false);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the first load fails. Connectivity is restored before posting, so
        // only the list is missing.
        shadowOf(network).setActiveNetworkInfo(null);
        AlbumCommentActivity activity = Robolectric.buildActivity(AlbumCommentActivity.class, intent).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);
        ((EditText) activity.findViewById(R.id.input_comment)).setText("列表没来时的评论");
        activity.findViewById(R.id.tv_submit_coment).performClick();
        // The submit view becoming enabled again is taken as the sign that posting has finished.
        waitFor(() -> activity.findViewById(R.id.tv_submit_coment).isEnabled());
        assertTrue(commentInBackend("列表没来时的评论") != null);
    }

    @Test
    public void onlyTheAuthorOrTheVideoOwnerMayDelete() throws Exception {
        AlbumCommentActivity commenter = openAs("13900000012", false);
        // 02 may delete only row 0, its own comment; 03's reply and 03's comment show the icon as
        // INVISIBLE.
        assertEquals(View.VISIBLE, row(commenter, 0).findViewById(R.id.imv_delete).getVisibility());
        assertEquals(View.INVISIBLE, row(commenter, 1).findViewById(R.id.imv_delete).getVisibility());
        assertEquals(View.INVISIBLE, row(commenter, 2).findViewById(R.id.imv_delete).getVisibility());

        // 01 owns the video, so every row offers deletion.
        AlbumCommentActivity owner = openAs("13900000011", false);
        for (int i = 0; i < 3; i++)
            assertEquals(View.VISIBLE, row(owner, i).findViewById(R.id.imv_delete).getVisibility());
    }

    @Test
    public void aRecycledRowKeepsNothingOfTheEarlierAuthor() throws Exception {
        // Without 03's account, 03's rows have no author to show.
        backend.store.users.values().removeIf(u -> "13900000013".equals(u.get("mobile"))); // 03's account is gone
        AlbumCommentActivity activity = openAs("13900000012", true);
        // Passing row 0, built for 02's own comment, as convertView makes the adapter reuse it for
        // 03's reply at position 1. The checks show that the delete icon, name and click target
        // are reset instead of kept from 02.
        View recycled = list(activity).getAdapter().getView(1, row(activity, 0), list(activity));
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.imv_delete).getVisibility());
        assertEquals("", ((TextView) recycled.findViewById(R.id.tv_commenter_name)).getText().toString());
        recycled.findViewById(R.id.imv_commenter_icon).performClick();
        // With no author, tapping the avatar starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aReplyIsShownUnderItsParentNamingWhomItAnswers() throws Exception {
        AlbumCommentActivity activity = openAs("13900000013", false);
        // Row 0 is 02's comment; its displayed name is the one that a reply to it must quote.
        String nick = ((TextView) row(activity, 0).findViewById(R.id.tv_commenter_name)).getText().toString();
        List<String> texts = texts(activity);
        assertEquals("二号的评论", texts.get(0));
        // The reply is placed right after its parent, with the name it answers as a prefix, and
        // ahead of 03's top-level comment even though that one was created first.
        assertEquals("回复@" + nick + ": 三号回复二号", texts.get(1));
        assertEquals("三号的评论", texts.get(2));
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        AlbumCommentActivity activity = openAs("13900000012", false);
        int comments = backend.store.videoComments.size();
        ((EditText) activity.findViewById(R.id.input_comment)).setText("   ");
        activity.findViewById(R.id.tv_submit_coment).performClick();
        assertEquals("您还没有输入任何文字哦", ShadowToast.getTextOfLatestToast());
        // Neither the backend nor the list gains a comment; the toast is the only response.
        assertEquals(comments, backend.store.videoComments.size());
        assertEquals(3, list(activity).getAdapter().getCount());
    }
}
