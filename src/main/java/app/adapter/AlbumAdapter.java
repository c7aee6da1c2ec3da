/*
 * Feeds a ListView with album video rows, each showing a preview image, duration, title, publish
 * time and comment count, plus either a lock icon for private items or a forward button with its
 * divider. Callers pass in the list or null for an empty one. appendItems grows the list and
 * updateItem changes one item's comment count, and both redraw the rows. Taps on the play icon,
 * the comment label and the forward button go to three optional listener interfaces, with the item
 * and, for comment and forward, its position.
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
import app.model2.Video;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends ImageLoadingAdapter {


    /**
     * 回调接口 ，处理 评论
     */
    private OnCommentClickListener commentListener;
    /**
     * Backing list for the rows. getCount, getItem and getView index straight into it, so a
     * position passed to updateItem must be below its size.
     */
    private List<AlbumVideo> albums;

    private OnShareClickListener shareListener;

    /**
     * Read once per getView, so it must be set before rows are drawn for their play icons to
     * respond.
     */
    OnAlbumClickListener albumClickListener;

    /**
     * Adds to the end of the list and redraws every row, so items already shown keep their
     * positions.
     */
    public void appendItems(List<AlbumVideo> videos) {
        albums.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Changes only the number in the comment label; e.g. updateItem(2, 5) makes row 2 read 评论（5）
     * after the redraw.
     */
    public void updateItem(int position, int commentCount) {
        albums.get(position).setCommentCount(commentCount);
        notifyDataSetChanged();

    }

    public AlbumAdapter(Context context, List<AlbumVideo> albums) {
        super(context, R.drawable.black, R.drawable.black);
        // A caller's list is kept as it is rather than copied, so appendItems also grows that
        // list. Null becomes an empty ArrayList so that getCount and appendItems still work.
        this.albums = (albums == null ? new ArrayList<AlbumVideo>() : albums);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.black);
        builder.showImageForEmptyUri(R.drawable.black);
        // The same settings as the cover options built in GroundVideoAdapter.
        builder.cacheInMemory(false)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(0));
        imageOptions = builder.build();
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
        // Ids are just positions. appendItems only adds at the end, so the ids of rows already
        // shown don't change.
        return position;
    }

    public void setCommentListener(OnCommentClickListener commentListener) {
        this.commentListener = commentListener;
    }


    public void setAlbumClickListener(OnAlbumClickListener listener) {
        this.albumClickListener = listener;
    }

    public void setShareListener(OnShareClickListener listener) {
        this.shareListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row and holder and never reads convertView, so nothing from an
        // item shown earlier can carry into this row.
        convertView = LayoutInflater.from(context).inflate(R.layout.listview_his_album_item, parent, false);
        AlbumViewHolder holder = new AlbumViewHolder();
        holder.forwardText = (TextView) convertView.findViewById(R.id.tv_forward_video);
        holder.previewImage = (ImageView) convertView.findViewById(R.id.imv_album_preview);
        holder.playIcon = (ImageView) convertView.findViewById(R.id.imv_album_paly);
        holder.timeText = (TextView) convertView.findViewById(R.id.tv_album_timelong);
        holder.titleText = (TextView) convertView.findViewById(R.id.tv_album_title);
        holder.publishTimeText = (TextView) convertView.findViewById(R.id.tv_album_public_time);
        holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment_video);
        holder.lockIcon = (ImageView) convertView.findViewById(R.id.imv_private_lock);
        holder.dividerView = convertView.findViewById(R.id.view_divider);

        final AlbumVideo album = albums.get(position);
        final Video video = album.getVideo();

        // Checked at draw time: if no album listener is set yet, the play icon gets no click
        // handler until the row is drawn again.
        if (albumClickListener != null) {
            holder.playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    albumClickListener.onAlbumClick(album);
                }
            });
        }

        holder.commentText.setText("评论（" + album.getCommentCount() + "）");
        // Unlike the play icon, the comment and forward handlers check their listener when tapped,
        // so a listener set after drawing still receives the taps.
        holder.commentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentListener != null) {
                    commentListener.onCommentClick(album, position);
                }
            }
        });

        holder.forwardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null) {
                    shareListener.onShareClick(position, album);
                }
            }
        });

        displayImageWithOptions(imageOptions, holder.previewImage, video.getImageUrl());
        holder.timeText.setText(video.getDurationText());
        holder.titleText.setText(album.getForwardTitle());
        holder.publishTimeText.setText(album.getForwardTime());

        // Private items show the lock and hide forwarding together with its divider. Both branches
        // set all three views.
        if (album.isPrivate()) {
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.forwardText.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
            holder.forwardText.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public interface OnCommentClickListener {
        void onCommentClick(AlbumVideo item, int pos);
    }

    public interface OnAlbumClickListener {
        void onAlbumClick(AlbumVideo item);
    }

    public interface OnShareClickListener {
        void onShareClick(int position, AlbumVideo item);
    }

    class AlbumViewHolder {
        TextView forwardText;
        View dividerView;
        ImageView previewImage;
        ImageView playIcon;
        TextView timeText;
        TextView titleText;
        TextView publishTimeText;
        TextView commentText;
        ImageView lockIcon;
    }

}
