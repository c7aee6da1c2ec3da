/*
 * Shows the conversation list: one row per PrivateMessage with the other user's avatar, name and
 * badge, plus the latest message's time and text. Unread state is a set of user ids kept as
 * strings in SharedPreferences, read once in the constructor into unreadIds; a row's red dot shows
 * when its chat user's id is in the set, and removeUnreadId drops one id, saves the set and
 * redraws.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.MiscUtils;

import app.model2.ChatMessage;
import app.model2.PrivateMessage;
import app.model2.UserInfo;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MessageListAdapter extends ImageLoadingAdapter {

	List<PrivateMessage> conversations;
	SharedPreferences preferences;
	/**
	 * User ids as strings whose conversations are unread; loaded once, so later changes made to
	 * the preferences elsewhere are not seen by this adapter.
	 */
	Set<String> unreadIds;

	public MessageListAdapter(Context context, List<PrivateMessage> conversations) {
		super(context);
		this.conversations = conversations;
		this.preferences = context.getSharedPreferences("dravorio_local_data",
				Context.MODE_PRIVATE);
		// Falls back to an empty set when nothing has been saved under the key yet.
		this.unreadIds = preferences.getStringSet("new_message_unread_cache", new HashSet<String>());
		// Avatar options with memory caching on, replacing the base ones that displayImage uses
		// below.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.default_user_icon);
		builder.showImageOnFail(R.drawable.default_user_icon);
		builder.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer());
		imageOptions = builder.build();
	}

	public void appendConversations(List<PrivateMessage> list) {
		this.conversations.addAll(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Removes by index; an index out of range throws IndexOutOfBoundsException.
	 */
	public void removeConversation(int position) {
		this.conversations.remove(position);
		this.notifyDataSetChanged();
	}

	/**
	 * Clears and refills the same list object, so the caller's list sees the new contents too.
	 */
	public void replaceConversations(List<PrivateMessage> list) {
		this.conversations.clear();
		this.conversations.addAll(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Only stamps the read time on the model: no redraw is requested, and the red dot depends on
	 * unreadIds rather than on this time.
	 */
	public void markConversationRead(int position) {
		this.conversations.get(position).setReadTime(new Date());
	}

	@Override
	public int getCount() {
		// Assumes the conversation list is not null.
		return conversations.size();
	}

	@Override
	public Object getItem(int position) {
		return conversations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ConversationViewHolder viewHolder = null;
		// The conversation's latest message supplies the time and preview text.
		ChatMessage latestMessage = conversations.get(position).getContent();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_message_item, parent, false);
			viewHolder = new ConversationViewHolder();
			viewHolder.vipIcon = (ImageView) convertView.findViewById(R.id.imgVip);
			viewHolder.headIcon = (ImageView) convertView
					.findViewById(R.id.imv_head_icon);
			viewHolder.redFlag = (ImageView) convertView
					.findViewById(R.id.imv_red_flag_unread);
			viewHolder.userNameView = (TextView) convertView
					.findViewById(R.id.tv_message_from_user_name);
			viewHolder.sendTimeView = (TextView) convertView
					.findViewById(R.id.tv_message_send_time);
			viewHolder.contentView = (TextView) convertView
					.findViewById(R.id.tv_message_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ConversationViewHolder) convertView.getTag();
		}
		UserInfo chatUser = conversations.get(position).getChatUser();
		// When there is no chat user, the avatar, name and red dot of this row are not touched.
		if (chatUser != null) {
			displayImage(viewHolder.headIcon, chatUser.getAvatarUrl());
			viewHolder.userNameView.setText(chatUser.getNickName());
			// The numeric user id is turned into a string to match the set's element type.
			if (unreadIds.contains(String.valueOf(chatUser.getUserId()))) {
				viewHolder.redFlag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.redFlag.setVisibility(View.GONE);
			}
		}

		viewHolder.sendTimeView.setText(latestMessage.getSendTime());
		viewHolder.contentView.setText(latestMessage.getMessage());
		MiscUtils.updateExpiryVisibility(chatUser, viewHolder.vipIcon);
		return convertView;
	}

	/**
	 * Removes one id and writes the set back in two commits, first with the key set to null and
	 * then with the updated set; an id that is not present still causes the rewrite and the
	 * redraw.
	 */
	public void removeUnreadId(String unreadId) {
		SharedPreferences.Editor editor = preferences.edit();
		unreadIds.remove(unreadId);
		editor.putStringSet("new_message_unread_cache", null);
		editor.commit();
		editor.putStringSet("new_message_unread_cache", unreadIds);
		editor.commit();
		this.notifyDataSetChanged();
	}

	class ConversationViewHolder {
		ImageView vipIcon;
		ImageView headIcon;
		ImageView redFlag;//未读标志
		TextView userNameView;
		TextView sendTimeView;
		TextView contentView;
	}

}
