/*
 * Models a video with its URLs, MIME type, length in seconds, subtitles, uploader and creation
 * time. fillFromJson reads these from one JSON object and formats the creation time once, while
 * parsing. The getters pass their strings through safeString.
 */
package app.model2;

import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import com.dravorio.dravorio.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Video extends BaseModel implements Serializable {

    private int id;

    private String videoUrl;

    private String mimeType;
    private String imageUrl;
    private int timeLong;
    private UserInfo createUser;
    private String createTime;

    private String videoSubtitles;

    public Video() {

    }

    public String getVideoUrl() {
        return safeString(videoUrl);
    }

    public String getImageUrl() {
        return safeString(imageUrl);
    }

    public int getTimeLong() {
        return timeLong;
    }

    public UserInfo getCreateUser() {
        return createUser;
    }

    public String getCreateTime() {
        return safeString(createTime);
    }

    // FIXME 时间长度的格式
    public String getDurationText() {
        // timeLong is in seconds and both parts are padded to two digits, so 125 gives "02:05".
        // Minutes are not capped at 59, so 3725 gives "62:05".
        int min = timeLong / 60;
        int sec = timeLong % 60;
        String mins = min < 10 ? ("0" + min) : (min + "");
        String secs = sec < 10 ? ("0" + sec) : (sec + "");
        return mins + ":" + secs;
    }

    public String getVideoSubtitles() {
        return safeString(videoSubtitles);
    }

    public void fillFromJson(JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            id = json.getInt("id");
            timeLong = json.getInt("timeLong");
            videoUrl = safeString(json.getString("videoUrl"));
            mimeType = safeString(json.getString("mimeType"));

            imageUrl = safeString(json.getString("imageUrl"));
            videoSubtitles = safeString(json.getString("videoSubtitles"));

            // The uploader object is created before the "createUser" lookup. So when that key is
            // missing, getCreateUser still returns a blank user.
            if (createUser == null) {
                createUser = new UserInfo();
            }
            JSONObject userJson = json.getJSONObject("createUser");
            createUser.fillFromJson(userJson);

            // Unlike Topic, createTime here keeps the formatted text rather than the raw
            // milliseconds.
            Long dateLong = json.getLong("createTime");
            if (dateLong != null) {
                Date date = new Date(dateLong);
                createTime = DateUtil.formatDateTime(date);
            }
        } catch (JSONException e) {
            Log.e("AppLog", "NVideo解析失败：" + e.getMessage());
        }
    }

}
