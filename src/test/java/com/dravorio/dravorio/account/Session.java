package com.dravorio.dravorio.account;

import app.model2.UserInfo;

import com.dravorio.backend.Backend;
import com.dravorio.dravorio.TestBackend;

/** A logged-in user: registered on the backend, logged in through the app's client, saved as the login screen saves it. */
final class Session {

    static UserInfo login(Backend backend, String mobile) throws Exception {
        TestBackend.register(backend, mobile, "secret");
        return TestBackend.signIn(mobile, "secret");
    }

    /** The backend's record of the user. */
    static java.util.Map<String, Object> stored(Backend backend, UserInfo user) {
        synchronized (backend.store) {
            return backend.store.users.get(user.getUserId());
        }
    }
}
