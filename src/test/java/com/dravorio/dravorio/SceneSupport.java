package com.dravorio.dravorio;

import static com.dravorio.dravorio.TestBackend.waitFor;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.api.ServiceApi;
import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.backend.Store;
import com.dravorio.dravorio.util.ObjectFileStore;

import http.HttpCallback;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Helpers of the scene and anchor tests. */
final class SceneSupport {

    static long user(Backend backend, String mobile) throws Exception {
        TestBackend.register(backend, mobile, "secret");
        for (Map<String, Object> u : backend.store.users.values())
            if (mobile.equals(u.get("mobile")))
                return Store.num(u.get("userId"));
        throw new AssertionError("not registered: " + mobile);
    }

    static UserInfo signIn(String mobile) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String[] body = {null};
        ServiceApi.login(context, mobile, "secret", new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                ServiceApi.getUserInfo(context, new HttpCallback() {
                    @Override
                    public void onSuccess(String user) {
                        body[0] = user;
                    }
                });
            }
        });
        waitFor(() -> body[0] != null);
        UserInfo user = new UserInfo();
        user.fillFromJson(new JSONObject(body[0]));
        ObjectFileStore.writeObjectToFile(context, "login_userInfo.dat", user);
        return user;
    }

    /** A paid order of the product for the user (the store's pay stand-ins never pay). */
    static void buy(Backend backend, long user, String type, String id) {
        synchronized (backend.store) {
            backend.store.add(backend.store.orders, "payUserId", user, "buyUserId", user,
                    "productType", type, "productId", id, "paid", true);
        }
    }

    /** The picture of the list's cell at the position. */
    static View cell(RecyclerView list, int position) {
        ViewGroup items = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        return items.getChildAt(position).findViewById(R.id.photo);
    }
}
