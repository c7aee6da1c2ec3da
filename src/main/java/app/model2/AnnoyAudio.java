/*
 * Voice clip parsed from JSON, holding its URLs, size, duration in seconds, creator and creation
 * time; getFormattedTimeLong turns the duration into an mm:ss label.
 */
package app.model2;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnoyAudio extends BaseModel implements Serializable {

    private Long audioId;
    private UserInfo createUser;
    private Long createTime;
    private String voiceUrl;
    private String imageUrl;
    private String voiceSize;
    private int timeLong;

    public String getVoiceUrl() {
        return voiceUrl;
    }

    /**
     * Pads minutes and seconds below ten with a zero. Example: 125 seconds gives 2 and 5, shown as
     * 02:05, and 605 gives 10:05. Minutes are not capped, so 6000 seconds gives 100:00.
     */
    public String getFormattedTimeLong() {
        int min = timeLong / 60;
        int sec = timeLong % 60;

        return (min < 10 ? ("0" + min) : min) + ":" + (sec < 10 ? ("0" + sec) : sec);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * A missing key stops the remaining fields through the caught JSONException. A blank timeLong
     * leaves 0, and a blank createUser or createTime leaves that field null.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            this.audioId = jsonObject.getLong("id");
            voiceUrl = safeString(jsonObject.getString("voiceUrl"));
            imageUrl = safeString(jsonObject.getString("imageUrl"));
            voiceSize = safeString(jsonObject.getString("voiceSize"));

            String s = safeString(jsonObject.getString("timeLong"));
            if (s.trim().length() > 0) {
                this.timeLong = Integer.valueOf(s);
            }

            String userString = safeString(jsonObject.getString("createUser"));
            if (userString.trim().length() > 0) {
                this.createUser = new UserInfo();
                createUser.fillFromJson(new JSONObject(userString));
            }

            String createTimeSt = safeString(jsonObject.getString("createTime"));
            if (createTimeSt.trim().length() > 0) {
                this.createTime = Long.valueOf(createTimeSt);
            }

        } catch (JSONException e) {
            Log.e("DravorioLog", "NAnnoyAudio解析错误：" + e.getMessage());
        }
    }
}
