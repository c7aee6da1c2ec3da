/*
 * Lists users with an avatar, nickname and id, bio, and a follow control. The logged-in user, read
 * from a local file at construction, gets no follow control on their own row. For any other user,
 * a tap reports the user id and position to the follow listener. The follow icon shows whether
 * that user is followed and is disabled once they are.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.UserInfo;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ObjectFileStore;

import java.util.List;

public class UserListAdapter extends ImageLoadingAdapter{
	 
	 /**
	  * Replaced as a whole by setUsers; it must be non-null whenever the list asks for its count.
	  */
	 List<UserInfo> users;
	 private OnFollowClickListener followListener;
	 //the user info of login
	 UserInfo currentUser;
	 public UserListAdapter(Context context, List<UserInfo> users) {
	        super(context,R.drawable.default_user_icon,R.drawable.default_user_icon);
	        this.users = users;
	        currentUser = (UserInfo)ObjectFileStore.readObjectFromFile(context, "login_userInfo.dat");
	    }
	 public void removeUser(int userPosition){
			// A null list, a negative position or one past the end is ignored.
			if(users != null && users.size() > userPosition && userPosition >-1){
				users.remove(userPosition);
				notifyDataSetChanged();
			}
		}
	 public void setUsers(List<UserInfo> users){
			// Stores the reference as given, then redraws from it.
			this.users = users;
			notifyDataSetChanged();
	}
	    @Override
	    public int getCount() {
	        return users.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return users.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    public void setFollowListener(OnFollowClickListener followListener) {
	        this.followListener = followListener;
	    }
	    class UserViewHolder {
	    	/**
	    	 * followButton and followStatusIcon are both looked up from imv_follow, so they hold
	    	 * the same ImageView.
	    	 */
	    	ImageView followButton;
	    	ImageView avatar;
	    	TextView nameView;
	    	TextView signatureView;
	        ImageView followStatusIcon;
	    }
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	final UserInfo user = users.get(position);
	        final UserViewHolder holder;

	        if (convertView == null) {
	            convertView = LayoutInflater.from(context).inflate(R.layout.listview_user_search, parent, false);
	            holder = new UserViewHolder();
	            holder.followButton = ((ImageView)convertView.findViewById(R.id.imv_follow));
	            holder.avatar = ((ImageView)convertView.findViewById(R.id.imv_user_head_icon));
	            holder.nameView = ((TextView)convertView.findViewById(R.id.tv_user_name));
	            holder.signatureView = ((TextView)convertView.findViewById(R.id.tv_user_signture));
	            holder.followStatusIcon = (ImageView)convertView.findViewById(R.id.imv_follow);
	            convertView.setTag(holder);
	        }
	        else {
	            holder = (UserViewHolder) convertView.getTag();
	        }
	        // On the user's own row the follow control is hidden with GONE, so it takes no space
	        // and cannot be tapped.
	        if(currentUser != null && currentUser.getUserId() == user.getUserId()){
	        	holder.followButton.setVisibility(View.GONE);
	        }else{
	        	holder.followButton.setVisibility(View.VISIBLE);
	        	holder.followButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so it may be set after rows are
						// bound.
						if(followListener != null){
							followListener.onFollow(user.getUserId(),position);
						}
					}
				});
	        }
	        
	        // The id follows the nickname in full-width parentheses; for example, nickname a and
	        // id 42 give a（42）.
	        holder.nameView.setText(user.getNickName()+"（"+user.getUserId()+"）");
	        	holder.signatureView.setText(user.getDisplayBio());
	        displayImage(holder.avatar, user.getAvatarUrl());
	        // A disabled view delivers no clicks, so a followed user cannot be followed again from
	        // this row until isFollowed changes.
	        if(user.isFollowed()){
	        	 holder.followStatusIcon.setImageResource(R.drawable.followed);
	        	 holder.followStatusIcon.setEnabled( false );
	        }else{
	        	holder.followStatusIcon.setImageResource(R.drawable.add_follow);
	        	holder.followStatusIcon.setEnabled( true );
	        }
	        return convertView;
	    }
	    public interface OnFollowClickListener{
	    	public void onFollow(long userId,int position);
		}

	   
	}
