/*
 * Viewer that shows one image, named by the image_path extra, in a ScaleImageView and closes on
 * its back button.
 */
package com.dravorio.dravorio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.dravorio.dravorio.customview.ScaleImageView;

public class ImageViewerActivity extends DravorioBaseActivity implements View.OnClickListener {

    TextView backButton;
    DisplayImageOptions displayOptions;
    ScaleImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        
        // A black drawable shows while loading and image_empty when the path is null or empty; the
        // image is cached in memory and on disk, decoded with an integer sample size, and kept as
        // RGB_565, two bytes per pixel instead of four for ARGB_8888.
        displayOptions = 
                new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.black)
                        .showImageForEmptyUri(R.drawable.image_empty)
                        .resetViewBeforeLoading(false).cacheInMemory(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
        backButton = (TextView)findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        imageView = (ScaleImageView) findViewById(R.id.imv_image);
        Intent intent = getIntent();
        // A missing extra gives null, which the loader treats as an empty URI and answers with
        // image_empty.
        String imagePath = intent.getStringExtra("image_path");
        // The shared ImageLoadListener fades the image in only the first time this path is shown
        // in the process.
        ImageLoader.getInstance().displayImage(imagePath, imageView, displayOptions,
                new ImageLoadListener());
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
