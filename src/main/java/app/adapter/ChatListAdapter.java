/*
 * Backs a two-sided chat list: each row shows either the local user's bubble or the other user's,
 * as text or as a playable audio clip, with an optional time header above it. Messages arrive one
 * at a time through appendMessage, or in batches through appendMessages and prependMessages, which
 * re-run refreshTimeFlags over the whole list; both paths keep messageIds in step so repeated push
 * ids are skipped. playingPosition is the one shared piece of play state: getView animates the row
 * at that index, the audio click handlers set or clear it, and stopPlayingAudio and
 * prependMessages adjust it.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.DateUtil;
import com.dravorio.dravorio.util.MiscUtils;

import app.model2.ChatMessage;
import app.model2.UserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 对话内容列表适配器
 */
public class ChatListAdapter extends ImageLoadingAdapter {

	/**
	 * Push ids of messages already in the list, checked by appendMessage to drop repeats; an id of
	 * 0 is never stored, so messages with id 0 are never treated as repeats.
	 */
	List<Long> messageIds = new ArrayList<>();
	/**
	 * Held by reference, so the caller's list is changed in place by every append and prepend.
	 */
	List<ChatMessage> messages;
	UserInfo mineUser;
	UserInfo hisUser;
	private OnUserClickListener userClickListener;
	private OnAudioListener audioListener;
	/**
	 * Index into messages of the audio row whose animation runs, or -1 when none; because it is an
	 * index it has to shift whenever rows are inserted before it.
	 */
	int playingPosition = -1;
	/**
	 * Reference message for time headers: the gap to the next message is measured from its send
	 * time.
	 */
	private ChatMessage lastMessage;

	/**
	 * Receives whichever of mineUser or hisUser belongs to the tapped avatar.
	 */
	public static interface OnUserClickListener {
		void onUserClick(UserInfo userInfo);
	}

	/**
	 * onAudioPlay gets the message and its index when a row starts playing; onAudioStop gets the
	 * index when the playing row is tapped again.
	 */
	public static interface OnAudioListener {
		void onAudioStop(int position);

		void onAudioPlay(ChatMessage chatMessage, int position);
	}

