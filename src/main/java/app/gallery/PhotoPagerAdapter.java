/*
 * Pages through images by path, one zoomable PhotoView per page; a tap on any page shows or hides
 * the title bar and bottom bar together. instantiatePhoto loads the image through the shared
 * ImageLoader and tags the view with its raw path. destroyItem reads that tag back to evict the
 * image from the cache before removing the view.
 */
package app.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.dorlenor.ImageLoader;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.common.view.CommonTitleView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoPagerAdapter extends PagerAdapter {

    private List<String> paths = new ArrayList<String>();
    private ImageLoader imageLoader;
    private CommonTitleView titleBar;
    private LinearLayout bottomBar;

    public PhotoPagerAdapter(Context context, ArrayList<String> paths, CommonTitleView titlebar, LinearLayout bottombar) {
        // Keeps the caller's list by reference, so clear() empties the caller's list too and
        // outside changes show up in getCount.
        this.paths = paths;
        this.bottomBar = bottombar;
        this.titleBar = titlebar;
        imageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    public static String toFileUri(String path) {
        if (TextUtils.isEmpty(path)) {
            path = "";
        } else if (!path.startsWith("file://")) {
            path = "file://" + path;
        }
        return path;
    }

    public View instantiatePhoto(final ViewGroup container, int position) {
        final PhotoView photoView = new PhotoView(container.getContext());
        photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String path = getPath(position);
        photoView.setTag(path);
        imageLoader
                .displayImage(toFileUri(path), photoView, R.drawable.image_empty, imageLoader.getPlainOptions());
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                // The bars flip only when they agree; if one is visible and the other gone, or
                // either is INVISIBLE, a tap does nothing.
                if (titleBar.getVisibility() == View.GONE && bottomBar.getVisibility() == View.GONE) {
                    titleBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else if (titleBar.getVisibility() == View.VISIBLE && bottomBar.getVisibility() == View.VISIBLE) {
                    titleBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);
                }
            }
        });
        // Now just add PhotoView to ViewPager and return it
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    // 实例化页面
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiatePhoto(container, position);
    }

    public String getPath(int position) {
        // A position past the end gives null, which toFileUri turns into "".
        return position < paths.size() ? paths.get(position) : null;
    }

    @Override
    // 销毁页面时调用，同时移除该图片的缓存
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof PhotoView) {
            String path = (String) ((PhotoView) object).getTag();
            if (!TextUtils.isEmpty(path)) {
                imageLoader.removeCachedImage(path);
            }
        }
        container.removeView((View) object);
    }

    @Override
    // 判断页面视图是否对应该对象
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    public void clear() {
        paths.clear();
        imageLoader.clearMemoryCache();
    }

    public void pauseLoading() {
        imageLoader.clearMemoryCache();
    }

    /**
     * PagerAdapter's default getItemPosition reports pages as unchanged, so this re-reads the
     * count but does not rebuild pages already created.
     */
    public void resumeLoading() {
        notifyDataSetChanged();
    }
}
