// Part of the stand-in backend (see Backend): alarm clips (clockYou) a user sends to friends,
// with a posted video or a voice; one record per receiver, pushed to the receiver at its time.
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class ClockRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("clockYou/addClockYouOfVideo", c -> {
            long me = c.me(), post = c.lng("userVideoId");
            s.get(s.userVideos, post);
            return addClocks(s, c, me, post, null);
        });
        b.route("clockYou/addClockYouOfVoice", c -> {
            long me = c.me();
            Map<String, Object> voice = s.add(s.voices, "voiceUrl", c.req("voiceUrl"),
                    "imageUrl", c.str("imageUrl"), "voiceSize", c.str("voiceSize"), "timeLong", c.lng("timeLong", 0),
                    "mimeType", c.str("mimeType"), "createUserId", me, "createTime", System.currentTimeMillis());
            return addClocks(s, c, me, null, num(voice.get("id")));
        });
        b.route("clockYou/getMyClock", c -> {
            long me = c.me();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> clock : VideoRoutes.newestFirst(s.clocks))
                if (num(clock.get("clockUserId")) == me || num(clock.get("clockedUserId")) == me)
                    list.add(item(s, clock, me));
            return rec("count", list.size(), "data", c.page(list));
        });
        b.route("clockYou/cancelClock", c -> {
            Map<String, Object> clock = s.get(s.clocks, c.lng("clockYouId"));
            long me = c.me();
            if (num(clock.get("clockUserId")) != me && num(clock.get("clockedUserId")) != me)
                throw new Fail(400, "不能取消别人的闹钟");
            s.clocks.remove(num(clock.get("id")));
            s.pushes.removeIf(p -> clock.get("id").equals(p.get("clockId")));
            return "已取消";
        });
        b.route("clockYou/noticeGetClock", c -> {
            Map<String, Object> clock = s.get(s.clocks, c.lng("clockId"));
            if (num(clock.get("clockedUserId")) == c.me())
                clock.put("noticed", true);
            return "ok";
        });
    }

    private static Object addClocks(Store s, Backend.Call c, long me, Long post, Long voice) throws Fail {
        long time;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d H:m:s");
        format.setLenient(false);
        try {
            time = format.parse(c.req("time")).getTime();
        } catch (ParseException e) {
            throw new Fail(400, "时间格式错误");
        }
        for (String id : c.req("clockedUserIds").split(",")) {
            long to = Long.parseLong(id.trim());
            s.get(s.users, to);
            Map<String, Object> clock = s.add(s.clocks, "clockUserId", me, "clockedUserId", to, "userVideoId", post,
                    "voiceId", voice, "clockTime", time, "noticed", false);
            Pushes.send(s, me, to, time, post != null ? 2 : 3, Backend.json(alarm(s, clock)), null)
                    .put("clockId", clock.get("id"));
        }
        return "设置成功";
    }

    /** The alarm's push message: the video (type 2) or the voice (type 3) to play. */
    private static Map<String, Object> alarm(Store s, Map<String, Object> clock) {
        Object post = clock.get("userVideoId");
        if (post == null) {
            Map<String, Object> voice = s.voices.get(num(clock.get("voiceId")));
            return rec("voiceUrl", voice.get("voiceUrl"), "imageUrl", voice.get("imageUrl"), "clockId", clock.get("id"));
        }
        Map<String, Object> video = s.videos.get(num(s.userVideos.get(num(post)).get("videoId")));
        return rec("videoUrl", video.get("videoUrl"), "imageUrl", video.get("imageUrl"), "clockId", clock.get("id"),
                "userVideoId", post, "videoSubtitles", video.get("videoSubtitles"));
    }

    /** A clock as the app's AnnoyItem. */
    private static Map<String, Object> item(Store s, Map<String, Object> clock, long viewer) {
        Object post = clock.get("userVideoId"), voiceId = clock.get("voiceId");
        Map<String, Object> voice = voiceId == null ? null : s.voices.get(num(voiceId));
        return rec("id", clock.get("id"),
                "clockedUser", AccountRoutes.user(s, num(clock.get("clockedUserId")), viewer),
                "userVideo", post == null ? null : VideoRoutes.albumVideo(s, s.userVideos.get(num(post)), viewer),
                "voice", voice == null ? null : rec("id", voice.get("id"), "voiceUrl", voice.get("voiceUrl"),
                        "imageUrl", voice.get("imageUrl"), "voiceSize", voice.get("voiceSize"),
                        "timeLong", voice.get("timeLong"),
                        "createUser", AccountRoutes.user(s, num(voice.get("createUserId")), viewer),
                        "createTime", voice.get("createTime")),
                "clockUser", AccountRoutes.user(s, num(clock.get("clockUserId")), viewer),
                "clockTime", clock.get("clockTime"));
    }
}