	public ChatListAdapter(Context context, List<ChatMessage> messages, UserInfo mineUser, UserInfo hisUser) {
		super(context);
		this.messages = messages;
		this.mineUser = mineUser;
		this.hisUser = hisUser;
		// Replaces the base options with ones that also cache avatars in memory, show the default
		// user icon while loading or on failure, and round the result.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.default_user_icon);
		builder.showImageOnFail(R.drawable.default_user_icon);
		builder.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer());
		imageOptions = builder.build();
	}

	/**
	 * Zero means the message has no push id, so nothing is recorded for it.
	 */
	private void addMessageId(long jpushMsgId) {
		if (jpushMsgId != 0) {
			messageIds.add(jpushMsgId);
		}
	}

	/**
	 * Adds one message at the end unless its push id is already listed, and decides whether it
	 * gets a time header. Every appended message becomes the new reference, so the gap is measured
	 * from the previous message: at 10:00, 10:03 and 10:06 only the 10:00 one is marked, since
	 * each gap is 3 minutes.
	 */
	public void appendMessage(ChatMessage chatMessage) {

		if (!messageIds.contains(chatMessage.getJpushMsgId())) {
			// The first message appended while no reference exists always shows its time.
			if (lastMessage == null) {
				lastMessage = chatMessage;
				lastMessage.setMarked(true);
				addMessageId(lastMessage.getJpushMsgId());
			} else {
				Date lastMessageDate = DateUtil.parseDateTime(lastMessage.getSendTime());
				Date appendDate = DateUtil.parseDateTime(chatMessage.getSendTime());
				//如果是同一天的消息
				if (DateUtil.isSameDay(lastMessageDate, appendDate)) {
					long offSet = appendDate.getTime() - lastMessageDate.getTime();
					// The gap is in milliseconds, and a gap of exactly 300000 still gets a header.
					if (offSet >= 300000) {
						//5分钟的时差
						chatMessage.setMarked(true);
					}
					lastMessage = chatMessage;
					addMessageId(lastMessage.getJpushMsgId());
				} else {
					//不是同一天的消息,算出一个新的标志时间
					chatMessage.setMarked(true);
					lastMessage = chatMessage;
					addMessageId(lastMessage.getJpushMsgId());
				}
			}
			messages.add(chatMessage);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Adds a batch at the end, then recomputes every header and the id list from scratch instead
	 * of marking incrementally.
	 */
	public void appendMessages(List<ChatMessage> messages) {
		this.messages.addAll(messages);
		refreshTimeFlags();
		this.notifyDataSetChanged();
	}

	/**
	 * Swaps in the given drawable and starts it; the resource must be an animation list, since the
	 * drawable is cast to AnimationDrawable and any other kind would throw ClassCastException.
	 */
	public void playAudioAnim(ImageView animView, int drawable) {
		animView.setImageResource(drawable);
		AnimationDrawable animationDrawable = (AnimationDrawable) animView.getDrawable();
		animationDrawable.start();
	}

	/**
	 * Clears the playing index and redraws, so the row that was playing falls back to its still
	 * icon.
	 */
	public void stopPlayingAudio() {
		playingPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * Inserts older messages at the top; the old first message is no longer first, so all headers
	 * are recomputed rather than patched.
	 */
	public void prependMessages(List<ChatMessage> messages) {
		this.messages.addAll(0, messages);
		// The playing message moves down by the rows put in front of it.
		if (playingPosition != -1) {
			playingPosition += messages.size();
		}
		refreshTimeFlags();
		this.notifyDataSetChanged();
	}

	/**
	 * Rebuilds messageIds and the header marks in list order. Unlike appendMessage, the reference
	 * moves only when a message gets marked, so gaps are measured from the last shown header: at
	 * 10:00, 10:03 and 10:06, 10:00 is marked, 10:03 is 3 minutes after it and is not, and 10:06
	 * is 6 minutes after 10:00 and is marked.
	 */
	public void refreshTimeFlags() {
		// Cleared first so the ids are re-recorded from the whole current list, prepended messages
		// included.
		messageIds.clear();
		for (int i = 0; i < this.messages.size(); i++) {
			ChatMessage message = this.messages.get(i);
			addMessageId(message.getJpushMsgId());
			// Index 0 always shows its time and starts the chain of comparisons.
			if (i == 0) {
				lastMessage = message;
				lastMessage.setMarked(true);
				continue;
			}
			Date lastMessageDate = DateUtil.parseDateTime(lastMessage.getSendTime());
			Date appendDate = DateUtil.parseDateTime(message.getSendTime());
			//如果是同一天的消息
			if (DateUtil.isSameDay(lastMessageDate, appendDate)) {
				long offSet = appendDate.getTime() - lastMessageDate.getTime();
				if (offSet >= 300000) {
					//5分钟的时差
					message.setMarked(true);
					lastMessage = message;
				}
			} else {
				//不是同一天的消息,算出一个新的标志时间
				message.setMarked(true);
				lastMessage = message;
			}
		}

	}

	public void setUserClickListener(OnUserClickListener listener) {
		this.userClickListener = listener;
	}

	public void setAudioListener(OnAudioListener audioListener) {
		this.audioListener = audioListener;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when messages are prepended.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ChatViewHolder holder = null;
		final ChatMessage message = messages.get(position);
		// The child views are looked up once per inflated row and kept in the holder; recycled
		// rows get the holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_chat_content, parent, false);
			holder = new ChatViewHolder();
			holder.mineMessageLayout = convertView.findViewById(R.id.rl_mine_message_layout);
			holder.mineContent = (TextView) convertView.findViewById(R.id.tv_mine_message_content);
			holder.mineIcon = (ImageView) convertView.findViewById(R.id.imv_mine_icon);
			holder.mineAudioPlay = convertView.findViewById(R.id.view_play_mine);
			holder.mineAudioAnim = (ImageView) convertView.findViewById(R.id.imv_audio_anim_mine);
			holder.mineAudioTime = (TextView) convertView.findViewById(R.id.tv_audio_time_mine);
			holder.hisMessageLayout = convertView.findViewById(R.id.rl_his_message_layout);
			holder.hisContent = (TextView) convertView.findViewById(R.id.tv_his_message_content);
			holder.hisIcon = (ImageView) convertView.findViewById(R.id.imv_his_icon);
			holder.hisAudioPlay = convertView.findViewById(R.id.view_play_his);
			holder.hisAudioAnim = (ImageView) convertView.findViewById(R.id.imv_audio_anim_his);
			holder.hisAudioTime = (TextView) convertView.findViewById(R.id.tv_audio_time_his);
			holder.chatTime = (TextView) convertView.findViewById(R.id.tv_chat_time);
			holder.mineVipIcon = (ImageView) convertView.findViewById(R.id.imgVipMine);
			holder.hisVipIcon = (ImageView) convertView.findViewById(R.id.imgVipHis);
			convertView.setTag(holder);
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}
		// Visibility is set on both branches because a recycled row may still show the state of
		// another message.
		if (message.isMarked()) {
			holder.chatTime.setVisibility(View.VISIBLE);
			holder.chatTime.setText(message.getSendTime());
		} else {
			holder.chatTime.setVisibility(View.GONE);
		}
		if (message.isSelf()) {
			holder.hisMessageLayout.setVisibility(View.GONE);
			holder.mineMessageLayout.setVisibility(View.VISIBLE);
			if (message.getMsgType() == 2) {//音频消息
				holder.mineContent.setVisibility(View.GONE);
				holder.mineAudioPlay.setVisibility(View.VISIBLE);
				holder.mineAudioTime.setText(message.getAudioTimeLongText());
				// Only the row at playingPosition animates; every other audio row is reset to the
				// still icon.
				if (position == playingPosition) {
					playAudioAnim(holder.mineAudioAnim, R.drawable.chat_mine_audio_paly_anim);
				} else {
					holder.mineAudioAnim.setImageResource(R.drawable.chat_mine_audio_2);
				}

				// The handler is attached only when an audio listener is set, and it captures this
				// row's position and message.
				if (audioListener != null) {
					final ChatViewHolder finalHolder = holder;
					holder.mineAudioAnim.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping the playing row stops it and resets just this row's icon,
							// with no full redraw.
							if (playingPosition == position) {
								playingPosition = -1;
								finalHolder.mineAudioAnim.setImageResource(R.drawable.chat_mine_audio_2);
								audioListener.onAudioStop(position);
							} else {
								// Tapping any other row makes it the playing one; the redraw stops
								// the animation on the previous row and starts it here through
								// getView.
								playingPosition = position;
								audioListener.onAudioPlay(message, position);
								ChatListAdapter.this.notifyDataSetChanged();
							}
						}
					});
				}

			} else {
				holder.mineAudioPlay.setVisibility(View.GONE);
				holder.mineContent.setText(message.getMessage());
				holder.mineContent.setVisibility(View.VISIBLE);
			}
			// Avatar and badge come from the adapter's fixed users, not from the message itself.
			if (mineUser != null) {
				MiscUtils.updateExpiryVisibility(mineUser, holder.mineVipIcon);
				displayImageWithOptions(imageOptions, holder.mineIcon, mineUser.getAvatarUrl());
			}
			if (userClickListener != null) {
				holder.mineIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userClickListener.onUserClick(mineUser);
					}
				});
			}
		} else {
			holder.hisMessageLayout.setVisibility(View.VISIBLE);
			holder.mineMessageLayout.setVisibility(View.GONE);
			if (hisUser != null) {
				MiscUtils.updateExpiryVisibility(hisUser, holder.hisVipIcon);
				displayImageWithOptions(imageOptions, holder.hisIcon, hisUser.getAvatarUrl());
			}
			if (message.getMsgType() == 2) {
				holder.hisContent.setVisibility(View.GONE);
				holder.hisAudioPlay.setVisibility(View.VISIBLE);
				holder.hisAudioTime.setText(message.getAudioTimeLongText());
				if (position == playingPosition) {
					playAudioAnim(holder.hisAudioAnim, R.drawable.chat_his_audio_paly_anim);
				} else {
					holder.hisAudioAnim.setImageResource(R.drawable.chat_his_audio_2);
				}

				if (audioListener != null) {
					final ChatViewHolder finalHolder = holder;
					// On this side the tap target is the whole play view, whereas the mine side
					// listens on the animation image.
					holder.hisAudioPlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (playingPosition == position) {
								playingPosition = -1;
								finalHolder.hisAudioAnim.setImageResource(R.drawable.chat_his_audio_2);
								audioListener.onAudioStop(position);
							} else {
								playingPosition = position;
								audioListener.onAudioPlay(message, position);
								ChatListAdapter.this.notifyDataSetChanged();
							}
						}
					});
				}
			} else {
				holder.hisContent.setText(message.getMessage());
				holder.hisAudioPlay.setVisibility(View.GONE);
				holder.hisContent.setVisibility(View.VISIBLE);
			}
			if (userClickListener != null) {
				holder.hisIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userClickListener.onUserClick(hisUser);
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Holds both sides' views because one layout carries both bubbles and getView hides the side
	 * that is not used.
	 */
	class ChatViewHolder {
		View mineMessageLayout;
		TextView mineContent;
		ImageView mineIcon;

		ImageView mineVipIcon;

		View mineAudioPlay;
		ImageView mineAudioAnim;
		TextView mineAudioTime;

		View hisMessageLayout;
		TextView hisContent;
		ImageView hisIcon;

		ImageView hisVipIcon;

		View hisAudioPlay;
		ImageView hisAudioAnim;
		TextView hisAudioTime;
		TextView chatTime;
	}

}
