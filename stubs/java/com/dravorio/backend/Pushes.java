// Part of the stand-in backend (see Backend): the pushes the server hands the push service (JPush)
// for a user's device, each a custom message as the device's receiver gets it: content type,
// message (JSON text), extra (JSON text naming the sender) and message id. An alarm clip's push
// waits for the clip's time. Tests take a user's due pushes and send them to the app as intents.
// Notices: 4 a new public video and 6 a new topic (to the poster's fans), 5 a comment on my video,
// 7 a comment on my topic, 8 a new fan, 10 a reply to my video comment, 11 a reply to my topic
// comment; none to the user who acted. Danmaku (9) goes to those watching the video, whom the
// server doesn't know, so none is sent.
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

    /** Queues a notice (type 4-11) now: its title names the user who acted, then the fields. */
    public static void notice(Store s, long from, long to, int type, String did, Object... fields) {
        if (from != to) {
            Map<String, Object> message = rec(fields);
            message.put("title", s.users.get(from).get("nickName") + did);
            send(s, from, to, System.currentTimeMillis(), type, Backend.json(message), null);
        }
    }

    /** Queues a notice to each fan of the user. */
    public static void toFans(Store s, long from, int type, String did, Object... fields) {
        for (List<Long> f : s.follows)
            if (f.get(1) == from)
                notice(s, from, f.get(0), type, did, fields);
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
