/*
 * Shows AlbumVideo entries as selectable rows with a preview, duration, title and the video's
 * creation time, and keeps at most one row selected. toggleSelection changes the selected position
 * and redraws. getView shows the selection flag only on that row and reuses recycled rows through
 * a holder stored as the view tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;

import app.model2.AlbumVideo;

import java.util.List;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AnnoyVideoAdapter extends ImageLoadingAdapter {

	/**
	 * Kept as given, with no null check, so getCount needs a non-null list.
	 */
	List<AlbumVideo> videos;

	/**
	 * Index of the selected row, or -1 when nothing is selected.
	 */
	private int selectedPosition = -1;

	public AnnoyVideoAdapter(Context context, List<AlbumVideo> videos) {
		super(context);
		this.videos = videos;

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.icon_picture_load_fail);
		builder.showImageOnFail(R.drawable.icon_picture_load_fail);
		builder.cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(0));
		this.imageOptions = builder.build();
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns whether position is selected afterwards. Example: with 3 selected,
	 * toggleSelection(3) clears the selection to -1 and returns false, while toggleSelection(5)
	 * moves it to 5 and returns true.
	 */
	public boolean toggleSelection(int position) {
		if (this.selectedPosition == position) {
			this.selectedPosition = -1;
			this.notifyDataSetChanged();
			return false;
		} else {
			this.selectedPosition = position;
			this.notifyDataSetChanged();
			return true;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AnnoyViewHolder viewHolder;
		// Inflates a row and builds its holder only for a new row; a recycled row brings its
		// holder back through getTag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_annoy_video_select_item, null, false);

			viewHolder = new AnnoyViewHolder();
			viewHolder.previewImage = (ImageView) convertView.findViewById(R.id.imv_preview);
			viewHolder.selectFlagView = convertView.findViewById(R.id.view_select_flag);
			viewHolder.durationText = (TextView) convertView.findViewById(R.id.tv_time_long);
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_video_title);
			viewHolder.publishTimeText = (TextView) convertView.findViewById(R.id.tv_video_publish_time);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AnnoyVideoAdapter.AnnoyViewHolder) convertView.getTag();
		}

		AlbumVideo video = videos.get(position);
		this.displayImage(viewHolder.previewImage, video.getVideo().getImageUrl());

		// Visibility is set in both branches because a recycled row may still show the flag from
		// the row it displayed before.
		if (selectedPosition == position) {
			viewHolder.selectFlagView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectFlagView.setVisibility(View.GONE);
		}
		viewHolder.durationText.setText(video.getVideo().getDurationText());
		viewHolder.titleText.setText(video.getForwardTitle());
		// Shows the video's creation time, not the album's forward time.
		viewHolder.publishTimeText.setText(video.getVideo().getCreateTime());

		return convertView;
	}

	class AnnoyViewHolder {
		ImageView previewImage;
		TextView durationText;
		TextView titleText;
		TextView publishTimeText;
		View selectFlagView;
	}

}
