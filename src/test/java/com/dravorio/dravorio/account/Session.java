package com.dravorio.dravorio.account;

import static com.dravorio.dravorio.TestBackend.waitFor;

import android.content.Context;

import app.api.ServiceApi;
import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.TestBackend;
import com.dravorio.dravorio.util.ObjectFileStore;

import http.HttpCallback;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A logged-in user: registered on the backend, logged in through the app's client, saved as the login screen saves it. */
final class Session {

    static UserInfo login(Backend backend, String mobile) throws Exception {
        TestBackend.register(backend, mobile, "secret");
        final Context context = RuntimeEnvironment.getApplication();
        final String[] body = new String[1];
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

    /** The backend's record of the user. */
    static java.util.Map<String, Object> stored(Backend backend, UserInfo user) {
        synchronized (backend.store) {
            return backend.store.users.get(user.getUserId());
        }
    }
}
