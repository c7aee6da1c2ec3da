/*
 * Turns a map of folder paths to their media items into an album list, with one row per non-empty
 * folder. The constructor flattens the map once into four parallel lists that share an index:
 * folder path, item count, cover path and folder name. getCount, getView and the folder getters
 * read those lists rather than the map. Covers are fetched through the shared ImageLoader
 * singleton using its thumbnail options. reset empties every list and the image caches together,
 * so the indexes stay aligned.
 */
package app.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.dorlenor.ImageLoader;
import app.media2.MediaItem;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import com.dravorio.dravorio.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlbumAdapter extends BaseAdapter {

    private Context appContext;
    private ImageLoader imageLoader;
    /**
     * Holds a copy of the caller's map; LinkedHashMap keeps the caller's iteration order, and that
     * order fixes the row order.
     */
    private LinkedHashMap<String, LinkedHashMap<String, MediaItem>> albumMap;
    private List<String> coverPaths;
    private List<String> photoCounts;
    private ArrayList<String> folderPaths;
    private ArrayList<String> folderNames;

    public AlbumAdapter(Context context, LinkedHashMap<String, LinkedHashMap<String, MediaItem>> albums) {
        albumMap = new LinkedHashMap();
        coverPaths = new ArrayList();
        photoCounts = new ArrayList();
        folderPaths = new ArrayList();
        folderNames = new ArrayList();
        appContext = context;
        albumMap.clear();
        albumMap.putAll(albums);
        imageLoader = ImageLoader.getInstance(context);
        // A folder whose map is null or empty is skipped, so row i is the i-th non-empty folder,
        // not the i-th key. For example, keys A (3 items), B (empty) and C (1 item) give rows A
        // and C with counts "3" and "1".
        for (Map.Entry<String, LinkedHashMap<String, MediaItem>> entry : albumMap.entrySet()) {
            String folderPath = entry.getKey();
            LinkedHashMap<String, MediaItem> photoMap = entry.getValue();
            if (photoMap != null && photoMap.size() > 0) {
                folderPaths.add(folderPath);
                photoCounts.add(String.valueOf(photoMap.size()));
                // Only the first entry in the folder's iteration order is read, and it supplies
                // both the cover path and the display name.
                Iterator iterator = photoMap.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, MediaItem> photoEntry = (Map.Entry<String, MediaItem>) iterator.next();
                    MediaItem mediaItem = photoEntry.getValue();
                    coverPaths.add(mediaItem.getPath());
                    folderNames.add(mediaItem.getFolderName());
                }
            }
        }
    }

    public String getFolderPath(int index) {
        // Returns null instead of throwing when the index is past the end; a negative index still
        // reaches get and throws.
        return (folderPaths == null || folderPaths.size() <= index) ? null : folderPaths.get(index);
    }

    public String getFolderName(int index) {
        return (folderNames == null || folderNames.size() <= index) ? null : folderNames.get(index);
    }

    public void clearImageCache() {
        imageLoader.clearCache();
    }

    public void reset() {
        albumMap.clear();
        coverPaths.clear();
        photoCounts.clear();
        folderPaths.clear();
        folderNames.clear();
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        // Counts from folderPaths, which always has the same length as the other three lists.
        return folderPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return albumMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder viewHolder = null;
        // View-holder recycling: the row is inflated and its children looked up once, then reused
        // through the view's tag.
        if (convertView == null) {
            viewHolder = new AlbumViewHolder();
            convertView = LayoutInflater.from(appContext).inflate(
                    R.layout.common_view_album_item, null);
            viewHolder.albumImage = ((ImageView) convertView
                    .findViewById(R.id.item_album_img));
            viewHolder.albumName = ((TextView) convertView
                    .findViewById(R.id.item_album_name));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AlbumViewHolder) convertView.getTag();
        }
        // Builds titles such as "Camera ( 12 )" from the parallel lists at the same index.
        viewHolder.albumName.setText(String.format(
                "%1$s ( %2$s )", folderNames.get(position),
                photoCounts.get(position)));
        imageLoader.displayImage(ImageDownloader.Scheme.CONTENT
                        .wrap(coverPaths.get(position)), viewHolder.albumImage,
                R.drawable.select_local_image_default,
                imageLoader.getThumbnailOptions());
        return convertView;
    }

    /**
     * Caches the child views so a recycled row skips findViewById.
     */
    class AlbumViewHolder {
        public ImageView albumImage;
        public TextView albumName;
    }
}
