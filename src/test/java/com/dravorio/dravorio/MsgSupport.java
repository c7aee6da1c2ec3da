package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.api.ServiceApi;
import app.model2.ChatMessage;
import app.model2.UserInfo;

import cn.jpush.android.api.JPushInterface;

import com.dravorio.backend.Backend;
import com.dravorio.backend.Pushes;
import com.dravorio.backend.Store;
import com.dravorio.dravorio.util.DateUtil;

import http.HttpCallback;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

/** Helpers of the message and alarm-clip tests: users, signing in, and the push service's side. */
final class MsgSupport {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers a user (nick name "用户" + the last four digits) and returns the id. */
    static long user(Backend backend, String mobile) throws Exception {
        TestBackend.register(backend, mobile, "secret");
        for (Map<String, Object> u : backend.store.users.values())
            if (mobile.equals(u.get("mobile")))
                return Store.num(u.get("userId"));
        throw new AssertionError("not registered: " + mobile);
    }

    static void friends(Backend backend, long a, long b) {
        backend.store.follows.add(Arrays.asList(a, b));
        backend.store.follows.add(Arrays.asList(b, a));
    }

    /** Makes one API call and waits for the body of its successful answer. */
    static String await(Consumer<HttpCallback> call) {
        final String[] body = {null};
        call.accept(new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                body[0] = s;
            }
        });
        waitFor(() -> body[0] != null);
        return body[0];
    }

    /** Signs the app in as the user, as BootActivity does: session cookie and login_userInfo.dat. */
    static UserInfo signIn(String mobile) throws Exception {
        return TestBackend.signIn(mobile, "secret");
    }

    /** The signed-in user sends a text message as the chat screen does. */
    static void say(UserInfo me, long to, String text) {
        ChatMessage message = new ChatMessage();
        message.setMessage(text);
        message.setUserId(me.getUserId());
        message.setNickName(me.getNickName());
        message.setMsgType(1);
        message.setSendTime(DateUtil.formatDateTime(new Date()));
        await(cb -> ServiceApi.sendMessage(app(), to, message.toJsonString(), 1, null, cb));
    }

    /** Plays the push service: the user's due pushes reach the app as JPush message broadcasts. */
    static int deliverPushes(Backend backend, long userId) {
        int n = 0;
        for (Map<String, Object> p : Pushes.take(backend, userId, System.currentTimeMillis())) {
            app().sendBroadcast(push((String) p.get("contentType"), (String) p.get("message"))
                    .putExtra(JPushInterface.EXTRA_EXTRA, (String) p.get("extra"))
                    .putExtra(JPushInterface.EXTRA_MSG_ID, (String) p.get("msgId")));
            n++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }

    /** A custom message as the push service broadcasts it. */
    static Intent push(String type, String message) {
        return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_CONTENT_TYPE, type).putExtra(JPushInterface.EXTRA_MESSAGE, message);
    }
}
