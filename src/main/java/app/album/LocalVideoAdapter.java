/*
 * Backs a grid of local videos, with each cell showing a square thumbnail and a formatted
 * duration. Callers push the list through setVideos, which replaces the adapter's own copy and
 * notifies the view; getView then reads that copy by position. Thumbnails go through the shared
 * ImageLoader singleton, whose decoder makes video thumbnails for content-scheme URIs. reset and
 * clearImageCache empty that singleton's disk and memory caches.
 */
package app.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.dorlenor.ImageLoader;
import app.media.MediaLibrary;
import app.media2.MediaItem;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.common.view.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoAdapter extends BaseAdapter {

    private Context appContext;
    private ImageLoader imageLoader;
    private List<MediaItem> videos = new ArrayList();


    public LocalVideoAdapter(Context context) {
        appContext = context;
        imageLoader = ImageLoader.getInstance(context);
    }

    /**
     * Copies into the adapter's own list, so later changes to the caller's list don't alter the
     * rows until setVideos is called again; a null argument throws from addAll.
     */
    public void setVideos(List<MediaItem> videos) {
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalVideoViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new LocalVideoViewHolder();
            convertView = LayoutInflater.from(appContext).inflate(
                    R.layout.common_view_album_item_local_video, null);
            viewHolder.thumbnail = ((SquareImageView) convertView
                    .findViewById(R.id.item_video_thumbnail));
            viewHolder.duration = ((TextView) convertView
                    .findViewById(R.id.item_video_duration));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LocalVideoViewHolder) convertView.getTag();
        }
        // Both child views are tagged with the bound MediaItem, so handlers on either view can
        // read the item straight from it.
        viewHolder.thumbnail.setTag(videos.get(position));
        viewHolder.duration.setTag(videos.get(position));
        MediaItem mediaItem = videos.get(position);
        String uri = ImageDownloader.Scheme.CONTENT
                .wrap(mediaItem.getPath());
        if (!TextUtils.isEmpty(uri)) {
            imageLoader.displayImage(uri, viewHolder.thumbnail,
                    R.drawable.select_local_image_default,
                    imageLoader.getThumbnailOptions());
        }
        // The duration is narrowed to int before MediaLibrary formats it.
        viewHolder.duration.setText(MediaLibrary.formatDuration((int) mediaItem
                .getDuration()));
        return convertView;
    }

    public void clearImageCache() {
        imageLoader.clearCache();
    }

    /**
     * Empties the list and both image caches; no change notification is sent from here.
     */
    public void reset() {
        videos.clear();
        imageLoader.clearCache();
    }

    class LocalVideoViewHolder {
        SquareImageView thumbnail;
        TextView duration;
    }
}
