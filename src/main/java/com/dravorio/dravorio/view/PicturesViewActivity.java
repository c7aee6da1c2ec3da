/*
 * Shows a swipeable set of pictures from the topic_picture_urls extra, opening at
 * topic_picture_click_index, with the pages supplied by FragmentListPagerAdapter from the URL
 * list. When the intent or the URL extra is missing, it shows a toast and closes through
 * ActivityStack. onDestroy drops the adapter and the field references before the base teardown.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import app.adapter.FragmentListPagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class PicturesViewActivity extends DravorioBaseActivity implements View.OnClickListener{

    ViewPager viewPager;
    List<PhotoView> photoViews;
    List<String> imageUrls;
    DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures_view);
        viewPager = (ViewPager)findViewById(R.id.vp_viewpager);
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_picture_load_fail).showImageOnFail(R.drawable.icon_picture_load_fail)
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(0))
                .build();
        Intent intent = getIntent();
        if (intent != null){
            imageUrls =  intent.getStringArrayListExtra("topic_picture_urls");
            // Defaults to the first page when the index extra is absent.
            int index = intent.getIntExtra("topic_picture_click_index", 0);
            if (imageUrls == null){
                UiUtils.showToast(this, "图片地址获取失败！");
                ActivityStack.finishActivity(getClass());
                // Returns before the pager and the back button are set up.
                return;
            }
            photoViews = new ArrayList<>();

            for (int i = 0; i < imageUrls.size(); i++){
                PhotoView photoView = new PhotoView(getApplicationContext());
                photoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
                photoViews.add(photoView);
            }

            viewPager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), imageUrls));
            // Called after setAdapter, because the pager needs its pages before it can jump to
            // index. ViewPager clamps an index that lies past the end of the list.
            viewPager.setCurrentItem(index);
        } else {
            UiUtils.showToast(this, "图片地址获取失败！");
            ActivityStack.finishActivity(getClass());
        }

        findViewById(R.id.tv_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        displayOptions = null;
        // The pager's adapter is cleared before the pager field is nulled, and the content view is
        // swapped for the activity_null layout before super.onDestroy runs.
        viewPager.setAdapter(null);
        viewPager = null;
        photoViews = null;
        imageUrls = null;

        setContentView(R.layout.activity_null);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                // Closes this screen through ActivityStack by class, the same route used when the
                // URLs are missing.
                ActivityStack.finishActivity(PicturesViewActivity.class);
                break;
        }
    }
}
