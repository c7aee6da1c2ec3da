package com.dravorio.dravorio.view;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.api.ServiceApi;
import app.model2.Topic;
import app.model2.UserInfo;

import com.dravorio.backend.AccountRoutes;
import com.dravorio.backend.Backend;
import com.dravorio.backend.TopicRoutes;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.util.ObjectFileStore;

import http.HttpCallback;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/** Three users on the stand-in backend, the app logged in as "me"; helpers for the list screens. */
final class Users {

    final Backend backend = TestBackend.start();
    final long me, him, her;

    Users() throws Exception {
        me = user("13600000001", "Me");
        him = user("13600000002", "Him");
        her = user("13600000003", "Her");
        Context app = RuntimeEnvironment.getApplication();
        final boolean[] done = {false};
        ServiceApi.login(app, "13600000001", "pw", new HttpCallback() {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        ObjectFileStore.writeObjectToFile(app, "login_userInfo.dat", info(me));
    }

    private long user(String mobile, String nick) throws Exception {
        TestBackend.register(backend, mobile, "pw");
        for (Map<String, Object> u : backend.store.users.values())
            if (mobile.equals(u.get("mobile"))) {
                u.put("nickName", nick);
                return ((Number) u.get("userId")).longValue();
            }
        throw new AssertionError(mobile);
    }

    /** The user as the app reads it, seen by me. */
    UserInfo info(long id) throws Exception {
        UserInfo u = new UserInfo();
        u.fillFromJson(new JSONObject(Backend.json(AccountRoutes.user(backend.store, id, me))));
        return u;
    }

    void follow(long follower, long followed) {
        backend.store.follows.add(Arrays.asList(follower, followed));
    }

    boolean follows(long follower, long followed) {
        return backend.store.follows(follower, followed);
    }

    /** A topic stored for the owner, as the app reads it. */
    Topic topic(long owner, String content, String... urls) throws Exception {
        Map<String, Object> t = backend.store.add(backend.store.topics, "title", "", "content", content,
                "createUserId", owner, "createTime", System.currentTimeMillis(), "deleteFlag", 0,
                "images", Arrays.asList(urls));
        Topic topic = new Topic();
        topic.fillFromJson(new JSONObject(Backend.json(TopicRoutes.topic(backend.store, t, me))));
        return topic;
    }

    /** A comment on the topic by the user (answering the comment toId, or top level when null). */
    long comment(long topicId, long by, String content, Long toId) {
        return (Long) backend.store.add(backend.store.topicComments, "topicId", topicId, "content", content,
                "commentUserId", by, "commentTime", System.currentTimeMillis(),
                "toCommentId", toId == null ? "" : String.valueOf(toId)).get("id");
    }

    /** Waits until the list shows n rows; answers its adapter. */
    static ListAdapter rows(ListView list, int n) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list.getAdapter();
    }

    /** The list, once the page showing it is made (a pager makes its pages after a layout pass). */
    static ListView list(Activity activity, int id) {
        waitFor(() -> activity.findViewById(id) != null);
        return (ListView) activity.findViewById(id);
    }

    /** Presses the confirm button of the ConfirmDialog shown last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
    }
}
