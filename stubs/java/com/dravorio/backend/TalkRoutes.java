// Part of the stand-in backend (see Backend): scene talks (calls between users). Answers:
// 11 received, 12 accept, 13 reject, 14 timeout, 15 busy; handing them on by push is not done here.
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;

public class TalkRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("talk/call", c -> {
            long me = c.me(), to = c.lng("userId");
            s.get(s.users, to);
            return s.add(s.sceneTalks, "callUserId", me, "calledUserId", to, "sceneId", c.lng("sceneId"),
                    "answerContent", "", "over", false, "createTime", System.currentTimeMillis());
        });
        b.route("talk/answer", c -> {
            Map<String, Object> talk = s.get(s.sceneTalks, c.lng("sceneTalkId"));
            if (num(talk.get("calledUserId")) != c.me())
                throw new Fail(400, "不是打给你的");
            talk.put("answerContent", c.req("answerContent"));
            return talk;
        });
        b.route("talk/over", c -> {
            Map<String, Object> talk = s.get(s.sceneTalks, c.lng("sceneTalkId"));
            long me = c.me();
            if (num(talk.get("callUserId")) != me && num(talk.get("calledUserId")) != me)
                throw new Fail(400, "不是你的通话");
            talk.put("over", true);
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
