/*
 * Flattens a tree of comment threads into one list in depth-first pre-order: each thread's comment
 * comes before all of its replies, and sibling threads keep their order. flattenComments handles
 * the top level and collectAllReplies recurses into each reply list.
 */
package app.model2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommentFlattener {

    public static CopyOnWriteArrayList<TopicComment> flattenComments(List<CommentThread> commentThreads) {

        CopyOnWriteArrayList<TopicComment> topicComments = new CopyOnWriteArrayList<TopicComment>();

        for (CommentThread threads : commentThreads) {

            List<TopicComment> list = collectAllReplies(threads.getReplies());

            // Replies are collected first but appended after the comment. So a thread T1 with
            // reply R1, whose own reply is R2, followed by thread T2, yields T1, R1, R2, T2.
            topicComments.add(threads.getComment());

            topicComments.addAll(list);
        }

        return topicComments;

    }

    public static List<TopicComment> collectAllReplies(List<CommentThread> commentThreads) {
        List<TopicComment> topicComments = new ArrayList<TopicComment>();

        if (commentThreads == null) {
            return topicComments;
        }

        for (CommentThread threads : commentThreads) {
            topicComments.add(threads.getComment());
            List<TopicComment> list = collectAllReplies(threads.getReplies());
            topicComments.addAll(list);
        }

        return topicComments;

    }
}
