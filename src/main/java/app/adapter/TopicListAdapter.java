/*
 * Shows a list of topics, each row with the topic text, time, comment count, the first picture if
 * there is one, and an optional delete action. A set of topic ids kept in SharedPreferences marks
 * topics with new comments. That set is loaded at construction, reread by reloadNewCommentIds, and
 * shrunk and written back by removeNewCommentFlag. The mutator methods change the backing list in
 * place and call notifyDataSetChanged. Taps are forwarded to listeners set from outside, together
 * with the topic and its position.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.model2.Topic;

import com.dravorio.dravorio.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopicListAdapter extends ImageLoadingAdapter{
	
	/**
	 * Held as passed, so addTopics, addTopicToFront and removeTopic also change the caller's list.
	 */
	List<Topic> topics;
	private OnTopicClickListener topicClickListener;
	private OnTopicDeleteListener topicDeleteListener;
	private boolean showDelete;
	/**
	 * Holds topic ids as decimal strings; getView tests String.valueOf(topic.getId()) against it.
	 */
	private Set<String> newCommentIds;
	
	public TopicListAdapter(Context context, List<Topic> topics, boolean showDelete){
		  super(context);
		  this.topics = topics;
		  this.showDelete = showDelete;
		  // Mode 0 is Context.MODE_PRIVATE.
		  SharedPreferences preferences = context.getSharedPreferences("dravorio_local_data", 0);
		  newCommentIds = preferences.getStringSet("get_new_topic_comment", new HashSet<String>());
	      DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
	        builder.showImageOnLoading(R.drawable.icon_picture_load_fail);
	        builder.showImageOnFail(R.drawable.icon_picture_load_fail);
	        builder.cacheInMemory(false)
	                .cacheOnDisk(true)
	                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	                .considerExifParams(true)
	                .bitmapConfig(Bitmap.Config.RGB_565)
	                .displayer(new FadeInBitmapDisplayer(0));
	        imageOptions = builder.build();
			
	}

    @Override
    public int getCount() {
        return topics.size();
    }
    public void removeTopic(int topicPosition){
    		// -1 means no position and is ignored, as is any index at or past the end.
    		if(topicPosition != -1 && topicPosition < topics.size()){
    			topics.remove(topicPosition);
    			notifyDataSetChanged();
    		}
	}
    public void addTopics(List<Topic> topics){
    	// Appends the given topics after the existing rows, keeping current positions unchanged.
    	this.topics.addAll(topics);
    	notifyDataSetChanged();
	}
    public void addTopicToFront(Topic topic){
    	// Inserting at index 0 shifts every existing row's position up by one.
    	this.topics.add(0,topic);
    	notifyDataSetChanged();
	}
    public void updateCommentCount(int position,int commentCount){
    	// position must be a valid index into topics; there is no bounds check here.
    	topics.get(position).setCommentTimes(commentCount);
    	notifyDataSetChanged();
    }
    /**
     * Ids are compared by value through longValue(), so a null id throws. Only the first matching
     * topic is updated.
     */
    public void updateCommentCountById(Long id,int commentCount){
    	for(int i=0 ; i<topics.size();i++){
    		if(topics.get(i).getId() == id.longValue()){
    			updateCommentCount(i, commentCount);
    			break;
    		}
    	}
	}
    public void reloadNewCommentIds(){
    	// Rereads the stored id set and redraws, so the new-comment icons match what is currently
    	// saved.
    	SharedPreferences preferences = context.getSharedPreferences("dravorio_local_data", 0);
		newCommentIds = preferences.getStringSet("get_new_topic_comment", new HashSet<String>());
		notifyDataSetChanged();
	}
    public void removeNewCommentFlag(Long id){
    	// Ids are stored as strings, so the Long is converted the same way getView converts topic
    	// ids.
    	newCommentIds.remove(String.valueOf(id));
    	SharedPreferences sharedPreferences = context.getSharedPreferences("dravorio_local_data", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key is removed and committed first, so the following put counts as a change and
		// writes the current contents even when the set is the same instance the preferences
		// returned.
		editor.remove("get_new_topic_comment");
		editor.commit();
		editor.putStringSet("get_new_topic_comment", newCommentIds);
		editor.commit();
		notifyDataSetChanged();
    }
    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public void setTopicClickListener(OnTopicClickListener topicClickListener) {
        this.topicClickListener = topicClickListener;
    }
    public void setTopicDeleteListener(OnTopicDeleteListener topicDeleteListener) {
        this.topicDeleteListener = topicDeleteListener;
    }
    class TopicViewHolder {
        TextView titleView;
        TextView timeView;
        TextView deleteView;
		TextView commentView;
		View dividerView;
        ImageView newCommentIcon;
		View pictureContainer;
    	ImageView pictureView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// position indexes topics directly; this list has no header row.
    	final Topic topic = topics.get(position);
        final TopicViewHolder holder;

        if (convertView == null) {
            holder = new TopicViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_topic_item, parent, false);
            holder.titleView = ((TextView)convertView.findViewById(R.id.tv_topic_title));
            holder.timeView = ((TextView)convertView.findViewById(R.id.tv_publish_time));
            holder.deleteView = ((TextView)convertView.findViewById(R.id.tv_delete));
            holder.commentView = ((TextView)convertView.findViewById(R.id.tv_comment));
            holder.dividerView = convertView.findViewById(R.id.view_divider);
            holder.newCommentIcon = ((ImageView)convertView.findViewById(R.id.imv_new_comment));
            holder.pictureContainer = convertView.findViewById(R.id.rl_topic_picture);
            holder.pictureView =((ImageView)convertView.findViewById(R.id.imv_topic_picture));
             convertView.setTag(holder);
        }
        else {
        	holder = (TopicViewHolder) convertView.getTag();
        }
        String topicId = String.valueOf(topic.getId());
        // Visibility is set in both branches because a recycled row may still show the previous
        // topic's icon.
        if(newCommentIds.contains(topicId)){
        	holder. newCommentIcon.setVisibility(View.VISIBLE);
        }else{
        	holder. newCommentIcon.setVisibility(View.GONE);
        }
        holder.titleView.setText("说吧："+topic.getContent());
        holder.timeView.setText(topic.getFormattedCreateTime());
        // The count sits in full-width parentheses; for example, 3 comments give 评论（3）.
        holder.commentView.setText(("评论（")+topic.getCommentTimes()+("）"));
        // Only the comment label is clickable here; it reports the tapped view, the topic and its
        // position.
        holder.commentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(topicClickListener != null){
					topicClickListener.onTopicClick(v, topic, position);
				}
			}
		});
        // Only the first URL is shown; a null or empty list hides the whole picture area.
        if((topic.getImageUrls() != null)&&(topic.getImageUrls().size() > 0)){
        	holder.pictureContainer.setVisibility(View.VISIBLE);
        	displayImage(holder.pictureView, topic.getImageUrls().get(0));
        }else{
        	holder.pictureContainer.setVisibility(View.GONE);
        }
        // showDelete is fixed for the adapter, so every row shows or hides the delete action and
        // its divider together.
        if(showDelete){
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
            
            holder.commentView.setGravity(Gravity.CENTER);
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(topicDeleteListener != null){
						// Reports the topic id and row position; removeTopic takes that same
						// position to drop the row.
						topicDeleteListener.onTopicDelete(topic.getId(), position);
					}
				}
			});
        }else{
        	holder.deleteView.setVisibility(View.GONE);
        	holder.dividerView.setVisibility(View.GONE);
        }
     
        return convertView;
    }
    public interface OnTopicClickListener{
    	public void onTopicClick(View detail,Topic topic,int topicPosition);
	}
    public interface OnTopicDeleteListener{
    	public void onTopicDelete(long topicId,int topicPosition);
	}

}
