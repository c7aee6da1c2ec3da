// Part of the stand-in backend (see Backend): topics and their comment threads.
package com.dravorio.backend;

import com.dravorio.backend.Backend.Fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dravorio.backend.Store.num;
import static com.dravorio.backend.Store.rec;

public class TopicRoutes {

    static void register(Backend b) {
        final Store s = b.store;
        b.route("topic/addTopic", c -> {
            long me = c.me();
            List<String> images = new ArrayList<>();
            if (c.str("urls") != null)
                for (String url : c.str("urls").split(","))
                    if (!url.trim().isEmpty())
                        images.add(url.trim());
            Map<String, Object> topic = s.add(s.topics, "title", c.str("title") == null ? "" : c.str("title"),
                    "content", c.req("content"), "createUserId", me, "createTime", System.currentTimeMillis(),
                    "deleteFlag", 0, "images", images);
            Pushes.toFans(s, me, 6, "发布了新话题", "topicId", String.valueOf(topic.get("id")));
            return topic(s, topic, me);
        });
        b.route("topic/topicList", c -> {
            long me = c.me(), owner = c.lng("userId", me);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> topic : VideoRoutes.newestFirst(s.topics))
                if (num(topic.get("createUserId")) == owner && num(topic.get("deleteFlag")) == 0)
                    list.add(topic(s, topic, me));
            return rec("data", c.page(list));
        });
        b.route("topic/getTopic", c -> topic(s, s.get(s.topics, c.lng("topicId")), c.me()));
        b.route("topic/getTopicCommentTimes", c -> {
            c.me();
            return commentCount(s, c.lng("topicId"));
        });
        b.route("topic/topicCommentList", c -> rec("comments", threads(s, c.lng("topicId"), "", c.me())));
        b.route("topic/addTopicComment", c -> {
            long me = c.me(), topicId = c.lng("topicId");
            Map<String, Object> topic = s.get(s.topics, topicId);
            Map<String, Object> comment = s.add(s.topicComments, "topicId", topicId, "content", c.req("content"),
                    "commentUserId", me, "commentTime", System.currentTimeMillis(), "toCommentId", "");
            Pushes.notice(s, me, num(topic.get("createUserId")), 7, "评论了你的话题", "topicId", String.valueOf(topicId));
            return comment(s, comment, me);
        });
        b.route("topic/replyTopicComment", c -> {
            long me = c.me();
            Map<String, Object> parent = s.get(s.topicComments, c.lng("commendId"));
            Map<String, Object> comment = s.add(s.topicComments, "topicId", parent.get("topicId"),
                    "content", c.req("content"), "commentUserId", me, "commentTime", System.currentTimeMillis(),
                    "toCommentId", String.valueOf(parent.get("id")));
            Pushes.notice(s, me, num(parent.get("commentUserId")), 11, "回复了你的评论",
                    "topicId", String.valueOf(parent.get("topicId")));
            return comment(s, comment, me);
        });
        b.route("topic/removeTopic", c -> {
            Map<String, Object> topic = s.get(s.topics, c.lng("topicId"));
            if (num(topic.get("createUserId")) != c.me())
                throw new Fail(400, "只能删除自己的话题");
            topic.put("deleteFlag", 1);
            return "删除成功";
        });
        b.route("topic/removeTopicComment", c -> {
            long me = c.me();
            Map<String, Object> topic = s.get(s.topics, c.lng("topicId"));
            Map<String, Object> comment = s.get(s.topicComments, c.lng("topicCommentId"));
            if (num(comment.get("commentUserId")) != me && num(topic.get("createUserId")) != me)
                throw new Fail(400, "不能删除别人的评论");
            s.topicComments.remove(num(comment.get("id")));
            return "删除成功";
        });
    }

    private static int commentCount(Store s, long topicId) {
        int n = 0;
        for (Map<String, Object> comment : s.topicComments.values())
            if (num(comment.get("topicId")) == topicId)
                n++;
        return n;
    }

    /** A topic as the app's Topic. */
    public static Map<String, Object> topic(Store s, Map<String, Object> topic, Long viewer) {
        List<Object> images = new ArrayList<>();
        for (Object url : (List<?>) topic.get("images"))
            images.add(rec("imageUrl", url));
        return rec("id", topic.get("id"), "deleteFlag", topic.get("deleteFlag"),
                "createUser", AccountRoutes.user(s, num(topic.get("createUserId")), viewer),
                "createTime", topic.get("createTime"), "title", topic.get("title"),
                "commentTimes", commentCount(s, num(topic.get("id"))), "content", topic.get("content"),
                "topicImageList", images);
    }

    private static Map<String, Object> comment(Store s, Map<String, Object> comment, long viewer) {
        return rec("id", comment.get("id"), "toCommentId", comment.get("toCommentId"),
                "content", comment.get("content"),
                "commentUser", AccountRoutes.user(s, num(comment.get("commentUserId")), viewer),
                "commentTime", comment.get("commentTime"));
    }

    /** Comments on the topic answering the given comment id ("" = top level), with their replies. */
    private static List<Object> threads(Store s, long topicId, String parent, long viewer) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> comment : s.topicComments.values())
            if (num(comment.get("topicId")) == topicId && parent.equals(comment.get("toCommentId")))
                list.add(rec("topicComment", comment(s, comment, viewer), "topicComment4thisTopicComment",
                        threads(s, topicId, String.valueOf(comment.get("id")), viewer)));
        return list;
    }
}
