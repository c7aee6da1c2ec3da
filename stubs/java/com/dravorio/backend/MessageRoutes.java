// Part of the stand-in backend (see Backend): private messages between users. The message id
// is the app's jpushMsgId / msgId; each message sent is pushed to its receiver (see Pushes).
package com.dravorio.backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class MessageRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("msg/send", c -> {
            long me = c.me(), to = c.lng("userId");
            s.get(s.users, to);
            Map<String, Object> m = s.add(s.messages, "fromUserId", me, "toUserId", to, "content", c.req("text"),
                    "msgType", (int) c.lng("type", 1), "sendTime", System.currentTimeMillis(), "receiveTime", "",
                    "readTime", "", "deletedBy", new HashSet<Long>());
            Pushes.send(s, me, to, System.currentTimeMillis(), (int) c.lng("type", 1), c.req("text"), m.get("id"));
            return rec("jpushMsgId", String.valueOf(m.get("id")));
        });
        b.route("msg/listMeGroupByUser", c -> {
            long me = c.me();
            Set<Long> seen = new HashSet<>();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> m : VideoRoutes.newestFirst(s.messages)) {
                long other = other(m, me);
                if (other >= 0 && seen.add(other))
                    list.add(rec("msgType", m.get("msgType"), "readTime", m.get("readTime"),
                            "receiveTime", m.get("receiveTime"), "sendTime", m.get("sendTime"),
                            "content", m.get("content"), "chatUser", AccountRoutes.user(s, other, me)));
            }
            return rec("data", c.page(list));
        });
        b.route("msg/listMeAndHim", c -> {
            long me = c.me(), him = c.lng("hisUserId");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> m : VideoRoutes.newestFirst(s.messages))
                if (other(m, me) == him)
                    list.add(rec("readTime", m.get("readTime"), "jpushMsgId", String.valueOf(m.get("id")),
                            "content", m.get("content"),
                            "fromUser", AccountRoutes.user(s, num(m.get("fromUserId")), me)));
            return rec("data", c.page(list));
        });
        b.route("msg/received", c -> mark(s, c.me(), c.lng("msgId"), "receiveTime"));
        b.route("msg/read", c -> mark(s, c.me(), c.lng("msgId"), "readTime"));
        b.route("msg/deleteMsgWithUser", c -> {
            long me = c.me(), him = c.lng("userId");
            for (Map<String, Object> m : s.messages.values())
                if (other(m, me) == him)
                    deletedBy(m).add(me);
            return "删除成功";
        });
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> deletedBy(Map<String, Object> m) {
        return (Set<Long>) m.get("deletedBy");
    }

    /** The other side of a message the user sees, or -1 when it is not one of theirs. */
    private static long other(Map<String, Object> m, long me) {
        if (deletedBy(m).contains(me))
            return -1;
        long from = num(m.get("fromUserId")), to = num(m.get("toUserId"));
        return from == me ? to : to == me ? from : -1;
    }

    /** Stamps the receiver's time on a message sent to the user (once). */
    private static Object mark(Store s, long me, long msgId, String key) throws Backend.Fail {
        Map<String, Object> m = s.get(s.messages, msgId);
        if (num(m.get("toUserId")) == me && "".equals(m.get(key)))
            m.put(key, System.currentTimeMillis());
        return "ok";
    }
}
