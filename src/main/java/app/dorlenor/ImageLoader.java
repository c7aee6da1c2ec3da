package app.dorlenor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import app.storage.StorageUtil;

import cj.c_2;
import cj.d_2;
import cj.e_2;

import ck.g_2;

import java.io.File;
import java.io.IOException;

public class ImageLoader {

    private static ImageLoader instance;
    private Context appContext;

    private static d_2 imageLoader;
    private static c_2 displayOptions;
    private static File cacheDir;
    private static c_2 thumbnailOptions;
    private static c_2 plainOptions;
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
        imageLoader = d_2.a();
        if (!imageLoader.b()) {
            cacheDir = new File(StorageUtil.getCacheDirPath());
            displayOptions = new c_2.a_2()
                    .a(false).b(true).a(ck.d_2.IN_SAMPLE_INT).c(true)
                    .a(Bitmap.Config.RGB_565).a();
            initThumbnailOptions();
            initPlainOptions();
            VideoThumbnailDecoder decoder = new VideoThumbnailDecoder(true);
            e_2 config = new e_2.a_2(context)
                    .a(3).a().a(new ci.c_2()).b(2048)
                    .a(decoder).a(g_2.LIFO)
                    .a(new ce.b_2(cacheDir, 604800L)).b();
            imageLoader.a(config);
        }
    }

    /**
     * 初始化缩略图加载选项
     */
    private void initThumbnailOptions() {
        thumbnailOptions = new c_2.a_2()
                .a(displayOptions).b(false).a(new cr.a_2() {

                    @Override
                    public Bitmap a(Bitmap bitmap) {
                        if (bitmap != null) {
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

                }).a();
    }

    private void initPlainOptions() {
        plainOptions = new c_2.a_2()
                .a(displayOptions).b(false).a();
    }

    public c_2 getThumbnailOptions() {
        return thumbnailOptions;
    }

    public c_2 getPlainOptions() {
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
                             c_2 options) {
        displayImage(uri, imageView, noImage, noImage, options, null, null);
    }

    public void displayImage(String uri, ImageView imageView, int noImage,
                             int failImage, c_2 options,
                             cq.a_2 listener, cq.b_2 progressListener) {
        options = new c_2.a_2().a(options)
                .b(noImage).c(noImage).a(failImage).a();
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
                                      c_2 options, cq.a_2 listener, cq.b_2 progressListener) {
        if (!TextUtils.isEmpty(uri)) {
            if (isExternalStorageMounted()) {
                imageLoader.a(uri, imageView, options,
                        listener, progressListener);
            } else {
                if (options.c()) {
                    imageView.setImageDrawable(options
                            .c(appContext.getResources()));
                }
            }
        }
    }

    public class VideoThumbnailDecoder extends cm.a_2 {

        public VideoThumbnailDecoder(boolean refBitmapCache) {
            super(refBitmapCache);
        }

        @Override
        public Bitmap a(cm.c_2 decodingInfo) throws IOException {

            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(decodingInfo.a())
                    && decodingInfo.a().startsWith("content:/")) {
                bitmap = ThumbnailUtils.createVideoThumbnail(
                        co.b_2.a_2.CONTENT
                                .c(decodingInfo.c()),
                        MediaStore.Video.Thumbnails.MICRO_KIND);
            } else {
                bitmap = super.a(decodingInfo);
            }
            return bitmap;
        }

    }

    /**
     * 清除图片缓存
     */
    public void clearCache() {
        imageLoader.f();
        imageLoader.d();
    }

    /**
     * 清除内存缓存
     */
    public void clearMemoryCache() {
        imageLoader.d();
    }

    /**
     * 清除指定图片的缓存
     *
     * @param uri
     *            要清除的图片路径
     */
    public void removeCachedImage(String uri) {
        cs.d_2.a(uri, imageLoader.c());
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

}
