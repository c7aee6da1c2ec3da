/*
 * Feed entry that is either a video or a topic, chosen by its type field. fromJson fills only the
 * matching object, and listFromJson parses the entries under the data array.
 */
package app.model2;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleData extends BaseModel implements Serializable {

	public static String TYPE_VIDEO = "video"; // 视频
	public static String TYPE_TOPIC = "topic"; // 话题

	
	private String type;	
	private AlbumVideo video;
	private Topic topic;
	

	public String getType() {
		return type;
	}

	public AlbumVideo getVideo() {
		return video;
	}

	public Topic getTopic() {
		return topic;
	}
	public void fromJson(JSONObject jsonObject){
		try {
			this.type = safeString(jsonObject.getString("type"));
			// Any other type leaves both video and topic null, with only type set.
			if(type.equals(TYPE_TOPIC)){ //话题
				JSONObject topicObject = jsonObject.getJSONObject("topic");
				this.topic = new Topic();
				topic.fillFromJson(topicObject);
			}else if(type.equals(TYPE_VIDEO)){ //视频
				JSONObject userVideoObject = jsonObject.getJSONObject("userVideo");
				video = new AlbumVideo();
				video.fromJson(userVideoObject);
			}		
			
		} catch (Exception e) {
			Log.e("DravorioLog", "圈圈数据解析失败：" + e.getMessage());
		}
	}
	/**
	 * A missing data array returns an empty list. An element that is not an object ends the loop,
	 * returning the entries parsed before it.
	 */
	public static List<CircleData> listFromJson(JSONObject jsonObject){
		List<CircleData> items = new ArrayList<CircleData>();

		try{
			JSONArray jsonArray = jsonObject.getJSONArray("data");		
			for (int i = 0; i < jsonArray.length(); i++) {
				
					JSONObject object = jsonArray.getJSONObject(i);
					CircleData item = new CircleData();
					item.fromJson(object);
					items.add(item);
				}
			}catch(Exception e){
				Log.e("DravorioLog", "圈圈数据List<NCircleData>解析失败：" + e.getMessage());
			}
			return items;
		}
}
