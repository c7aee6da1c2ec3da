/*
 * Adapts a map of albums, each a map of media items, to a list view. The constructor flattens the
 * map into four parallel lists (keys, counts, cover paths, names) indexed by row. getView reads
 * those lists by position and passes each cover path to the shared ImageLoader. clear empties them
 * all along with the loader's cache.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dorlenor.ImageLoader;
import app.media2.MediaItem;

import com.dravorio.dravorio.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class AlbumAdapter extends BaseAdapter {

    private Context context;

    /**
     * The constructor makes a shallow copy: the outer map is new, but the inner item maps are the
     * caller's own.
     */
    private LinkedHashMap<String, LinkedHashMap<String, MediaItem>> albums = new LinkedHashMap<String, LinkedHashMap<String, MediaItem>>();
    private List<String> coverPaths = new ArrayList<String>();
    private List<String> counts = new ArrayList<String>();
    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<String> names = new ArrayList<String>(); // 以及对应的相册名称
    private ImageLoader imageLoader;

    /**
     * Albums whose item map is null or empty are skipped, so rows count only non-empty albums and
     * the four lists always have the same length. Example: A (3 items), B (empty), C (1 item) give
     * rows A and C with counts "3" and "1".
     */
    public AlbumAdapter(Context context, LinkedHashMap<String, LinkedHashMap<String, MediaItem>> albums) {
        this.context = context;
        this.albums.clear();
        this.albums.putAll(albums);
        imageLoader = ImageLoader.getInstance(context);
        for (Map.Entry<String, LinkedHashMap<String, MediaItem>> result : this.albums
                .entrySet()) {
            String albumKey = result.getKey();
            LinkedHashMap<String, MediaItem> mediaItems = result.getValue();
            if (mediaItems != null && mediaItems.size() > 0) {
                keys.add(albumKey);
                counts.add(String.valueOf(mediaItems.size()));
                Iterator<Map.Entry<String, MediaItem>> iterator = mediaItems.entrySet().iterator();
                // Only the first item in insertion order is read: its path becomes the cover path
                // and its folder name the display name.
                if (iterator.hasNext()) {
                    Map.Entry<String, MediaItem> item = iterator.next();
                    MediaItem mediaItem = item.getValue();
                    coverPaths.add(mediaItem.getPath());
                    names.add(mediaItem.getFolderName());
                }
            }
        }
    }

    /**
     * A position past the end returns null instead of throwing.
     */
    public String getAlbumKey(int position) {
        return (keys != null && keys.size() > position) ? keys.get(position) : null;
    }

    public String getAlbumName(int position) {
        return (names != null && names.size() > position) ? names.get(position) : null;
    }

    public void clear() {
        albums.clear();
        coverPaths.clear();
        counts.clear();
        keys.clear();
        names.clear();
        imageLoader.clearCache();
    }

    /**
     * Drops only the loader's cache; unlike clear, it keeps the album lists.
     */
    public void pauseLoading() {
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder = null;
        if (null == convertView) {
            holder = new AlbumViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.album_photo_litem_album, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.item_album_img);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_album_name);
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }
        // Example: name "Camera" and count "12" are shown as "Camera ( 12 )".
        holder.titleView.setText(String.format("%1$s ( %2$s )", names.get(position), counts.get(position)));
        // The cover path is converted by FILE.wrap before it is handed to the loader.
        imageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(coverPaths.get(position)), holder.thumbnail,
                                 R.drawable.select_local_image_default, imageLoader.getThumbnailOptions());
        return convertView;
    }

    class AlbumViewHolder {

        public ImageView thumbnail;
        public TextView titleView;
    }
}
