/*
 * Keeps a single shared cache of the images and videos that the MediaStore lists on external
 * storage. Each item is indexed by its full path and again inside a map for its parent directory.
 * The same MediaItem object is stored in both maps. loadImages and loadVideos empty their maps and
 * refill them from a content query. select and unselect change an item's flag and record its path
 * in the selected map. The getters return the live maps rather than copies. The count limits and
 * the duration formatter are static, and the formatter only exists after getInstance has built the
 * instance.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import app.media2.MediaItem;

import java.io.File;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MediaLibrary {

    /**
     * Created lazily on the first getInstance call, which also creates the static formatter and
     * builder.
     */
    private static MediaLibrary instance;

    /**
     * Default minimum count; setLimits may replace it, and since it is static every caller sees
     * the change.
     */
    private static int lowerLimit = 4;

    private static int upperLimit = 6;

    /**
     * Mapped by image full path
     */
    private LinkedHashMap<String, MediaItem> images;

    /**
     * Keys are the paths of selected images and values are always true; isSelected only tests
     * whether a key is present.
     */
    private LinkedHashMap<String, Boolean> selected;

    /**
     * Mapped by folder
     */
    private LinkedHashMap<String, LinkedHashMap<String, MediaItem>> imagesByFolder;

    /**
     * Mapped by video full path
     */
    private LinkedHashMap<String, MediaItem> videos;

    /**
     * Mapped by folder
     */
    private LinkedHashMap<String, LinkedHashMap<String, MediaItem>> videosByFolder;

    private MediaLibrary() {
        images = new LinkedHashMap<String, MediaItem>();
        selected = new LinkedHashMap<String, Boolean>();
        imagesByFolder = new LinkedHashMap<String, LinkedHashMap<String, MediaItem>>();
        videos = new LinkedHashMap<String, MediaItem>();
        videosByFolder = new LinkedHashMap<String, LinkedHashMap<String, MediaItem>>();

        builder = new StringBuilder();
        formatter = new Formatter(builder, Locale.getDefault());
    }

    public void setLimits(int min, int max) {
        // Non-positive values fall back to the defaults. For example, setLimits(3, 2) gives 3 and
        // 6 because max is below min, and setLimits(0, 0) gives 4 and 6.
        MediaLibrary.lowerLimit = min > 0 ? min : 4;
        MediaLibrary.upperLimit = max > 0 ? (max >= min ? max : 6) : 6;
    }

    public static MediaLibrary getInstance() {
        if (instance == null) {
            instance = new MediaLibrary();
        }
        return instance;
    }

    public boolean loadImages(Context context) {
        if (context == null) {
            return false;
        }

        // select
        String[] projection = {
                Images.ImageColumns._ID, Images.ImageColumns.MIME_TYPE,
                Images.ImageColumns.BUCKET_DISPLAY_NAME, Images.ImageColumns.DATA
        };

        // The selection is cleared along with the images, so a reload forgets earlier picks. If
        // the query returns null, the maps stay empty and the method returns false.
        images.clear();
        selected.clear();
        imagesByFolder.clear();

        // Rows are non-empty, non-GIF images, sorted by bucket name ascending and then by newest
        // date added.
        final Cursor cursor = context.getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI, projection,
                imageSelection(), null, imageSortOrder());

        if (cursor != null) {

            final int colId = cursor
                    .getColumnIndex(Images.ImageColumns._ID);

            final int colMimeType = cursor
                    .getColumnIndex(Images.ImageColumns.MIME_TYPE);

            final int colFolderName = cursor
                    .getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME);

            final int colPath = cursor
                    .getColumnIndex(Images.ImageColumns.DATA);

            LinkedHashMap<String, MediaItem> imageListByFolder = new LinkedHashMap<String, MediaItem>();

            while (cursor.moveToNext()) {

                // Ensure that file exists.
                File file = new File(cursor.getString(colPath));
                // Rows whose file is no longer on disk are skipped.
                if (!file.exists()) continue;

                // image
                MediaItem image = new MediaItem();

                image.setId(cursor.getLong(colId));
                image.setFolderName(cursor.getString(colFolderName));
                image.setPath(cursor.getString(colPath));
                image.setMimeType(cursor.getString(colMimeType));
                image.setSelected(false);

                // A later row with the same path replaces the earlier entry.
                images.put(cursor.getString(colPath), image);

                // The folder key is the path up to the last slash; for example,
                // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera".
                String folderPath = image.getPath().substring(0, image.getPath().lastIndexOf('/'));
                // From here to the end of the loop body this local shadows the images field and
                // refers to one folder's map.
                LinkedHashMap<String, MediaItem> images;
                if (imagesByFolder.containsKey(folderPath)) {
                    images = imagesByFolder.get(folderPath);
                } else {
                    images = new LinkedHashMap<String, MediaItem>();
                }
                images.put(image.getPath(), image);
                // Putting an existing key back into a LinkedHashMap keeps its first position, so
                // folders stay in the order they first appear in the sorted cursor.
                imagesByFolder.put(folderPath, images);

            }

            cursor.close();

            return true;
        }
        return false;
    }

    public boolean loadVideos(Context context) {
        if (context == null) {
            return false;
        }

        // Both maps are cleared, so videos gone since an earlier load are not listed.
        videos.clear();
        videosByFolder.clear();

        // select
        String[] projection = {
                Video.VideoColumns._ID, Video.VideoColumns.MIME_TYPE,
                Video.VideoColumns.BUCKET_DISPLAY_NAME, Video.VideoColumns.DATA,
                Video.VideoColumns.DURATION, Video.VideoColumns.RESOLUTION
        };

        // Only non-empty videos lasting from 2 to 60 seconds are returned, using the same folder
        // and date order as images.
        Cursor cursor = context.getContentResolver()
                .query(Video.Media.EXTERNAL_CONTENT_URI, projection, videoSelection(),
                        null, videoSortOrder());

        if (cursor != null) {

            final int colId = cursor.getColumnIndex(Video.VideoColumns._ID);

            final int colType = cursor.getColumnIndex(Video.VideoColumns.MIME_TYPE);

            final int colFolderName = cursor
                    .getColumnIndex(Video.VideoColumns.BUCKET_DISPLAY_NAME);

            final int colPath = cursor.getColumnIndex(Video.VideoColumns.DATA);

            final int colDuration = cursor.getColumnIndex(Video.VideoColumns.DURATION);

            final int colResolution = cursor.getColumnIndex(Video.VideoColumns.RESOLUTION);

            LinkedHashMap<String, MediaItem> videoListByFolder = new LinkedHashMap<String, MediaItem>();

            while (cursor.moveToNext()) {

                // Ensure that file exists.
                File file = new File(cursor.getString(colPath));
                if (!file.exists()) continue;

                // video
                MediaItem video = new MediaItem();

                video.setId(cursor.getLong(colId));
                video.setFolderName(cursor.getString(colFolderName));
                video.setPath(cursor.getString(colPath));
                video.setMimeType(cursor.getString(colType));
                // The stored duration is in milliseconds, which formatDuration takes as input.
                video.setDuration(cursor.getLong(colDuration));
                video.setResolution(cursor.getString(colResolution));

                videos.put(cursor.getString(colPath), video);

                String folderPath = video.getPath().substring(0, video.getPath().lastIndexOf('/'));
                // This local shadows the videos field and holds one folder's map.
                LinkedHashMap<String, MediaItem> videos;
                if(videosByFolder.containsKey(folderPath)){
                    videos = videosByFolder.get(folderPath);
                } else {
                    videos = new LinkedHashMap<String, MediaItem>();
                }
                videos.put(video.getPath(), video);
                videosByFolder.put(folderPath, videos);

            }

            cursor.close();

            return true;
        }
        return false;
    }

    /**
     * Clearing also empties the selection, because selected paths only have meaning against the
     * loaded images.
     */
    public void clearImages() {
        images.clear();
        selected.clear();
        imagesByFolder.clear();
    }

    public void clearVideos() {
        videos.clear();
        videosByFolder.clear();
    }

    public void unselect(String path) {
        // Empty paths and paths without a slash are ignored, since the folder key is cut at the
        // last slash.
        if (selected == null || images == null || imagesByFolder == null || TextUtils.isEmpty(path) || !path.contains("/")) {
            return;
        }

        // The path leaves the selection even when it is not among the loaded images.
        selected.remove(path);

        MediaItem image = images.get(path);
        if (image != null) {
            image.setSelected(false);
            images.put(path, image);

            LinkedHashMap<String, MediaItem> imageList =
                    imagesByFolder.get(path.substring(0, path.lastIndexOf('/')));
            // imageList holds the same MediaItem object as images, because both maps were filled
            // with one instance.
            image = imageList.get(path);
            image.setSelected(false);
            imageList.put(path, image);
        }
    }

    public void select(String path) {
        if (images == null || TextUtils.isEmpty(path) || !path.contains("/")) {
            return;
        }

        // Only loaded paths can be selected; unknown paths leave the selection unchanged. No count
        // limit is checked here.
        MediaItem image = images.get(path);
        if (image != null) {
            image.setSelected(true);
            images.put(path, image);
            selected.put(path, true);

            LinkedHashMap<String, MediaItem> imageList =
                    imagesByFolder.get(path.substring(0, path.lastIndexOf('/')));
            image = imageList.get(path);
            image.setSelected(true);
            imageList.put(path, image);
        }
    }

    /**
     * The caller gets the live map, so changes made to it change what isSelected and
     * getSelectedCount report.
     */
    public HashMap<String, Boolean> getSelected() {
        return selected;
    }

    public LinkedHashMap<String, LinkedHashMap<String, MediaItem>> getImagesByFolder() {
        return imagesByFolder;
    }

    public LinkedHashMap<String, LinkedHashMap<String, MediaItem>> getVideosByFolder() {
        return videosByFolder;
    }

    public int getMaxCount() {
        return MediaLibrary.upperLimit;
    }

    public int getMinCount() {
        return MediaLibrary.lowerLimit;
    }

    public boolean isSelected(String path) {
        return selected.get(path) != null;
    }

    public boolean hasSelected() {
        return !selected.isEmpty();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Selection filter.
     */
    private String imageSelection() {
        // Excludes zero-size files and GIF images.
        return Images.Media.SIZE + " > 0 and " + Images.ImageColumns.MIME_TYPE + " != 'image/gif'";
    }

    private String videoSelection() {
        // 2 * 1000 and 60 * 1000 are milliseconds, so durations from 2 s to 60 s, both inclusive,
        // pass.
        return Video.Media.SIZE + " > 0 and " +
                Video.Media.DURATION + " >=  " + 2 * 1000 + " and " +
                Video.Media.DURATION + " <= " + 60 * 1000;
    }

    private String imageSortOrder() {
        return Images.ImageColumns.BUCKET_DISPLAY_NAME + " ASC, " + Images.ImageColumns.DATE_ADDED
                + " DESC";
    }

    private String videoSortOrder() {
        return Video.VideoColumns.BUCKET_DISPLAY_NAME + " ASC, " + Video.VideoColumns.DATE_ADDED
                + " DESC";
    }

    /**
     * Both are static but are set only in the constructor. The formatter writes into builder, so
     * builder must be emptied before each format.
     */
    private static Formatter formatter;
    private static StringBuilder builder;

    public static String formatDuration(int duration) {
        // For example, 3,725,000 ms gives 3725 s, which splits into 1 h, 2 min and 5 s, shown as
        // "1:02:05"; 65,000 ms gives "01:05".
        int totalSeconds = duration / 1000;

        // Below one second the seconds are forced to 1, so 500 ms shows as "00:01".
        int seconds = (totalSeconds > 0 ? (totalSeconds % 60) : 1);
        int minutes = ((totalSeconds / 60) % 60);
        int hours = totalSeconds / 3600;

        // Without this reset the formatter would append to the previous result.
        builder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

}
