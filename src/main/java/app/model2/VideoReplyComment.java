/*
 * Models a video comment and flattens nested comment trees into one list. parseList reads the
 * "comments" string as a JSON array and hands it to flattenReplies. flattenReplies walks each
 * level depth-first, puts every comment before its replies and gives each reply its parent's
 * author as reply user. fillFromJson reads a single comment's own fields.
 */
package app.model2;

import android.util.Log;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dravorio.dravorio.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoReplyComment extends BaseModel {

    private String commentTitle;
    private UserInfo commentUser;
    private String commentTime;
    private Long id;
    private UserInfo replyUser;
    private Long toCommentId;// 父评论

    public String getCommentTitle() {
        return commentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public UserInfo getCommentUser() {
        return commentUser;
    }

    public Long getId() {
        return id;
    }

    public UserInfo getReplyUser() {
        return replyUser;
    }

    public void setReplyUser(UserInfo replyUser) {
        this.replyUser = replyUser;
    }

    public Long getToCommentId() {
        return toCommentId;
    }

    public void setToCommentId(Long toCommentId) {
        this.toCommentId = toCommentId;
    }

    public String getFormattedCommentTime() {
        String time;
        // A blank commentTime formats the current time instead, so such a comment shows the moment
        // it is displayed.
        if (commentTime != null && commentTime.trim().length() > 0) {
            Long date = Long.valueOf(commentTime);
            time = DateUtil.formatDateTime(new Date(date));

        } else {
            time = DateUtil.formatDateTime(new Date());
        }
        return time;
    }

    public void fillFromJson(JSONObject json) {
        try {
            commentTitle = safeString(json.getString("commentTitle"));

            // The author is built only when the nested user string is non-blank. Otherwise
            // commentUser stays null, and the replies beneath this comment get a null reply user.
            String commentUserJson = safeString(json.getString("commentUser"));
            if (commentUserJson.trim().length() != 0) {
                JSONObject userJson = new JSONObject(commentUserJson);
                this.commentUser = new UserInfo();
                commentUser.fillFromJson(userJson);
            }
            commentTime = safeString(json.getString("commentTime"));

            // id and toCommentId arrive as text and are parsed to Long. Blank text leaves them
            // null.
            String idStr = safeString(json.getString("id"));
            if (idStr.trim().length() != 0) {
                id = Long.valueOf(idStr);
            }
            String toCommentIdStr = safeString(json.getString("toCommentId"));
            if (toCommentIdStr.trim().length() != 0) {
                toCommentId = Long.valueOf(toCommentIdStr);
            }
        } catch (JSONException e) {
            Log.e("AppLog", "NVideoReplyComment解析失败：" + e.getMessage());
        }
    }

    public static CopyOnWriteArrayList<VideoReplyComment> parseList(
            JSONObject json) {
        CopyOnWriteArrayList<VideoReplyComment> list = new CopyOnWriteArrayList<VideoReplyComment>();
        try {
            String commentStr = safeString(json.getString("comments"));
            // A blank "comments" value keeps the empty list, and a missing key is caught and
            // returns it too.
            if (commentStr.trim().length() != 0) {
                list = flattenReplies(new JSONArray(commentStr), null);
            }

        } catch (JSONException e) {
            Log.e("AppLog", "List<NVideoReplyComment>解析失败：" + e.getMessage());
        }
        return list;
    }

    /**
     * 将层级的评论展开，递归处理JSONArray
     *
     * @param parentArray 需要展开的评论
     * @param parentReply 父级评论
     * @return 展开后的评论列表
     */
    private static CopyOnWriteArrayList<VideoReplyComment> flattenReplies(
            JSONArray parentArray, VideoReplyComment parentReply) {

        CopyOnWriteArrayList<VideoReplyComment> list = new CopyOnWriteArrayList<VideoReplyComment>();
        try {
            for (int i = 0; i < parentArray.length(); i++) {
                // Each element wraps the comment under "videoComment". Its children sit under
                // "videoComment4thisVideoComment" as a JSON array string.
                JSONObject comObj = parentArray.getJSONObject(i);
                JSONObject childObj = comObj.getJSONObject("videoComment");
                VideoReplyComment reply = new VideoReplyComment();
                reply.fillFromJson(childObj);
                // Top-level comments keep a null reply user, because parseList passes no parent.
                if (parentReply != null) {
                    reply.setReplyUser(parentReply.getCommentUser());
                }
                list.add(reply);
                String childReplyStr = safeString(comObj
                        .getString("videoComment4thisVideoComment"));
                if (childReplyStr.trim().length() > 0) {
                    JSONArray children = new JSONArray(childReplyStr);
                    CopyOnWriteArrayList<VideoReplyComment> subReplies = flattenReplies(
                            children, reply);// 递归获取子评论
                    // Children follow their parent directly. So A with children B and C, followed
                    // by D, gives A, B, C, D, and B and C reply to A's author.
                    list.addAll(subReplies);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop at this level only. The caller still receives the
            // comments gathered so far and goes on with its own siblings.
            Log.e("AppLog", "List<NVideoReplyComment>解析失败：" + e.getMessage());
        }

        return list;
    }

}
