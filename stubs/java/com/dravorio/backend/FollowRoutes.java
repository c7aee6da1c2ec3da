// Part of the stand-in backend (see Backend): follows, fans, friends (mutual follows), white list.
package com.dravorio.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FollowRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("follow/addFollow", c -> {
            long me = c.me(), to = c.lng("userId");
            s.get(s.users, to);
            if (to == me)
                throw new Backend.Fail(400, "不能关注自己");
            if (s.follows.add(Arrays.asList(me, to)))
                Pushes.notice(s, me, to, 8, "关注了你", "fromUserId", String.valueOf(me));
            return "关注成功";
        });
        b.route("follow/cancelFollow", c -> {
            s.follows.remove(Arrays.asList(c.me(), c.lng("userId")));
            return "已取消关注";
        });
        b.route("follow/getFollows", c -> {
            long me = c.me(), of = c.lng("userId", me);
            List<Object> list = new ArrayList<>();
            for (List<Long> f : s.follows)
                if (f.get(0) == of)
                    list.add(AccountRoutes.user(s, f.get(1), me));
            return list;
        });
        b.route("follow/getFans", c -> {
            long me = c.me(), of = c.lng("userId", me);
            List<Object> list = new ArrayList<>();
            for (List<Long> f : s.follows)
                if (f.get(1) == of)
                    list.add(AccountRoutes.user(s, f.get(0), me));
            return c.page(list);
        });
        b.route("follow/getFriends", c -> {
            long me = c.me();
            List<Object> list = new ArrayList<>();
            for (long id : s.users.keySet())
                if (s.follows(me, id) && s.follows(id, me))
                    list.add(AccountRoutes.user(s, id, me));
            return list;
        });
        b.route("follow/addWhite", c -> {
            s.whites.add(Arrays.asList(c.me(), c.lng("userId")));
            return "已加入白名单";
        });
        b.route("follow/cancelWhite", c -> {
            s.whites.remove(Arrays.asList(c.me(), c.lng("userId")));
            return "已移出白名单";
        });
    }
}
