// Part of the stand-in backend (see Backend): videos, their posts (AlbumVideo), comments, play
// counts, forwards, complaints, and the square (public videos; circle of followed users).
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class VideoRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("video/uploadVideo", c -> {
            long me = c.me();
            long now = System.currentTimeMillis();
            Map<String, Object> v = s.add(s.videos, "title", c.str("title"), "timeLong", c.lng("timeLong", 0),
                    "videoUrl", c.req("videoUrl"), "mimeType", c.str("mimeType"), "imageUrl", c.str("imageUrl"),
                    "audioUrl", c.str("audioUrl"), "videoSize", c.lng("videoSize", 0), "videoSubtitles", c.str("videoSubtitles"),
                    "createUserId", me, "createTime", now);
            Map<String, Object> post = s.add(s.userVideos, "userId", me, "videoId", v.get("id"), "playTimes", 0,
                    "forwardFlag", 0, "fromUserId", null, "deleteFlag", 0, "forwardTitle",
                    c.str("title") == null ? "" : c.str("title"),
                    "forwardTime", now, "privateFlag", (int) c.lng("privateFlag", 0), "createTime", now);
            if (num(post.get("privateFlag")) == 0)
                Pushes.toFans(s, me, 4, "发布了新视频", "userVideoId", String.valueOf(post.get("id")));
            return albumVideo(s, post, me);
        });
        b.route("video/forwardUserVideo", c -> {
            long me = c.me();
            Map<String, Object> from = s.get(s.userVideos, c.lng("userVideoId"));
            long now = System.currentTimeMillis();
            s.add(s.userVideos, "userId", me, "videoId", from.get("videoId"), "playTimes", 0, "forwardFlag", 1,
                    "fromUserId", from.get("userId"), "deleteFlag", 0, "forwardTitle", c.str("forwardTitle"),
                    "forwardTime", now, "privateFlag", 0, "createTime", now);
            return "转发成功";
        });
        b.route("video/getUserVideoList", c -> rec("data", c.page(posts(s, c.lng("userId", c.me()), c.me()))));
        b.route("video/getClockVideoList", c -> rec("data", c.page(posts(s, c.lng("userId", c.me()), c.me()))));
        b.route("video/getUserVideo", c -> albumVideo(s, s.get(s.userVideos, c.lng("userVideoId")), c.me()));
        b.route("video/deleteUserVideo", c -> {
            Map<String, Object> post = s.get(s.userVideos, c.lng("userVideoId"));
            if (num(post.get("userId")) != c.me())
                throw new Fail(400, "只能删除自己的视频");
            post.put("deleteFlag", 1);
            return "删除成功";
        });
        b.route("video/addVideoPlayTimes", c -> {
            c.me();
            Map<String, Object> post = s.get(s.userVideos, c.lng("userVideoId"));
            post.put("playTimes", num(post.get("playTimes")) + 1);
            return "ok";
        });
        b.route("video/addVideoComment", c -> {
            long me = c.me();
            long postId = c.lng("userVideoId");
            Map<String, Object> post = s.get(s.userVideos, postId);
            String to = c.str("toUserVideoCommentId");
            Map<String, Object> parent = to == null ? null : s.get(s.videoComments, Long.parseLong(to));
            Map<String, Object> comment = s.add(s.videoComments, "userVideoId", postId,
                    "commentTitle", c.req("comment"), "commentUserId", me,
                    "commentTime", System.currentTimeMillis(), "toCommentId", to == null ? "" : to);
            if (parent != null)
                Pushes.notice(s, me, num(parent.get("commentUserId")), 10, "回复了你的评论",
                        "userVideoId", String.valueOf(postId));
            else
                Pushes.notice(s, me, num(post.get("userId")), 5, "评论了你的视频", "userVideoId", String.valueOf(postId));
            return videoComment(s, comment, me);
        });
        b.route("video/deleteVideoComment", c -> {
            long me = c.me();
            Map<String, Object> comment = s.get(s.videoComments, c.lng("videoCommentId"));
            Map<String, Object> post = s.get(s.userVideos, num(comment.get("userVideoId")));
            if (num(comment.get("commentUserId")) != me && num(post.get("userId")) != me)
                throw new Fail(400, "不能删除别人的评论");
            s.videoComments.remove(num(comment.get("id")));
            return "删除成功";
        });
        b.route("video/getUserVideoCommentList", c -> rec("comments",
                commentThreads(s, c.lng("userVideoId"), "", c.me())));
        b.route("video/getVideoCommentTimes", c -> {
            c.me();
            return commentCount(s, c.lng("videoId"));
        });
        b.route("square/getVideoList", c -> {
            long me = c.me();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> post : newestFirst(s.userVideos))
                if (visible(post, me) && num(post.get("privateFlag")) == 0)
                    list.add(albumVideo(s, post, me));
            return rec("data", c.page(list));
        });
        b.route("square/getCircleList", c -> {
            long me = c.me();
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> post : s.userVideos.values()) {
                long owner = num(post.get("userId"));
                if (visible(post, me) && (owner == me || s.follows(me, owner)))
                    items.add(rec("type", "video", "userVideo", albumVideo(s, post, me),
                            "time", post.get("createTime")));
            }
            for (Map<String, Object> topic : s.topics.values()) {
                long owner = num(topic.get("createUserId"));
                if (num(topic.get("deleteFlag")) == 0 && (owner == me || s.follows(me, owner)))
                    items.add(rec("type", "topic", "topic", TopicRoutes.topic(s, topic, me), "time", topic.get("createTime")));
            }
            Collections.sort(items, (x, y) -> Long.compare(num(y.get("time")), num(x.get("time"))));
            return rec("data", c.page(items));
        });
        b.route("complaint/addComplaint", c -> {
            s.add(s.complaints, "userId", c.me(), "userVideoIdOrVoiceId", c.req("userVideoIdOrVoiceId"),
                    "renson", c.str("renson"), "videoOrVoice", c.str("videoOrVoice"),
                    "createTime", System.currentTimeMillis());
            return "举报成功";
        });
    }

    /** Records of a table, newest first. */
    static List<Map<String, Object>> newestFirst(Map<Long, Map<String, Object>> table) {
        List<Map<String, Object>> list = new ArrayList<>(table.values());
        Collections.reverse(list);
        return list;
    }

    /** Not deleted, and not private unless the viewer owns it. */
    private static boolean visible(Map<String, Object> post, long viewer) {
        return num(post.get("deleteFlag")) == 0
                && (num(post.get("privateFlag")) == 0 || num(post.get("userId")) == viewer);
    }

    /** A user's posts the viewer may see, newest first. */
    private static List<Object> posts(Store s, long owner, long viewer) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> post : newestFirst(s.userVideos))
            if (num(post.get("userId")) == owner && visible(post, viewer))
                list.add(albumVideo(s, post, viewer));
        return list;
    }

    private static int commentCount(Store s, long postId) {
        int n = 0;
        for (Map<String, Object> comment : s.videoComments.values())
            if (num(comment.get("userVideoId")) == postId)
                n++;
        return n;
    }

    /** A post as the app's AlbumVideo. */
    public static Map<String, Object> albumVideo(Store s, Map<String, Object> post, Long viewer) {
        Map<String, Object> v = s.videos.get(num(post.get("videoId")));
        Object from = post.get("fromUserId");
        return rec("id", post.get("id"), "playTimes", post.get("playTimes"),
                "user", AccountRoutes.user(s, num(post.get("userId")), viewer),
                "forwardFlag", post.get("forwardFlag"),
                "fromUser", from == null ? null : AccountRoutes.user(s, num(from), viewer),
                "deleteFlag", post.get("deleteFlag"), "forwardTitle", post.get("forwardTitle"),
                "forwardTime", post.get("forwardTime"), "commentCnt", commentCount(s, num(post.get("id"))),
                "privateFlag", post.get("privateFlag"),
                "video", v == null ? null : rec("id", v.get("id"), "timeLong", v.get("timeLong"),
                        "videoUrl", v.get("videoUrl"), "mimeType", v.get("mimeType"), "imageUrl", v.get("imageUrl"),
                        "videoSubtitles", v.get("videoSubtitles"),
                        "createUser", AccountRoutes.user(s, num(v.get("createUserId")), viewer),
                        "createTime", v.get("createTime")),
                "shareUrl", "", "isOfficial", 0);
    }

    private static Map<String, Object> videoComment(Store s, Map<String, Object> comment, long viewer) {
        return rec("commentTitle", comment.get("commentTitle"),
                "commentUser", AccountRoutes.user(s, num(comment.get("commentUserId")), viewer),
                "commentTime", comment.get("commentTime"), "id", comment.get("id"),
                "toCommentId", comment.get("toCommentId"));
    }

    /** Comments on the post answering the given comment id ("" = top level), each with its replies. */
    private static List<Object> commentThreads(Store s, long postId, String parent, long viewer) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> comment : s.videoComments.values())
            if (num(comment.get("userVideoId")) == postId && parent.equals(comment.get("toCommentId")))
                list.add(rec("videoComment", videoComment(s, comment, viewer), "videoComment4thisVideoComment",
                        commentThreads(s, postId, String.valueOf(comment.get("id")), viewer)));
        return list;
    }
}
