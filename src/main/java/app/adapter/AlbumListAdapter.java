/*
 * Binds a list of AlbumVideo entries to album rows, each showing a preview image, duration, title,
 * publish time, comment count, private lock and new-comment badge. Which albums get the badge
 * comes from a set of album ids kept in the private preferences file dravorio_local_data under
 * get_new_album_comment. The constructor and reloadNewComments read that set, and clearNewComment
 * writes it back. Taps on delete, play, share, comment and push go to listeners that the host
 * registers through the setters. Every mutator ends with notifyDataSetChanged so the list redraws.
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

import app.model2.AlbumVideo;
import app.model2.Video;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AlbumListAdapter extends ImageLoadingAdapter {

	/**
	 * Backing list. When the caller passes a list, that same list object is kept, so addAlbums and
	 * removeAlbum also change the caller's list.
	 */
	private List<AlbumVideo> albums;

	/**
	 * Listeners stay null until they are set. Each click handler checks for null, except push,
	 * which is attached only when pushListener is already set at bind time.
	 */
	private OnShareClickListener shareListener;
	private OnDeleteClickListener deleteListener;
	private OnCommentClickListener commentListener;
	PlayClickListener playListener;
	OnPushClickListener pushListener;

	/**
	 * Album ids, as decimal strings, whose rows show the new-comment badge. The constructor and
	 * reloadNewComments replace it wholesale with the set read from preferences.
	 */
	Set<String> newCommentIds = new HashSet<String>();

	public AlbumListAdapter(Context context, List<AlbumVideo> videos) {
		super(context, R.drawable.black, R.drawable.black);
		if (videos == null) {
			this.albums = new ArrayList<AlbumVideo>();
		} else {
			this.albums = videos;
		}
		// Image options: the black drawable while loading and on failure, disk caching only,
		// in-sample scaling that respects EXIF orientation, RGB_565 bitmaps and a zero-length
		// fade-in. They are stored in the inherited imageOptions and passed explicitly in getView.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.black);
		builder.showImageOnFail(R.drawable.black);
		builder.cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(0));
		this.imageOptions = builder.build();

		// 获取本地存储最新评论的列表
		SharedPreferences pref = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
		// An empty set is the default when the key has never been written.
		Set<String> set = pref.getStringSet("get_new_album_comment", new HashSet<String>());
		newCommentIds = set;
	}

	/**
	 * Drops one album's badge and persists the remaining ids. Example: ids {"7","9"} and albumId 7
	 * leave {"9"} both in memory and in preferences. An id that is not in the set changes nothing,
	 * but the preference is still rewritten.
	 */
	public void clearNewComment(Long albumId) {
		// 把id对应的评论消除
		String id = String.valueOf(albumId);
		newCommentIds.remove(id);

		// 把新的评论存到本地
		SharedPreferences pref = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Commits twice, in order: first clearing the key, then writing the current set under it.
		editor.remove("get_new_album_comment");
		editor.commit();
		editor.putStringSet("get_new_album_comment", newCommentIds);
		editor.commit();

		// 刷新显示
		this.notifyDataSetChanged();
	}

	/**
	 * Ignores -1 and any position at or past the end, so a stale position after the list shrinks
	 * does nothing.
	 */
	public void removeAlbum(int position) {
		if (albums == null || albums.size() <= position || position == -1) {
			return;
		}
		this.albums.remove(position);
		notifyDataSetChanged();
	}

	public void addAlbums(List<AlbumVideo> albums) {
		// Appends after the current albums in the given order; duplicates are not filtered.
		this.albums.addAll(albums);
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces the in-memory badge set with whatever preferences now hold, then redraws so badges
	 * match.
	 */
	public void reloadNewComments() {
		// 重新载入新评的评论列表
		SharedPreferences pref = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
		Set<String> set = pref.getStringSet("get_new_album_comment", new HashSet<String>());
		newCommentIds = set;
		notifyDataSetChanged();
	}

	public void updateCommentCount(int position, int commentCount) {
		// Position is an index into albums. The new count appears in the comment label on the next
		// bind.
		this.albums.get(position).setCommentCount(commentCount);
		notifyDataSetChanged();
	}

	/**
	 * Updates only the first album whose id equals albumId. Ids are compared as long values, so
	 * two distinct Long objects with the same value still match. If none matches, nothing is
	 * redrawn.
	 */
	public void updateCommentCountById(Long albumId, int commentCount) {
		for (int i = 0; i < this.albums.size(); i++) {
			AlbumVideo album = this.albums.get(i);
			if (album.getId().longValue() == albumId.longValue()) {
				updateCommentCount(i, commentCount);
				break;
			}
		}
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, not the album id, so ids shift when albums are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on each call instead of reusing convertView, so the holder below is
		// local to this bind.
		convertView = LayoutInflater.from(context).inflate(R.layout.listview_album_item, parent, false);

		AlbumViewHolder viewHolder = new AlbumViewHolder();
		viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.imv_delete_video);
		viewHolder.previewImage = (ImageView) convertView.findViewById(R.id.imv_album_preview);
		viewHolder.playImage = (ImageView) convertView.findViewById(R.id.imv_album_paly);
		viewHolder.durationText = (TextView) convertView.findViewById(R.id.tv_album_timelong);
		viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_album_title);
		viewHolder.publishTimeText = (TextView) convertView.findViewById(R.id.tv_album_public_time);
		viewHolder.commentText = (TextView) convertView.findViewById(R.id.tv_comment_video);
		viewHolder.pushText = (TextView) convertView.findViewById(R.id.tv_push_video);
		viewHolder.lockImage = (ImageView) convertView.findViewById(R.id.imv_private_lock);
		viewHolder.newCommentImage = (ImageView) convertView.findViewById(R.id.imv_new_comment);
		viewHolder.shareText = (TextView) convertView.findViewById(R.id.tv_share_video);

		final AlbumVideo album = albums.get(position);
		final Video video = album.getVideo();

		// The badge shows when the album id's string form is in newCommentIds; for example, id 42
		// matches a stored "42".
		if (newCommentIds.contains(String.valueOf(album.getId()))) {
			viewHolder.newCommentImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.newCommentImage.setVisibility(View.GONE);
		}

		// The click handlers capture this bind's album and position, so a delete callback receives
		// the index the row had when it was drawn.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击了删除
				if (deleteListener != null) {
					deleteListener.onDeleteClick(album, position);
				}
			}
		});

		viewHolder.playImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playListener != null) {
					playListener.onPlayClick(album);
				}
			}
		});

		viewHolder.shareText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareListener != null) {
					shareListener.onShareClick(album, position);
				}
			}
		});

		// The label reads 评论（N）, with N the current comment count.
		viewHolder.commentText.setText("评论（" + album.getCommentCount() + "）");
		viewHolder.commentText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentListener != null) {
					commentListener.onCommentClick(album, position);
				}
			}
		});

		// Push taps are wired only if a listener exists at bind time. A listener set later takes
		// effect once rows are rebound, for example after notifyDataSetChanged.
		if (pushListener != null) {
			viewHolder.pushText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pushListener.onPushClick(album);
				}
			});
		}

		this.displayImageWithOptions(imageOptions, viewHolder.previewImage, video.getImageUrl());
		viewHolder.durationText.setText(video.getDurationText());

		// 如果是预设为首推的视频。去掉后面的文字
		String title = album.getForwardTitle();
		// Cuts the title at the last （推荐） marker. Example: "Trip（推荐）" gives pos 4 and the title
		// "Trip". A title without the marker is shown whole.
		int pos = album.getForwardTitle().lastIndexOf("（推荐）");
		if (pos == -1) {
			title = album.getForwardTitle();
		} else {
			title = album.getForwardTitle().substring(0, pos);
		}

		// Official albums get the （官推） prefix, so "Trip（推荐）" from an official album displays as
		// "（官推）Trip".
		viewHolder.titleText.setText((album.isOfficial() ? "（官推）" : "") + title);

		viewHolder.publishTimeText.setText(album.getForwardTime());

		// The lock icon shows only for albums whose privateFlag is non-zero.
		if (album.isPrivate()) {
			viewHolder.lockImage.setVisibility(View.VISIBLE);
		} else {
			viewHolder.lockImage.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Plain holder for one row's views, filled on each bind in getView.
	 */
	class AlbumViewHolder {

		ImageView lockImage;
		ImageView previewImage;
		ImageView playImage;
		TextView durationText;
		TextView titleText;
		TextView publishTimeText;
		TextView commentText;
		TextView shareText;
		ImageView deleteButton;
		TextView pushText;

		ImageView newCommentImage;
	}

	/**
	 * Delete, share and comment callbacks receive both the album and its row position; play and
	 * push receive only the album.
	 */
	public interface OnDeleteClickListener {
		public void onDeleteClick(AlbumVideo album, int position);
	}

	public interface OnShareClickListener {
		public void onShareClick(AlbumVideo album, int position);
	}

	public interface OnCommentClickListener {
		public void onCommentClick(AlbumVideo album, int position);
	}

	public void setShareListener(OnShareClickListener shareListener) {
		this.shareListener = shareListener;
	}

	public void setDeleteListener(OnDeleteClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setCommentListener(OnCommentClickListener commentListener) {
		this.commentListener = commentListener;
	}

	public void setPlayListener(PlayClickListener listener) {
		this.playListener = listener;
	}

	public void setPushListener(OnPushClickListener listener) {
		this.pushListener = listener;
	}

	public interface PlayClickListener {
		public void onPlayClick(AlbumVideo album);
	}

	public interface OnPushClickListener {
		public void onPushClick(AlbumVideo album);
	}

}
