// Part of the stand-in backend (see Backend): the pushes the server hands the push service (JPush)
// for a user's device, each a custom message as the device's receiver gets it: content type,
// message (JSON text), extra (JSON text naming the sender) and message id. An alarm clip's push
// waits for the clip's time. Tests take a user's due pushes and send them to the app as intents.
package com.dravorio.backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class Pushes {

    /** Queues a push of the given type from one user to another, due at the time (ms). */
    public static Map<String, Object> send(Store s, long from, long to, long at, int type, String message,
                                           Object msgId) {
        Map<String, Object> push = rec("to", to, "at", at, "contentType", String.valueOf(type),
                "message", message, "extra", Backend.json(rec("fromUser", rec("userId", from))),
                "msgId", msgId == null ? null : String.valueOf(msgId));
        s.pushes.add(push);
        return push;
    }

    /** Removes and returns the user's pushes due by the time, in the order they were sent. */
    public static List<Map<String, Object>> take(Backend b, long userId, long now) {
        List<Map<String, Object>> due = new ArrayList<>();
        synchronized (b.store) {
            for (Iterator<Map<String, Object>> it = b.store.pushes.iterator(); it.hasNext(); ) {
                Map<String, Object> push = it.next();
                if (num(push.get("to")) == userId && num(push.get("at")) <= now) {
                    due.add(push);
                    it.remove();
                }
            }
        }
        return due;
    }
}
