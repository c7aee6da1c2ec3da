/*
 * Models a topic post with its author, creation time, title, text, comment count and images.
 * fillFromJson maps one JSON object onto the fields and reads the author and the image list from
 * nested JSON carried as strings. parseList builds one topic per entry of the "data" array.
 */
package app.model2;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dravorio.dravorio.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic extends BaseModel implements Serializable {

	private long id;
	private int commentTimes;

	private int deleteFlag;

	private UserInfo createUser;
	private String createTime;

	private String content;
	private ArrayList<String> imageUrls;
	private String title;

	public Topic() {

	}

	public long getId() {
		return id;
	}

	public UserInfo getCreateUser() {
		return createUser;
	}

	public String getFormattedCreateTime() {
		// createTime holds epoch milliseconds as text. A blank value is returned unchanged instead
		// of formatted.
		if (!isBlank(createTime)) {
			Long time = Long.valueOf(createTime);
			String date = DateUtil.formatDateTime(new Date(time));
			return date;
		}
		return createTime;
	}

	public int getCommentTimes() {
		return commentTimes;
	}

	public void setCommentTimes(int commentTimes) {
		this.commentTimes = commentTimes;
	}

	public String getContent() {
		return content;
	}

	public ArrayList<String> getImageUrls() {
		// With no images, a fresh empty list is returned, so items added to it are not kept.
		return imageUrls == null ? new ArrayList<String>() : imageUrls;
	}

	public void fillFromJson(JSONObject json) {
		try {
			id = json.getLong("id");
			deleteFlag = json.getInt("deleteFlag");

			String userJson = safeString(json.getString("createUser"));
			if (!isBlank(userJson)) {
				// An existing author object is reused and overwritten. The image list below is
				// appended to rather than cleared, so filling the same topic twice keeps the
				// earlier images.
				if (createUser == null) {
					createUser = new UserInfo();
				}
				createUser.fillFromJson(new JSONObject(userJson));
			}
			createTime = safeString(json.getString("createTime"));
			title = safeString(json.getString("title"));

			commentTimes = json.getInt("commentTimes");
			content = safeString(json.getString("content"));

			// isNull covers both an absent key and an explicit JSON null. Each array entry must be
			// an object with an "imageUrl" key.
			if (!json.isNull("topicImageList")) {
				String imgArrStr = safeString(json.getString("topicImageList"));
				if (imgArrStr.length() != 0) {
					if (imageUrls == null) {
						imageUrls = new ArrayList<String>();
					}
					JSONArray array = new JSONArray(imgArrStr);
					for (int i = 0; i < array.length(); i++) {
						JSONObject imgObj = array.getJSONObject(i);
						String imageUrl = safeString(imgObj.getString("imageUrl"));
						imageUrls.add(imageUrl);
					}
				}
			}

		} catch (JSONException e) {
			Log.e("AppLog", "NTopicInfo转换失败:" + e.getMessage());
		}
	}

	public static List<Topic> parseList(JSONObject json) {
		List<Topic> list = new ArrayList<Topic>();
		try {
			JSONArray array = json.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject topicJson = array.getJSONObject(i);
				Topic info = new Topic();
				info.fillFromJson(topicJson);
				list.add(info);
			}
		} catch (JSONException e) {
			// A missing "data" array yields an empty list. A non-object entry ends the loop, and
			// the topics built before it are kept.
			Log.e("AppLog", "获取NTopicInfo列表失败:" + e.getMessage());
		}
		return list;
	}
}
