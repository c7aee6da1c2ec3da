/*
 * Models one comment on a topic: its id, parent comment id, text, author, time and the user it
 * replies to. fillFromJson does not set the reply user. It is set afterwards through setReplyUser,
 * as CommentThread does for replies.
 */
package app.model2;

import android.util.Log;

import java.util.Date;

import com.dravorio.dravorio.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicComment extends BaseModel {

	private Long id;
	private Long toCommentId;// 父评论ID
	private String content;
	private UserInfo replyUser;
	
	private String commentTime;
	private UserInfo commentUser;

	public TopicComment() {

	}

	public Long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public UserInfo getReplyUser() {
		return replyUser;
	}

	public void setReplyUser(UserInfo replyUser) {
		this.replyUser = replyUser;
	}

	public String getFormattedTime() {
		// commentTime holds epoch milliseconds as text, so "60000" formats to one minute after the
		// epoch. Blank values come back unformatted.
		if (!isBlank(commentTime)) {
			Long time = Long.valueOf(commentTime);
			String date = DateUtil.formatDateTime(new Date(time));
			return date;
		}
		return commentTime;
	}

	public UserInfo getCommentUser() {
		return commentUser;
	}

	public Long getToCommentId() {
		return toCommentId;
	}

	public void fillFromJson(JSONObject json) {
		try {
			id = json.getLong("id");
			String value = safeString(json.getString("toCommentId"));
			// A blank parent id leaves toCommentId null.
			if (value.trim().length() != 0) {
				toCommentId = Long.valueOf(value);
			}
			content = safeString(json.getString("content"));
			value = safeString(json.getString("commentUser"));
			if (!isBlank(value)) {
				if (commentUser == null) {
					commentUser = new UserInfo();
				}
				commentUser.fillFromJson(new JSONObject(value));
			}
			commentTime = json.getString("commentTime");
		} catch (JSONException e) {
			Log.e("AppLog", "NTopicComment解析失败：" + e.getMessage());
		}
	}

}
