/*
 * Holds a user's profile and relation flags and turns them into display values: the name,
 * placeholder texts, follow and fan labels, a gender icon and an avatar URL with a drawable
 * fallback. fillFromJson fills the fields from one JSON object, and parseList builds one user per
 * array element. isFollowed and isWhite test their flags against 1.
 */
package app.model2;

import android.util.Log;

import com.dravorio.dravorio.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseModel implements Serializable {

	private long id;
	private long userId;
	private String oauthId;
	private String mobile;
	private String loginFrom;

	private String nickName;
	private String email;
    private String signature;// 签名
    private String gender;

	private String profileImgUrl;
	private String province;
	private String city;

	private int followSize;
	private int fansSize; // 粉丝数量

	private String qqId;
	private String weiboId;

	private int banFlag;
	private int followFlag; // 当前登录用户是否关注该用户，1-关注
	private int fansFlag;
	private int friendFlag;
	private int whiteFlag;
	private long vipEndDate;//vip过期时间

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getMobile() {
		return mobile;
	}

	public String getNickName() {
		return nickName == null ? "" : nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * A null, empty or whitespace-only signature falls back to a fixed placeholder text.
	 * getDisplayBio below does the same with a different text.
	 */
	public String getDisplaySignature() {
		return signature != null && signature.trim().length() != 0 ? signature
				: "说点儿什么吧";
	}

	public String getDisplayBio() {
		return signature != null && signature.trim().length() != 0 ? signature
				: "他还没有心情哦";
	}

	/**
	 * A tab separates the label from the count, so 12 follows gives the label, a tab and "12".
	 */
	public String getFollowText() {
		// TODO 文本格式
		return "关注\t" + followSize;
	}

	public String getFansText() {
		// TODO 文本格式
		return "粉丝\t" + fansSize;
	}

	public int getGenderIcon() {
		// Only a non-null gender other than "男" and "m" picks the female icon. So null gives the
		// male icon, while an empty string or "f" gives the female one. isMale applies the same
		// test.
		return gender != null && !gender.equals("男") && !gender.equals("m") ? R.drawable.gender_female
				: R.drawable.gender_male;
	}

	public boolean isMale() {
		return gender == null || gender.equals("男") || gender.equals("m");
	}

	public String getAvatarUrl() {
		return profileImgUrl != null && profileImgUrl.trim().length() != 0 ? profileImgUrl
				: "drawable://" + R.drawable.default_header_men;
	}

	public void setProfileImgUrl(String profileImgUrl) {
		this.profileImgUrl = profileImgUrl;
	}

	public String getQqId() {
		return qqId;
	}

	public void setQqId(String qqId) {
		this.qqId = qqId;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(String weiboId) {
		this.weiboId = weiboId;
	}

	public boolean isFollowed() {
		return followFlag == 1;
	}

	public void setFollowFlag(int followFlag) {
		this.followFlag = followFlag;
	}

	public void setWhiteFlag(int whiteFlag) {
		this.whiteFlag = whiteFlag;
	}

	public boolean isWhite() {
		return whiteFlag == 1;
	}

	public void fillFromJson(JSONObject json) {
		if (json == null) {
			return;
		}
		try {

			// id uses optInt and defaults to 0. userId and every later get call throw when their
			// key is missing, which ends the fill with only the earlier fields set.
			id = json.optInt("id");
			userId = json.getLong("userId");
			oauthId = safeString(json.getString("oauthId"));
			mobile = safeString(json.getString("mobile"));
			nickName = safeString(json.getString("nickName"));
			signature = safeString(json.getString("signature"));

			email = safeString(json.getString("email"));
			gender = safeString(json.getString("gender"));
			profileImgUrl = safeString(json.getString("profileImgUrl"));
			province = safeString(json.getString("province"));
			city = safeString(json.getString("city"));

			followSize = json.getInt("followSize");
			fansSize = json.getInt("fansSize");
			loginFrom = safeString(json.getString("loginFrom"));

			qqId = safeString(json.getString("qqId"));
			weiboId = safeString(json.getString("weiboId"));

			banFlag = json.getInt("banFlag");
			followFlag = json.getInt("followFlag");
			fansFlag = json.getInt("fansFlag");
			friendFlag = json.getInt("friendFlag");
			whiteFlag = json.getInt("whiteFlag");
			// vipEndDate becomes -1 when its key is absent. It stays 0 if an earlier key was
			// missing and this line was never reached.
			vipEndDate = json.optLong("vipEndDate",-1);

		} catch (JSONException e) {
			Log.e("AppLog", "NUserInfo解析失败：" + e.getMessage());
		}
	}

	public static List<UserInfo> parseList(JSONArray array) {

		List<UserInfo> list = new ArrayList<UserInfo>();
		for (int i = 0; i < array.length(); i++) {
			UserInfo info = new UserInfo();
			try {
				info.fillFromJson(array.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The user is added even when element i is not an object, so the result has one entry
			// per array element, blank users included.
			list.add(info);
		}
		return list;
	}

	public long getVipEndDate() {
		return vipEndDate;
	}

}
