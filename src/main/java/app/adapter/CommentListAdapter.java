/*
 * Shows a video's comments and replies in a ListView with avatar, name, time, text and optional
 * reply and delete buttons. The signed-in user is read from a local object file at construction
 * and compared with the album owner and each comment's author to decide whether the delete button
 * shows. Deleting removes a comment and, recursively, every reply that points at it through its
 * to-comment id. Reply, delete and avatar taps go to listeners set from outside.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.callback.ResultCallback;
import app.model2.AlbumVideo;
import app.model2.UserInfo;
import app.model2.VideoReplyComment;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;

import java.util.concurrent.CopyOnWriteArrayList;

public class CommentListAdapter extends ImageLoadingAdapter {

	UserInfo loginUser;
	/**
	 * Being a CopyOnWriteArrayList lets removeReplies remove entries while iterating, because each
	 * loop walks a snapshot taken when it began.
	 */
	CopyOnWriteArrayList<VideoReplyComment> comments;
	private CommentReplyListener replyListener;
	CommentDeleteListener deleteListener;
	ResultCallback avatarClickListener;
	
	AlbumVideo album;
	/**
	 * The album is kept so that getView can compare its owner with the signed-in user.
	 */
	public CommentListAdapter(Context ctx, CopyOnWriteArrayList<VideoReplyComment> comments, AlbumVideo album) {
		super(ctx);
		this.comments = comments;
		this.album = album;
		// When this is null, getView hides every delete button.
		loginUser = (UserInfo) ObjectFileStore.readObjectFromFile(ctx, "login_userInfo.dat");
	}
	
	public void setDeleteListener(CommentDeleteListener listener) {
		this.deleteListener = listener;
	}
	
	public void setReplyListener(CommentReplyListener listener) {
		this.replyListener = listener;
	}

	public void setAvatarClickListener(ResultCallback listener) {
		this.avatarClickListener = listener;
	}
	public static interface CommentReplyListener {
		public void onReply(VideoReplyComment comment);
	}
	public static interface CommentDeleteListener {
		public void onDelete(VideoReplyComment comment, int commentPos);
	}
	
	/**
	 * Replies are removed before the comment itself; e.g. with A, B replying to A, and C replying
	 * to B, removing A leaves none of the three.
	 */
	public void removeComment(int pos) {
		VideoReplyComment comment = comments.get(pos);
		removeReplies(comment);
		comments.remove(comment);
		notifyDataSetChanged();
	}

	private void removeReplies(VideoReplyComment comment) {
		if (comment == null) {
			return;
		}
		for (VideoReplyComment reply : comments) {
			// A null to-comment id marks a top-level comment, which the check skips; the recursion
			// then clears the replies to each removed reply.
			if (reply.getToCommentId() != null && reply.getToCommentId().equals(comment.getId())) {
				comments.remove(reply);
				removeReplies(reply);
			}
		}
	}

	/**
	 * Appends at the end of the list and redraws; the comment is not placed next to any parent.
	 */
	public void addComment(VideoReplyComment comment) {
		comments.add(comment);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which shift after removeComment.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder vh = null;
		
		final VideoReplyComment comment = comments.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_video_comment, parent, false);
			vh = new CommentViewHolder();
			vh.avatar = (ImageView) convertView.findViewById(R.id.imv_commenter_icon);
			vh.commentContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
			vh.replyButton = (TextView) convertView.findViewById(R.id.btn_replay_comment);
			vh.commenterName = (TextView) convertView.findViewById(R.id.tv_commenter_name);
			vh.commentTime = (TextView) convertView.findViewById(R.id.tv_commente_time);
			vh.deleteButton = (ImageView) convertView.findViewById(R.id.imv_delete);
			vh.vipIcon = (ImageView) convertView.findViewById(R.id.imgVip);
			convertView.setTag(vh);
		} else {
			vh = (CommentViewHolder) convertView.getTag();
		}
		final UserInfo commentUser = comment.getCommentUser();
		if (commentUser != null) {
			MiscUtils.updateExpiryVisibility(commentUser, vh.vipIcon);
			displayImage(vh.avatar, commentUser.getAvatarUrl());
			if (avatarClickListener != null) {
				vh.avatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						avatarClickListener.onResult(commentUser);
					}
				});
			}
			vh.commenterName.setText(commentUser.getNickName());
			
			if (loginUser != null) {
				// The album owner may delete any comment. Otherwise only the comment's author
				// may delete it. album.getUser() must be non-null here.
				if(loginUser.getUserId() == album.getUser().getUserId()) {
					vh.deleteButton.setVisibility(View.VISIBLE);
					// The listener only forwards the comment and position; the adapter removes
					// nothing itself until removeComment is called.
					vh.deleteButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (deleteListener != null) {
								deleteListener.onDelete(comment, position);
							}
						}
					});
				} else if (loginUser.getUserId() == commentUser.getUserId()) {
					vh.deleteButton.setVisibility(View.VISIBLE);
					vh.deleteButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (deleteListener != null) {
								deleteListener.onDelete(comment, position);
							}
						}
					});
				} else {
					// A signed-in user who neither owns the album nor wrote the comment sees no
					// delete button; INVISIBLE keeps the button's space in the layout.
					vh.deleteButton.setVisibility(View.INVISIBLE);
				}
			} else {
				vh.deleteButton.setVisibility(View.INVISIBLE);
			}
			// The delete label copies the button's visibility, so both appear or hide together.
			convertView.findViewById(R.id.tv_delete_label).setVisibility(vh.deleteButton.getVisibility());
		} else {
			// A recycled row drops the earlier author's badge, avatar, name and delete button.
			MiscUtils.updateExpiryVisibility(null, vh.vipIcon);
			displayImage(vh.avatar, null);
			vh.avatar.setOnClickListener(null);
			vh.commenterName.setText("");
			vh.deleteButton.setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.tv_delete_label).setVisibility(View.INVISIBLE);
		}
		if (replyListener != null) {
			vh.replyButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					replyListener.onReply(comment);
				}
			});
		}
		vh.commentTime.setText(comment.getFormattedCommentTime());
		if (comment.getReplyUser() != null) {
			// A reply to a named user gets a fixed prefix followed by that user's nickname before
			// the text.
			String prefix = "回复@" + comment.getReplyUser().getNickName() + ": ";
			vh.commentContent.setText(prefix + comment.getCommentTitle());
		} else {
			vh.commentContent.setText(comment.getCommentTitle());
		}
		return convertView;
	}
	
	class CommentViewHolder {
		ImageView avatar;
		TextView commentContent;
		TextView replyButton;
		TextView commenterName;
		TextView commentTime;
		ImageView deleteButton;
		ImageView vipIcon;
	}
}
