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

public final class PhotoViewFragment extends Fragment {

	String imageUrl;
	cj.c_2 displayOptions;
	
    public PhotoViewFragment(String imageUrl) {
    	this.imageUrl = imageUrl;
    	displayOptions = new cj.c_2.a_2()
				 .a(R.drawable.icon_picture_load_fail)
				 .c(R.drawable.icon_picture_load_fail)
				 .a(false)
				 .b(true)
				 .a(ck.d_2.IN_SAMPLE_INT)
				 .c(true)
				 .a(Bitmap.Config.RGB_565)
				 .a(new cn.b_2(0))
				 .a();
    }

    @Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		PhotoView photoView = new PhotoView(c());
		photoView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		cj.d_2.a().a(imageUrl, photoView, displayOptions, new DravorioBaseActivity.ImageLoadListener());

		LinearLayout wrapper = new LinearLayout(c());
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.setGravity(Gravity.CENTER);
		wrapper.addView(photoView);
		return wrapper;
	}

	@Override
	public void o() {
		super.o();
	}
}
