/*
 * Record linking clockUser, clockedUser, an AlbumVideo, an AnnoyAudio clip and a clock time.
 * fromJson parses each nested object from its string form into a fresh instance, and listFromJson
 * collects one item per array element.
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

import com.dravorio.dravorio.util.DateUtil;

public class AnnoyItem extends BaseModel implements Serializable {

    private Long annoyId;
    private UserInfo clockUser;
    private Long clockTime;

    private UserInfo clockedUser;
    private AlbumVideo userVideo;
    private AnnoyAudio voice;

    public Long getAnnoyId() {
        return annoyId;
    }

    public UserInfo getClockedUser() {
        return clockedUser;
    }

    public AlbumVideo getUserVideo() {
        return userVideo;
    }

    public UserInfo getClockUser() {
        return clockUser;
    }

    public AnnoyAudio getVoice() {
        return voice;
    }

    /**
     * Formats the epoch-millisecond clockTime with DateUtil, or returns an empty string when it
     * was never parsed.
     */
    public String getClockTimeText() {
    	if(clockTime != null){ 
    		return DateUtil.formatDateTime(new Date(clockTime)); 
    	}else{   	               
    		return "";
    	}
    }

    /**
     * Fields are read in the order below. Any exception, including a number-format error from
     * clockTime, stops parsing at that point and keeps the fields already read. A blank nested
     * value leaves its field null.
     */
    public void fromJson(JSONObject jsonObject) {
        try {
            this.annoyId = jsonObject.getLong("id");

            String clockedUserString = safeString(jsonObject.getString("clockedUser"));
            if (clockedUserString.trim().length() > 0) {
                clockedUser = new UserInfo();
                clockedUser.fillFromJson(new JSONObject(clockedUserString));
            }

            String userVideoString = safeString(jsonObject.getString("userVideo"));
            if (userVideoString.trim().length() > 0) {
                // Once the nested string parses as JSON, AlbumVideo and AnnoyAudio catch their own
                // JSON errors, so gaps inside them do not stop the fields read after this one.
                userVideo = new AlbumVideo();
                userVideo.fromJson(new JSONObject(userVideoString));
            }

            String voiceString = safeString(jsonObject.getString("voice"));
            if (voiceString.trim().length() > 0) {
                voice = new AnnoyAudio();
                voice.fromJson(new JSONObject(voiceString));
            }

            String clockUserString = safeString(jsonObject.getString("clockUser"));
            if (clockUserString.trim().length() > 0) {
                clockUser = new UserInfo();
                clockUser.fillFromJson(new JSONObject(clockUserString));
            }

            String clockTimeString = safeString(jsonObject.getString("clockTime"));
            if (clockTimeString.trim().length() > 0) {
                this.clockTime = Long.valueOf(clockTimeString);
            }

        } catch (Exception e) {
            Log.e("DravorioLog", "NAnnoyItem解析失败：" + e.getMessage());
        }
    }

    public static List<AnnoyItem> listFromJson(JSONArray jsonArray) {
        List<AnnoyItem> items = new ArrayList<AnnoyItem>();

        // Items are added even when fromJson stopped part way; only elements that are not JSON
        // objects are logged and skipped.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AnnoyItem item = new AnnoyItem();
                item.fromJson(jsonObject);
                items.add(item);
            } catch (JSONException e) {
                Log.e("DravorioLog", "List<NAnnoyItem>解析失败：" + e.getMessage());
            }
        }

        return items;
    }
}
