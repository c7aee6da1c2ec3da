// Part of the stand-in backend (see Backend): scene talks (calls between users). Answers:
// 11 received, 12 accept, 13 reject, 14 timeout, 15 busy. Pushes: 12 the call to the called user,
// 13 each answer to the caller, 14 the hang-up to the other side.
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class TalkRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("talk/call", c -> {
            long me = c.me(), to = c.lng("userId");
            s.get(s.users, to);
            long now = System.currentTimeMillis();
            Map<String, Object> talk = s.add(s.sceneTalks, "callUserId", me, "calledUserId", to, "sceneId",
                    c.lng("sceneId"), "answerContent", "", "over", false, "createTime", now);
            Map<String, Object> caller = s.get(s.users, me);
            Pushes.send(s, me, to, now, 12, Backend.json(rec("callTime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)), "sceneTalkId", talk.get("id"),
                    "fromUserId", me, "fromNickName", caller.get("nickName"), "sceneId", talk.get("sceneId"),
                    "profileImgUrl", caller.get("profileImgUrl"))), null);
            return talk;
        });
        b.route("talk/answer", c -> {
            Map<String, Object> talk = s.get(s.sceneTalks, c.lng("sceneTalkId"));
            if (num(talk.get("calledUserId")) != c.me())
                throw new Fail(400, "不是打给你的");
            talk.put("answerContent", c.req("answerContent"));
            Pushes.send(s, c.me(), num(talk.get("callUserId")), System.currentTimeMillis(), 13, Backend.json(
                    rec("answerContent", talk.get("answerContent"), "sceneTalkId", talk.get("id"))), null);
            return talk;
        });
        b.route("talk/over", c -> {
            Map<String, Object> talk = s.get(s.sceneTalks, c.lng("sceneTalkId"));
            long me = c.me();
            if (num(talk.get("callUserId")) != me && num(talk.get("calledUserId")) != me)
                throw new Fail(400, "不是你的通话");
            if (!(Boolean) talk.put("over", true)) {
                long other = num(talk.get(num(talk.get("callUserId")) == me ? "calledUserId" : "callUserId"));
                Pushes.send(s, me, other, System.currentTimeMillis(), 14, "{}", null);
            }
            return talk;
        });
        b.route("talk/getDownMessage", c -> {
            long me = c.me();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> talk : s.sceneTalks.values())
                if (num(talk.get("calledUserId")) == me && !(Boolean) talk.get("over"))
                    list.add(talk);
            return list;
        });
    }
}
