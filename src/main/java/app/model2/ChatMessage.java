/*
 * Chat message model that moves between JSON forms. fromJson reads a message object,
 * fromJsonWithMsgId also reads the push message id, toJsonString writes one back, and
 * parseHistoryList turns a history array into messages. selfFlag marks messages sent by the
 * current user. Because fromJson clears it, callers set userId first and then call updateSelfFlag,
 * as parseHistoryList does.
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

public class ChatMessage extends BaseModel implements Serializable {

    private long userId; // 消息来源的用户
    private String nickName; // 消息来源的用户
    private String profileImgUrl; // 消息来源的用户
    private String message; // 消息内容
    private String sendTime; // 发送时间
    private long jpushMsgId; // 推送的消息Id
    private Date readTime;

    private String msgExtra;
    private int msgType;
    private boolean marked = false;
    private String audioTimeLong;

	/**
	 * Only updateSelfFlag can set this true; every fromJson call resets it to false.
	 */
	private boolean selfFlag; // 这个消息是不是自己发的

    /**
     * Compares against the userId stored at call time, so it must come after any setUserId.
     */
    public void updateSelfFlag(long currentUserId) {
        selfFlag = currentUserId == userId;
    }

    public boolean isSelf() {
        return selfFlag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public long getJpushMsgId() {
        return jpushMsgId;
    }

    public void setJpushMsgId(long jpushMsgId) {
        this.jpushMsgId = jpushMsgId;
    }

    public Date getReadTime() {
        return readTime;
    }

    public void setReadTime(Date readTime) {
        this.readTime = readTime;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Appends two apostrophes to the stored text; for example, 12 becomes 12''.
     */
    public String getAudioTimeLongText() {
        return audioTimeLong + "''";
    }

    public void setAudioTimeLong(String audioTimeLong) {
        this.audioTimeLong = audioTimeLong;
    }

    /**
     * Writes every field as a quoted JSON string, numbers included; readTime, marked and selfFlag
     * are left out. Example: userId 5 is written as "userId":"5".
     */
    public String toJsonString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("{\"message\":\"").append(escapeJson(this.message)).append("\",")
	            .append("\"userId\":\"").append(this.userId).append("\",")
	            .append("\"nickName\":\"").append(escapeJson(this.nickName)).append("\",")
	            .append("\"profileImgUrl\":\"").append(escapeJson(this.profileImgUrl)).append("\",")
	            .append("\"jpushMsgId\":\"").append(this.jpushMsgId).append("\",")
	            .append("\"msgExtra\":\"").append(escapeJson(this.msgExtra)).append("\",")
	            .append("\"msgType\":\"").append(this.msgType).append("\",")
	            .append("\"sendTime\":\"").append(escapeJson(this.sendTime)).append("\",")
	            .append("\"audioTimeLong\":\"").append(escapeJson(this.audioTimeLong)).append("\"")
	            .append("}");
        return sb.toString();
	}

    // 转义字符串中的引号等特殊字符，保证拼出的JSON合法
    private static String escapeJson(String value) {
        // JSONObject.quote wraps the value in quotes and escapes quotes, backslashes and control
        // characters. The substring drops those outer quotes because the builder writes its own. A
        // null value is written as the text null.
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Malformed text is logged and leaves the message unchanged.
     */
    public void fromJsonString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            fromJson(jsonObject);
        } catch (JSONException e) {
            Log.e("DravorioLog", "JSON解析成NMessageChatInfo失败:" + e.getMessage());
        }
    }

    /**
     * userId is required. If it is missing, the error is logged and parsing stops after message,
     * nickName, profileImgUrl and sendTime have been set. msgExtra and audioTimeLong default to
     * empty text and msgType to 0.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            this.message = getStringOrEmpty("message", jsonObject);
            this.nickName = getStringOrEmpty("nickName", jsonObject);
            this.profileImgUrl = getStringOrEmpty("profileImgUrl", jsonObject);
            this.sendTime = getStringOrEmpty("sendTime", jsonObject);
            this.userId = jsonObject.getLong("userId");
            this.msgExtra = jsonObject.optString("msgExtra");
            this.msgType = jsonObject.optInt("msgType");
            this.audioTimeLong = jsonObject.optString("audioTimeLong");

            this.selfFlag = false;

        } catch (JSONException e) {
            Log.e("DravorioLog", "NMessageChatInfo解析失败:" + e.getMessage());
        }
    }

    /**
     * Gives an empty string for a missing key or a JSON null, otherwise the value passed through
     * safeString.
     */
    private String getStringOrEmpty(String key, JSONObject jsonObject) {
        if (jsonObject.isNull(key)) {
            return "";
        } else {
            String value = "";
            try {
                value = safeString(jsonObject.getString(key));
            } catch (JSONException e) {
                // ignore
            }
            return value;
        }
    }

    /**
     * Runs fromJson first and then reads jpushMsgId. A null or blank id keeps the previous value.
     */
    public void fromJsonWithMsgId(JSONObject jsonObject) {

        this.fromJson(jsonObject);

        try {
            if (!jsonObject.isNull("jpushMsgId")) {
                String jpushMsgIdString = safeString(jsonObject.getString("jpushMsgId"));
                if (!isBlank(jpushMsgIdString)) {
                    this.jpushMsgId = Long.valueOf(jpushMsgIdString);
                }
            }
        } catch (JSONException e) {
            Log.e("DravorioLog", "MessageChatInfo解析失败：" + e.getMessage());
        }
    }

    /**
     * Walks the array from the last element to the first, so [a, b, c] comes back as [c, b, a].
     * Each element carries readTime and jpushMsgId at the top level, the message as JSON text
     * under content, and the sender under fromUser. The sender's id, nickname and avatar override
     * the values read from content. Elements that fail are logged and skipped, and a null or empty
     * array gives an empty list.
     */
    public static List<ChatMessage> parseHistoryList(JSONArray jsonArray, long currentUserId) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = jsonArray.length(); i > 0; i--) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i - 1);
                    ChatMessage message = new ChatMessage();

                    String readTimeString = safeString(jsonObject.getString("readTime"));
                    if (!isBlank(readTimeString)) {
                        long readTime = Long.valueOf(readTimeString);
                        message.setReadTime(new Date(readTime));
                    }

                    String jpushMsgId = safeString(jsonObject.getString("jpushMsgId"));
                    if (!isBlank(jpushMsgId)) {
                        message.setJpushMsgId(Long.valueOf(jpushMsgId));
                    }

                    JSONObject chatObject = new JSONObject(jsonObject.getString("content"));
                    message.fromJson(chatObject);

                    UserInfo fromUser = new UserInfo();
                    fromUser.fillFromJson(jsonObject.getJSONObject("fromUser"));

                    // userId must be set before updateSelfFlag, which compares it with
                    // currentUserId.
                    message.setUserId(fromUser.getUserId());
                    message.updateSelfFlag(currentUserId);
                    message.setNickName(fromUser.getNickName());
                    message.setProfileImgUrl(fromUser.getAvatarUrl());

                    messages.add(message);
                } catch (JSONException e) {
                    Log.e("DravorioLog", "消息历史解析失败:" + e.getMessage());
                }
            }
			return messages;

        }

        return messages;

    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getMsgExtra() {
        return msgExtra;
    }

    public void setMsgExtra(String msgExtra) {
        this.msgExtra = msgExtra;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

}
