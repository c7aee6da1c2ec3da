/*
 * Wraps Universal Image Loader behind an app-wide singleton that the album and video adapters use.
 * The first getInstance call configures the library once, with a disk cache in the app's cache
 * directory, three worker threads, last-in-first-out task order and a decoder that makes video
 * thumbnails for content-scheme URIs. The same call builds three shared option sets: a base set, a
 * thumbnail set that crops bitmaps to at most 100 pixels square, and a plain set without disk
 * caching. displayImage adds placeholder drawables to the caller's options and passes the request
 * to the library only when external storage is mounted. The clear and remove methods act on the
 * library's caches.
 */
package app.dorlenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import app.storage.StorageUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.IOException;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class ImageLoader {

    private static ImageLoader instance;
    private Context appContext;

    /**
     * These fields are static, so every ImageLoader object and every caller share the same library
     * instance and option sets.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private static DisplayImageOptions displayOptions;
    private static File cacheDir;
    private static DisplayImageOptions thumbnailOptions;
    private static DisplayImageOptions plainOptions;
    /**
     * Upper bound, in pixels, for each side of a bitmap produced by the thumbnail preprocessor.
     */
    private static int thumbnailMaxSize = 100;

    private ImageLoader(Context context) {
        appContext = context;
        initLoader(context);
    }

    /**
     * 获取单例的ImageLoader实例，初始化为单例时只采用首次创建的context
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    private void initLoader(Context context) {
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The isInited guard means the configuration and options are built only on the pass that
        // first initializes the library.
        if (!imageLoader.isInited()) {
            cacheDir = new File(StorageUtil.getCacheDirPath());
            // Base options: no memory cache, disk cache on, in-sample downscaling, EXIF
            // orientation honoured, and RGB_565 bitmaps, which use two bytes per pixel.
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            initThumbnailOptions();
            initPlainOptions();
            VideoThumbnailDecoder decoder = new VideoThumbnailDecoder(true);
            // Disk cache file names are MD5 hashes of the key. LIFO order loads the most recently
            // requested images first, such as rows just scrolled into view. LimitedAgeDiskCache
            // drops files older than the given age in seconds.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(2048)
                    .imageDecoder(decoder).tasksProcessingOrder(QueueProcessingType.LIFO)
                    .diskCache(new LimitedAgeDiskCache(cacheDir, 604800L)).build();
            imageLoader.init(config);
        }
    }

    /**
     * 初始化缩略图加载选项
     */
    private void initThumbnailOptions() {
        // Derived from the base options but without disk caching; the preprocessor runs on the
        // decoded bitmap before it is displayed.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .cloneFrom(displayOptions).cacheOnDisk(false).preProcessor(new BitmapProcessor() {

                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        if (bitmap != null) {
                            // A bitmap within 100x100 passes through unchanged. Otherwise each
                            // side is clamped to 100 and the smaller clamped side sets the square
                            // size: a 300x80 bitmap gives min(100, 80) = 80 and is centre-cropped
                            // to 80x80.
                            if ((bitmap.getWidth() > thumbnailMaxSize)
                                    || (bitmap.getHeight() > thumbnailMaxSize)) {
                                int minSize;
                                minSize = Math.min((bitmap.getWidth() > thumbnailMaxSize) ? thumbnailMaxSize : bitmap.getWidth(),
                                        (bitmap.getHeight() > thumbnailMaxSize) ? thumbnailMaxSize : bitmap.getHeight());
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, minSize, minSize);
                            }
                        }
                        return bitmap;
                    }

                }).build();
    }

    private void initPlainOptions() {
        // Same as the base options minus disk caching, with no resizing step.
        plainOptions = new DisplayImageOptions.Builder()
                .cloneFrom(displayOptions).cacheOnDisk(false).build();
    }

    public DisplayImageOptions getThumbnailOptions() {
        return thumbnailOptions;
    }

    public DisplayImageOptions getPlainOptions() {
        return plainOptions;
    }

    /**
     * 调用imageLoader加载图片
     *
     * @param uri
     *            图片路径
     * @param imageView
     *            需要显示图片的控件
     * @param noImage
     *            图片加载前显示的图片
     * @param options
     *            显示选项，做图片加载缓存之类的
     */
    public void displayImage(String uri, ImageView imageView, int noImage,
                             DisplayImageOptions options) {
        // The same drawable serves as the loading, empty-URI and failure image.
        displayImage(uri, imageView, noImage, noImage, options, null, null);
    }

    public void displayImage(String uri, ImageView imageView, int noImage,
                             int loadingImage, DisplayImageOptions options,
                             ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // Builds new options from a copy of the caller's, so the caller's object is unchanged:
        // noImage is shown for an empty URI and on failure, and loadingImage while loading.
        options = new DisplayImageOptions.Builder().cloneFrom(options)
                .showImageForEmptyUri(noImage).showImageOnFail(noImage).showImageOnLoading(loadingImage).build();
        displayImageInternal(uri, imageView, options, listener,
                progressListener);
    }

    /**
     * 图片真正实现加载的方法
     *
     * @param uri
     *            图片路径
     * @param imageView
     *            需要显示图片的控件
     * @param options
     *            显示选项，做图片加载缓存之类的
     */
    private void displayImageInternal(String uri, ImageView imageView,
                                      DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        // An empty URI does nothing, so the view keeps whatever image it already shows.
        if (!TextUtils.isEmpty(uri)) {
            if (isExternalStorageMounted()) {
                imageLoader.displayImage(uri, imageView, options,
                        listener, progressListener);
            } else {
                // When external storage is not mounted, the library is bypassed and the failure
                // placeholder, if one is set, is shown directly.
                if (options.shouldShowImageOnFail()) {
                    imageView.setImageDrawable(options
                            .getImageOnFail(appContext.getResources()));
                }
            }
        }
    }

    /**
     * Decoder installed in the library configuration; as an inner class, it is created through
     * this ImageLoader.
     */
    public class VideoThumbnailDecoder extends BaseImageDecoder {

        public VideoThumbnailDecoder(boolean refBitmapCache) {
            super(refBitmapCache);
        }

        @Override
        public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {

            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(decodingInfo.getImageKey())
                    && decodingInfo.getImageKey().startsWith("content:/")) {
                bitmap = ThumbnailUtils.createVideoThumbnail(
                        ImageDownloader.Scheme.CONTENT
                                .crop(decodingInfo.getOriginalImageUri()),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
            } else {
                bitmap = super.decode(decodingInfo);
            }
            return bitmap;
        }

    }

    /**
     * 清除图片缓存
     */
    public void clearCache() {
        // Because the library instance is shared, this empties the caches for every user of the
        // singleton, including both adapters' reset methods.
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * 清除内存缓存
     */
    public void clearMemoryCache() {
        imageLoader.clearMemoryCache();
    }

    /**
     * 清除指定图片的缓存
     *
     * @param uri
     *            要清除的图片路径
     */
    public void removeCachedImage(String uri) {
        // Removes every size cached under this URI from the memory cache only; a copy on disk
        // stays.
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED is the platform's state for storage that can be both read and written.
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

}
