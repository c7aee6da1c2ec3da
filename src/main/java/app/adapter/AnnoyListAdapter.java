/*
 * Backs a ListView of items that each pair a clocking user with a clocked user, a time text and a
 * video or a voice clip. Rows are built once with a view-holder and rebound on reuse; avatars go
 * through the inherited displayImage, and video previews use separate options with a black
 * placeholder. Taps are handed to optional listeners set from outside. A set of media URLs read
 * from private shared preferences drives a red flag on each row. Playing a clip removes its URL
 * from that set, saves the set back and redraws the list.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.AlbumVideo;
import app.model2.AnnoyAudio;
import app.model2.AnnoyItem;
import app.model2.UserInfo;
import app.model2.Video;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AnnoyListAdapter extends ImageLoadingAdapter {

	List<AnnoyItem> items;
	UserInfo currentUser;
	DisplayImageOptions previewOptions;
	ItemClickListener itemClickListener;
	UserClickListener userClickListener;
	VideoClickListener videoClickListener;
	AudioClickListener audioClickListener;
	
	/**
	 * Media URLs whose rows show the red flag; loaded once in the constructor and shrunk only by
	 * removeFromUndisturbCache.
	 */
	Set<String> undisturbCache;
	SharedPreferences localPrefs;
	/**
	 * Both default avatar drawables passed to the base class are the same user icon. The items
	 * list is kept by reference, so addItems and removeItem change the caller's list too.
	 */
	public AnnoyListAdapter(Context ctx, List<AnnoyItem> items, UserInfo currentUser) {
		
		super(ctx, R.drawable.default_user_icon, R.drawable.default_user_icon);
		this.items = items;
		this.currentUser = currentUser;
		// display options for the video preview images
		previewOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.black)
		.showImageOnFail(R.drawable.black)
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(0))
		.build();
		
		localPrefs = ctx.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);	
		// When the key is absent, getStringSet returns the given empty HashSet, so the field
		// starts non-null.
		undisturbCache = localPrefs.getStringSet("annoy_undisturb_cache", new HashSet<String>());
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions and shift after removeItem; onItemClick receives the real annoy
		// id instead.
		return position;
	}

	public void addItems(List<AnnoyItem> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}
	
	/**
	 * pos is an int, so List.remove(int) removes by index, and an out-of-range pos throws.
	 */
	public void removeItem(int pos) {
		items.remove(pos);
		notifyDataSetChanged();
	}
	
	public static interface ItemClickListener {
		public void onItemClick(long itemId, int pos);
	}

	public static interface UserClickListener {
		public void onUserClick(UserInfo user, int pos);
	}
	
	public static interface VideoClickListener {
		public void onVideoClick(AlbumVideo video);
	}
	
	public static interface AudioClickListener {
		public void onAudioClick(AnnoyAudio audio);
	}
	public void setItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}
	
	public void setUserClickListener(UserClickListener listener) {
		this.userClickListener = listener;
	}
	
	public void setVideoClickListener(VideoClickListener listener) {
		this.videoClickListener = listener;
	}
	
	public void setAudioClickListener(AudioClickListener listener) {
		this.audioClickListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		AnnoyViewHolder vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_annoy_list_item, null, false);
			vh = new AnnoyViewHolder();
			vh.activeHead = (ImageView) convertView.findViewById(R.id.imv_active_user_head);
			vh.activeName = (TextView) convertView.findViewById(R.id.tv_active_user_name);
			vh.activedHead = (ImageView) convertView.findViewById(R.id.imv_actived_user_head);
			vh.activedName = (TextView) convertView.findViewById(R.id.tv_actived_user_name);
			vh.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			vh.deleteItem = (ImageView) convertView.findViewById(R.id.imv_delete_item);
			
			vh.preview = (ImageView) convertView.findViewById(R.id.imv_preview);
			vh.playButton = (ImageView) convertView.findViewById(R.id.imv_play);
			vh.timeLong = (TextView) convertView.findViewById(R.id.tv_time_long);
			vh.videoLayout = convertView.findViewById(R.id.rl_video_layout);
			
			vh.audioLayout = convertView.findViewById(R.id.rl_audio_layout);
			vh.audioBar = (ImageView) convertView.findViewById(R.id.imv_audio_bar);
			vh.audioTimeLong = (TextView) convertView.findViewById(R.id.tv_audio_time_long);
			
			vh.redFlag = (ImageView) convertView.findViewById(R.id.imv_red_flag_annoy_item);
			
			vh.activedVipIcon = (ImageView) convertView.findViewById(R.id.imgVipActivedUserHead);
			vh.activeVipIcon = (ImageView) convertView.findViewById(R.id.imgActiveUserVip);
			// Storing the holder as the tag lets a reused convertView skip the findViewById
			// lookups.
			convertView.setTag(vh);
		} else {
			vh = (AnnoyViewHolder) convertView.getTag();
		}

		// Both users are dereferenced without a null check, so every item needs a non-null clock
		// user and clocked user.
		final AnnoyItem item = items.get(position);
		final UserInfo clockUser = item.getClockUser();
		MiscUtils.updateExpiryVisibility(clockUser, vh.activeVipIcon);
		displayImage(vh.activeHead, clockUser.getAvatarUrl());
		vh.activeName.setText(clockUser.getNickName());
		// Listeners are attached only when set; each click reports the user together with this
		// bind's position.
		if (userClickListener != null) {
			vh.activeHead.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userClickListener.onUserClick(clockUser, position);
			}
		});
		}
		// The delete icon only forwards the annoy id and position; this adapter does not remove
		// the row on its own, removeItem does that.
		if (itemClickListener != null) {
			vh.deleteItem.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(item.getAnnoyId(), position);
				}
			});
		}
		
		final UserInfo clockedUser = item.getClockedUser();
		MiscUtils.updateExpiryVisibility(clockedUser, vh.activedVipIcon);
		displayImage(vh.activedHead, clockedUser.getAvatarUrl());
		vh.activedName.setText(clockedUser.getNickName());
		if (userClickListener != null) {
			vh.activedHead.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				userClickListener.onUserClick(clockedUser, position);
			}
			});
		}
		
		vh.timeText.setText(item.getClockTimeText());
		
		// A video item shows the video layout and hides the audio one; the red flag depends on
		// whether the video URL is still in undisturbCache.
		if (item.getUserVideo() != null) {
			vh.videoLayout.setVisibility(View.VISIBLE);
			vh.audioLayout.setVisibility(View.GONE);
			
			final Video video = item.getUserVideo().getVideo();
			vh.timeLong.setText(video.getDurationText());
			displayImageWithOptions(previewOptions, vh.preview, video.getImageUrl());
			
			if(undisturbCache.contains(video.getVideoUrl())) {
				vh.redFlag.setVisibility(View.VISIBLE);
			} else {
				vh.redFlag.setVisibility(View.GONE);
			}
			
			if (videoClickListener != null) {
				vh.playButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener runs first, then the URL is dropped, and that redraw clears
						// the flag at once.
						videoClickListener.onVideoClick(item.getUserVideo());
						removeFromUndisturbCache(video.getVideoUrl());
					}
				});
			}
		}

		// Checked separately from the video, so an item that has both ends up showing the audio
		// layout, since it is bound last.
		if (item.getVoice() != null) {
			vh.audioLayout.setVisibility(View.VISIBLE);
			vh.videoLayout.setVisibility(View.GONE);
			
			final AnnoyAudio voice = item.getVoice();
			vh.audioTimeLong.setText(voice.getFormattedTimeLong());
			if(undisturbCache.contains(voice.getVoiceUrl())) {
				vh.redFlag.setVisibility(View.VISIBLE);
			} else {
				vh.redFlag.setVisibility(View.GONE);
			}
			if (audioClickListener != null) {
				vh.audioBar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						audioClickListener.onAudioClick(voice);
						removeFromUndisturbCache(voice.getVoiceUrl());
					}
				});
			}
		}
		return convertView;
	}

	/**
	 * Removes the URL from the in-memory set, redraws, then persists. The key is first cleared and
	 * committed, then the current set is put and committed, so the stored copy matches
	 * undisturbCache after the call. Each commit writes synchronously on the calling thread.
	 */
	private void removeFromUndisturbCache(String url) {
		undisturbCache.remove(url);
		notifyDataSetChanged();
		
		SharedPreferences.Editor editor = localPrefs.edit();
		editor.remove("annoy_undisturb_cache");
		editor.putStringSet("annoy_undisturb_cache", null);
		editor.commit();
		
		editor.putStringSet("annoy_undisturb_cache", undisturbCache);
		editor.commit();
	}
	
	class AnnoyViewHolder {
		ImageView activeHead;
		ImageView activedHead;
		TextView activeName;
		TextView activedName;
		TextView timeText;
		ImageView deleteItem;
		
		ImageView preview;
		ImageView playButton;
		TextView timeLong;
		View videoLayout;
		
		View audioLayout;
		ImageView audioBar;
		TextView audioTimeLong;
		
		ImageView redFlag;
		
		ImageView activedVipIcon;
		ImageView activeVipIcon;
	}
}
