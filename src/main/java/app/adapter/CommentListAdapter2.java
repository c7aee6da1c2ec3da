/*
 * Backs a topic detail list whose first row shows the topic and whose remaining rows show its
 * comments. Each row is wrapped in a TypedPayload tagged 1 or 0 so that getItemViewType can pick
 * the layout. getView inflates a holder for each type on first use, then hands the row to
 * bindCommentHolder or bindTopicHolder, which fill the views and wire click handlers to listeners
 * set from outside. The logged-in user, read from a local file at construction, decides whether
 * delete controls appear. addComment and removeComment change the shared item list and call
 * notifyDataSetChanged so the list redraws.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.callback.ResultCallback;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.model2.Topic;
import app.model2.TopicComment;
import app.model2.TypedPayload;
import app.model2.UserInfo;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.view.PicturesViewActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public class CommentListAdapter2 extends ImageLoadingAdapter{
	/**
	 * Index 0 holds the topic for the adapter's whole life, since removeComment only removes
	 * TopicComment entries and addComment appends. Every later entry holds a TopicComment. The
	 * copy-on-write list lets removeReplies remove entries while it iterates.
	 */
	CopyOnWriteArrayList<TypedPayload> items;
	ResultCallback userClickListener;

	Topic topic;
	UserInfo currentUser;
	/**
	 * These two values double as switch case labels in getView. They must stay within 0 to
	 * getViewTypeCount() - 1, as ListView requires of view types.
	 */
	private final int viewTypeComment =0;
	private final int viewTypeTopic =1;
	
	 public CommentListAdapter2 (Context context, CopyOnWriteArrayList<TopicComment> comments,Topic topic) {
		 super(context);
		 items = new CopyOnWriteArrayList<TypedPayload>();
         // The topic row goes first, so comment rows start at position 1; the floor number in
         // bindCommentHolder depends on this offset.
         items.add(new TypedPayload(viewTypeTopic,topic));
         int count = comments.size();
         for(int i=0 ; i<count ; i++){
        	 items.add(new TypedPayload(viewTypeComment,comments.get(i)));
         }
         this.topic = topic;
         // bindCommentHolder treats a null result as no logged-in user and hides the delete
         // controls on every comment.
         currentUser = (UserInfo)ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
	     // Avatars are cached in memory and on disk, downsampled by an integer sample size,
	     // decoded as RGB_565 and drawn rounded. The default icon shows while loading and on
	     // failure.
	     DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
	        builder.showImageOnLoading(R.drawable.default_user_icon);
	        builder.showImageOnFail(R.drawable.default_user_icon);
	        builder.cacheInMemory(true)
	                .cacheOnDisk(true)
	                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	                .considerExifParams(true)
	                .bitmapConfig(Bitmap.Config.RGB_565)
	                .considerExifParams(true)
	                .displayer(new RoundedBitmapDisplayer());
	        
	   
	        imageOptions = builder.build();
	 }
	 
	 
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two distinct type values, so ListView keeps separate recycled views for
		// topic rows and comment rows.
		return 2;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	public void addComment(TopicComment comment){
		// New comments go after all existing rows, so each takes the next floor number.
		items.add(new TypedPayload(viewTypeComment,comment));
		notifyDataSetChanged();
	}
	public void removeComment(int position){
		// The instanceof check makes a call on position 0, the topic row, do nothing.
		if(items.get(position).getData() instanceof TopicComment){
			removeReplies((TopicComment)items.get(position).getData());
			items.remove(position);
			notifyDataSetChanged();
		}
		
	}
	// removes every reply to the given comment, and the replies to those, recursively
	private void removeReplies(TopicComment comment){
		// Walks the reply tree: each entry whose toCommentId equals this comment's id is removed,
		// then its own replies are sought. Example: removing comment 5 drops reply 8 (to 5), and
		// the recursion from 8 drops reply 9 (to 8). The for-each runs over a snapshot of the
		// list, so removing entries does not throw.
		if(comment != null){
			for (TypedPayload item : items) {
				if(item.getData() instanceof TopicComment){
					TopicComment reply = (TopicComment) item.getData();
					// Top-level comments have no toCommentId and are skipped before equals is
					// called.
					if(reply.getToCommentId() != null){
						if(reply.getToCommentId().equals(comment.getId())){
							// remove(Object) drops the first entry equal to this payload.
							items.remove(item);
							removeReplies(reply);
						}
					}
				}
			}
		}
	}
	/**
	 * Either listener may stay unset. The reply and delete handlers read these fields at click
	 * time, so setting one later still takes effect on rows already bound.
	 */
	private OnReplyClickListener replyClickListener;
	private OnDeleteClickListener deleteClickListener;
	public void setReplyClickListener(OnReplyClickListener replyClickListener) {
		this.replyClickListener = replyClickListener;
	}
	public void setDeleteClickListener(OnDeleteClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;
	}
	/**
	 * Receives the author's UserInfo when an avatar is tapped. The avatar handler is attached only
	 * if this is already set when the row is bound.
	 */
	public void setUserClickListener(ResultCallback userClickListener) {
		this.userClickListener = userClickListener;
	}
	@Override
	public Object getItem(int position) {
		// Returns the Topic for position 0 and a TopicComment otherwise, so callers must check the
		// type before casting.
		return items.get(position).getData();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class CommentViewHolder {
    	ImageView deleteButton;
    	ImageView avatar;
    	TextView nameView;
    	TextView timeView;
    	TextView replyButton;
    	TextView contentView;
    	TextView floorView;
        ImageView vipIcon;
    	ListView repliesList;
    }
	class TopicViewHolder {
    	private GridView picturesGrid;
    	private TextView contentView;
		private  TextView timeView;
		private TextView userNameView;
        ImageView vipIcon;
		private  ImageView userIcon;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A new row is inflated for its type, and its views are stored in a holder tagged on the
		// row. A recycled row reuses that holder, and the cast on getTag relies on ListView
		// handing back only a convertView of the same view type.
		if (convertView == null) {
			switch (type) {
			case viewTypeComment:
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_topic_comment_item, parent, false);
				CommentViewHolder holder = new CommentViewHolder();
				
				holder.deleteButton = ((ImageView)convertView.findViewById(R.id.imv_delete));
				holder.avatar = ((ImageView)convertView.findViewById(R.id.imv_commenter_icon));
				holder.nameView = ((TextView)convertView.findViewById(R.id.tv_commenter_name));
		        holder.timeView = ((TextView)convertView.findViewById(R.id.tv_commente_time));
		        holder.replyButton = ((TextView)convertView.findViewById(R.id.btn_replay_comment));
		        holder.contentView = ((TextView)convertView.findViewById(R.id.tv_comment_content));
		        holder.floorView = ((TextView)convertView.findViewById(R.id.tv_comment_floor));//楼层
		        holder.repliesList = (ListView)convertView.findViewById(R.id.lv_replay_comment_list);
                holder.vipIcon =  (ImageView)convertView.findViewById(R.id.imgVip);
		        convertView.setTag(holder);
		        bindCommentHolder(holder, position);
				break;
			case viewTypeTopic:
				TopicViewHolder topicHolder = new TopicViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_topic_detail, parent, false);
				topicHolder.contentView = ((TextView)convertView.findViewById(R.id.tv_topic_content));
				topicHolder.timeView = ((TextView)convertView.findViewById(R.id.tv_publish_time));
				topicHolder.userNameView = ((TextView)convertView.findViewById(R.id.tv_user_name));
				topicHolder.userIcon =((ImageView)convertView.findViewById(R.id.imv_user_icon));
				topicHolder.picturesGrid = (GridView)convertView.findViewById(R.id.grid_pictures);
                topicHolder.vipIcon =  (ImageView)convertView.findViewById(R.id.imgVip);
		        convertView.setTag(topicHolder);
				bindTopicHolder(topicHolder, position);
				break;

			default:
				break;
			}
		}else{
			switch (type) {
			case viewTypeComment:
				bindCommentHolder((CommentViewHolder)convertView.getTag(), position);
				break;
			case viewTypeTopic:
				bindTopicHolder((TopicViewHolder)convertView.getTag(), position);
				break;

			default:
				break;
			}
		}
		
		
		return convertView;
	}
    private void bindCommentHolder(CommentViewHolder holder, final int position){
    	// The position comes straight from getView, which calls this only for comment-type rows,
    	// so the cast holds.
    	final TopicComment comment = (TopicComment)items.get(position).getData();
    	if(comment != null){
    		final UserInfo commentUser = comment.getCommentUser();
    		if(commentUser != null){
                MiscUtils.updateExpiryVisibility(commentUser, holder.vipIcon);
                ImageLoader.getInstance().displayImage(commentUser.getAvatarUrl(), 
	                       holder.avatar, imageOptions, 
	                       new ImageLoadingAdapter.FadeInLoadListener());
                holder.nameView.setText(commentUser.getNickName());
                if(userClickListener != null){
                	holder.avatar.setOnClickListener( new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							userClickListener.onResult(commentUser);
						}
					});
                    
                }
    		}else{
    			  ImageLoader.getInstance().displayImage("drawable://" + R.drawable.default_avatar, 
 	                       holder.avatar, imageOptions, 
 	                       new ImageLoadingAdapter.FadeInLoadListener());
    		}
            
            holder.timeView.setText(comment.getFormattedTime());
            // A reply to another user gets a prefix with that user's nickname; for example,
            // nickname a and content ok give 回复@a:ok.
            if(comment.getReplyUser() != null){
            	 holder.contentView.setText("回复@"+comment.getReplyUser().getNickName()+":"+comment.getContent());
            }else{
            	 holder.contentView.setText(comment.getContent());

            }
           
            // The first comment sits at position 1 and so shows floor 2, because the topic row
            // occupies position 0.
            holder.floorView.setText((position+1)+"楼");
            holder.replyButton.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(replyClickListener != null){
						// Passes back the adapter row position, which removeComment accepts
						// directly.
						replyClickListener.onReplyClick(comment,position);
					}
				}
			});
            // The topic creator may delete any comment, and a commenter may delete their own. In
            // every other case, including no topic or no logged-in user, the button is INVISIBLE
            // and still keeps its layout space.
            if(topic != null && currentUser != null){
            	//add delete button on own comments or own topic 
            	if(topic.getCreateUser().getUserId() == currentUser.getUserId()){
            		holder.deleteButton.setVisibility(View.VISIBLE);
            		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(deleteClickListener != null){
								// Reports the comment id and the row position to the delete
								// listener.
								deleteClickListener.onDeleteClick(comment.getId(), position);
							}
						}
					});
            	}else if(commentUser != null && currentUser.getUserId() == commentUser.getUserId()){
            		holder.deleteButton.setVisibility(View.VISIBLE);
            		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(deleteClickListener != null){
								deleteClickListener.onDeleteClick(comment.getId(), position);
							}
						}
					});
            	}else{
            		holder.deleteButton.setVisibility(View.INVISIBLE);
            	}
            }else{
            	holder.deleteButton.setVisibility(View.INVISIBLE);
            }
            ((View) holder.deleteButton.getParent()).findViewById(R.id.tv_delete_label).setVisibility(holder.deleteButton.getVisibility());
    	}
    }
    public interface OnReplyClickListener{
		public void onReplyClick(TopicComment comment,int position);
	}
	public interface OnDeleteClickListener{
		public void onDeleteClick(long commentId, int position);
	}
	/**
	 * The local topic, read from the row, shadows the field of the same name. A new
	 * PictureGridAdapter is built on every bind, so the grid always reflects this topic's URLs.
	 */
	private void bindTopicHolder(TopicViewHolder holder, int position){
		final  Topic topic = (Topic)items.get(position).getData();
		holder.contentView.setText(topic.getContent());
		holder.timeView.setText(topic.getFormattedCreateTime());
		holder.userNameView.setText(topic.getCreateUser().getNickName());
		PictureGridAdapter adapter = new PictureGridAdapter(context, topic.getImageUrls());
		holder.picturesGrid.setAdapter(adapter);
		 holder.picturesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                Intent intent = new Intent(context, PicturesViewActivity.class);
	                intent.putExtra("topic_picture_click_index", position);
	                // putStringArrayListExtra takes an ArrayList, so getImageUrls must return that
	                // type for this to compile.
	                intent.putStringArrayListExtra("topic_picture_urls", topic.getImageUrls());
	                context.startActivity(intent);
	            }
	        });
		// The creator's avatar uses the same rounded options as the comment avatars.
		ImageLoader.getInstance().displayImage(topic.getCreateUser().getAvatarUrl(), 
		                       holder.userIcon, imageOptions, 
		                       new ImageLoadingAdapter.FadeInLoadListener());
        MiscUtils.updateExpiryVisibility(topic.getCreateUser(), holder.vipIcon);
	}

	
	
	
}
