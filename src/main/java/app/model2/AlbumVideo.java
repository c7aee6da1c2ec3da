/*
 * Album entry parsed from a server JSON object: album id, owning and source users, video, title,
 * formatted forward time, counts and flags. fromJson fills fields in a fixed order and stops at
 * the first missing required key, logging the error and keeping what was already set. listFromJson
 * builds one entry per array element. Flags are stored as ints, and any non-zero value reads as
 * true.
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

public class AlbumVideo extends BaseModel implements Serializable {
    private Long albumId;
    private UserInfo user;
    private int forwardFlag;
    private UserInfo fromUser;
    private int officialFlag;
    private int deleteFlag;
    private String forwardTitle;
    private String forwardTime;
    private Video video;
    private int commentCount;
    /**
     * Play count kept as text; a blank value means zero for both getters.
     */
    private String playTimes;
    private String shareUrl;
    private int privateFlag;

    public boolean isPrivate() {
        return privateFlag != 0;
    }

    public Long getId() {
        return albumId;
    }

    public UserInfo getUser() {
        return user;
    }

    public UserInfo getFromUser() {
        return fromUser;
    }

    public String getForwardTitle() {
        return forwardTitle;
    }

    public String getForwardTime() {
        return forwardTime;
    }

    public Video getVideo() {
        return video;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * Returns "0" for a blank count, otherwise the stored text unchanged.
     */
    public String getPlayTimeText() {
        if (playTimes.trim().length() == 0) {
            return "0";
        } else return playTimes;
    }

    public int getPlayTimes() {
        if (playTimes.trim().length() == 0) {
            return 0;
        } else return Integer.valueOf(playTimes);
    }

    public void setPlayTimes(String playTimes) {
        this.playTimes = playTimes;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public boolean isOfficial() {
        return officialFlag != 0;
    }

    /**
     * Keys read with getString or getLong must be present: id, playTimes, user, fromUser,
     * forwardTitle, forwardTime, video, and shareUrl when it is not null. Otherwise the
     * JSONException skips every later field. Keys read with optInt default to 0 when absent. A
     * null jsonObject leaves the entry untouched.
     */
    public void fromJson(JSONObject jsonObject) {

        try {
            if (jsonObject != null) {
                albumId = jsonObject.getLong("id");
                playTimes = safeString(jsonObject.getString("playTimes"));
                String userString = jsonObject.getString("user");
                // A JSON null comes back as the text "null", so a null user is skipped and leaves
                // user as it was. An existing UserInfo is refilled in place rather than replaced.
                if (userString != null && !userString.equals("null")) {
                    if (user == null) {
                        user = new UserInfo();
                    }
                    user.fillFromJson(new JSONObject(userString));
                }
                forwardFlag = jsonObject.optInt("forwardFlag");

                String fromUserString = jsonObject.getString("fromUser");
                if (fromUserString != null && !fromUserString.equals("null")) {
                    if (this.fromUser == null) {
                        this.fromUser = new UserInfo();
                    }
                    fromUser.fillFromJson(new JSONObject(fromUserString));
                }
                deleteFlag = jsonObject.optInt("deleteFlag");

                forwardTitle = safeString(jsonObject.getString("forwardTitle"));
                forwardTime = safeString(jsonObject.getString("forwardTime"));

                // forwardTime arrives as epoch milliseconds and is replaced by DateUtil's
                // formatted text; a blank value stays blank.
                if (forwardTime.trim().length() > 0) {
                    Long ts = Long.valueOf(forwardTime);
                    forwardTime = DateUtil.formatDateTime(new Date(ts));
                }

                commentCount = jsonObject.optInt("commentCnt");

                privateFlag = jsonObject.optInt("privateFlag");

                String videoString = jsonObject.getString("video");
                if (videoString != null && !videoString.equals("null")) {
                    if (video == null) {
                        this.video = new Video();
                    }
                    video.fillFromJson(new JSONObject(videoString));
                }

                // isNull covers both a missing key and a JSON null, and both give an empty share
                // URL.
                if (!jsonObject.isNull("shareUrl")) {
                    shareUrl = safeString(jsonObject.getString("shareUrl"));
                } else {
                    shareUrl = "";
                }

                this.officialFlag = jsonObject.optInt("isOfficial");

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("DravorioLog", "NAlbumVideo转换失败：" + e.getMessage());
        }

    }

    /**
     * Every element that is a JSON object yields an entry, even one whose fields failed to parse,
     * because fromJson catches its own errors. Only an element that is not an object is skipped.
     */
    public static List<AlbumVideo> listFromJson(JSONArray jsonArray) {
        List<AlbumVideo> list = new ArrayList<AlbumVideo>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AlbumVideo video = new AlbumVideo();
                video.fromJson(jsonObject);
                list.add(video);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
