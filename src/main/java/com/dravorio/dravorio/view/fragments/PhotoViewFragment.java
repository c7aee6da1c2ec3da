/*
 * Shows one image from a URL in a zoomable PhotoView, centered in a full-size LinearLayout. The
 * URL goes into the arguments in the constructor and is read back in onCreate, so a page the
 * system recreates through the no-argument constructor still gets its picture. Loading is done by
 * the shared ImageLoader with the options built in the constructor.
 */
package com.dravorio.dravorio.view.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;

import uk.co.senab.photoview.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public final class PhotoViewFragment extends Fragment {

	String imageUrl;
	DisplayImageOptions displayOptions;
	
    /** The system makes a saved page again through this one; its picture comes from the arguments. */
    public PhotoViewFragment() {
    	this(null);
    }

    public PhotoViewFragment(String imageUrl) {
    	this.imageUrl = imageUrl;
    	Bundle args = new Bundle();
    	args.putString("image_url", imageUrl);
    	setArguments(args);
    	// The same drawable stands in while loading and after a failure; images are cached on disk
    	// but not in memory, decoded as RGB_565 with EXIF orientation applied, and shown with a
    	// zero-length fade.
    	displayOptions = new DisplayImageOptions.Builder()
				 .showImageOnLoading(R.drawable.icon_picture_load_fail)
				 .showImageOnFail(R.drawable.icon_picture_load_fail)
				 .cacheInMemory(false)
				 .cacheOnDisk(true)
				 .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				 .considerExifParams(true)
				 .bitmapConfig(Bitmap.Config.RGB_565)
				 .displayer(new FadeInBitmapDisplayer(0))
				 .build();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the field set by the constructor, which is null when the system rebuilt the
		// fragment through the no-argument path.
		imageUrl = getArguments().getString("image_url");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		PhotoView photoView = new PhotoView(getActivity());
		photoView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Starts the asynchronous load into the view, with DravorioBaseActivity.ImageLoadListener
		// receiving the load callbacks.
		ImageLoader.getInstance().displayImage(imageUrl, photoView, displayOptions, new DravorioBaseActivity.ImageLoadListener());

		LinearLayout wrapper = new LinearLayout(getActivity());
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(photoView);
		return wrapper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
