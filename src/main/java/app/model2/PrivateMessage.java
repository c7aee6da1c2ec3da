/*
 * Holds one private message: its type, its read, receive and send times, its content and the other
 * user in the chat. fillFromJson reads the times from epoch-millisecond strings, and reads the
 * content and the chat user from nested JSON carried as strings. parseList builds one message per
 * array element.
 */
package app.model2;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessage extends BaseModel implements Serializable {

	private int msgType;
	private Date readTime;
	private Date receiveTime;
	private Date sendTime;

	private ChatMessage content;

	private UserInfo chatUser;// 聊天的目标用户

	public ChatMessage getContent() {
		return content;
	}

	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}

	public UserInfo getChatUser() {
		return chatUser;
	}

	public void fillFromJson(JSONObject json) {
		try {
			msgType = json.getInt("msgType");
			// A blank value leaves the date null. Otherwise the text must be a whole number of
			// milliseconds, so "1000" becomes one second after the epoch.
			String val = safeString(json.getString("readTime"));
			if (!isBlank(val)) {
				Long time = Long.valueOf(val);
				readTime = new Date(time);
			}
			val = safeString(json.getString("receiveTime"));
			if (!isBlank(val)) {
				Long time = Long.valueOf(val);
				receiveTime = new Date(time);
			}
			val = safeString(json.getString("sendTime"));
			if (!isBlank(val)) {
				Long time = Long.valueOf(val);
				sendTime = new Date(time);
			}
			val = safeString(json.getString("content"));
			if (!isBlank(val)) {
				content = new ChatMessage();
				content.fromJson(new JSONObject(val));
			}
			val = safeString(json.getString("chatUser"));
			if (!isBlank(val)) {
				chatUser = new UserInfo();
				chatUser.fillFromJson(new JSONObject(val));
			}
		} catch (JSONException e) {
			// When a key is missing, the fields read before it stay set and the rest keep their
			// defaults.
			Log.e("AppLog", "NMessageListInfo解析失败：" + e.getMessage());
		}
	}

	public static List<PrivateMessage> parseList(JSONArray array) {
		List<PrivateMessage> list = new ArrayList<PrivateMessage>();
		for (int i = 0; i < array.length(); i++) {
			PrivateMessage info = new PrivateMessage();
			// fillFromJson handles its own parse errors, so this catch fires only when element i
			// is not an object. Such elements are skipped, while partly filled messages are still
			// added.
			try {
				info.fillFromJson(array.getJSONObject(i));
				list.add(info);
			} catch (JSONException e) {
				Log.e("AppLog", "NMessageListInfo List解析失败：" + e.getMessage());
			}
		}
		return list;
	}
}
