/*
 * Builds comment threads from a response. parseList walks the "comments" array, and fillFromJson
 * reads each thread's comment plus a nested array of reply threads, recursing once per level.
 * Every reply's comment gets the parent comment's author as its reply user.
 */
package app.model2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentThread extends BaseModel {

	private TopicComment comment;
	private List<CommentThread> replies;

	public TopicComment getComment() {
		return comment;
	}

	public List<CommentThread> getReplies() {
		return replies;
	}

	private void fillFromJson(JSONObject json) {
		try {
			JSONObject commentJson = json.getJSONObject("topicComment");
			if (comment == null) {
				comment = new TopicComment();
				comment.fillFromJson(commentJson);
			}
			replies = new ArrayList<CommentThread>();
			// The replies arrive as a JSON array encoded in a string. A blank string leaves
			// replies as an empty list, not null.
			String replyStr = safeString(json.getString("topicComment4thisTopicComment"));
			if (replyStr.trim().length() == 0) {
				return;
			}
			JSONArray array = new JSONArray(replyStr);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject replyJson = array.getJSONObject(i);
					CommentThread reply = new CommentThread();
					reply.fillFromJson(replyJson);
					reply.getComment().setReplyUser(comment.getCommentUser());
					replies.add(reply);
				}
			}
		} catch (JSONException e) {
			Log.e("AppLog", "说吧评论解析失败：" + e.getMessage());
		}
	}

	public static List<CommentThread> parseList(JSONObject json) {
		List<CommentThread> list = new ArrayList<CommentThread>();
		try {
			JSONArray array = json.getJSONArray("comments");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					CommentThread thread = new CommentThread();
					thread.fillFromJson(array.getJSONObject(i));
					list.add(thread);
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop, so the threads parsed before the failing element are
			// still returned.
			Log.e("AppLog", "说吧评论列表解析失败：" + e.getMessage());
		}
		return list;
	}
}
