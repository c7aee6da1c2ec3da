/*
 * Shows one product described by the launching Intent's extras and passes them on to PayActivity
 * when submit is tapped. onCreate reads the extras, loads the product and tag images through
 * Universal Image Loader, picks the title by product type and reads the saved login user. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy. In between it closes
 * itself when a PlaybackOptions event with auto-play arrives.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.UserInfo;

import app.model3.PlaybackOptions;

import com.dravorio.dravorio.util.UiUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ObjectFileStore;

import de.greenrobot.event.EventBus;

public class ExhibitionActivity extends DravorioBaseActivity {
	@Bind(R.id.txtProductName)
	TextView txtProductName;
	@Bind(R.id.imgProduct)
	ImageView imgProduct;
	String productId;
	@Bind(R.id.tv_activity_name)
	TextView titleName;
	@Bind(R.id.btnSubmit)
	Button btnSubmit;
	@Bind(R.id.imgProductTag)
	ImageView imgProductTag;

	int productType;
	String productName;
	String imgProductUrl;
	String imgProductTagUrl;
	/**
	 * Kept whole so onSubmitClick can forward every launch extra, not only the ones parsed into
	 * fields.
	 */
	Bundle extras;
	UserInfo userInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exhibition);
		ButterKnife.bind(this);
		EventBus.getDefault().register(this);
		Intent intent = this.getIntent();
		extras = intent.getExtras();
		// -1 is the default when "type" is missing, which the check below treats as invalid.
		productType = intent.getIntExtra("type", -1);
		productId = intent.getStringExtra("productId");
		productName = intent.getStringExtra("productName");
		imgProductUrl = intent.getStringExtra("imgProduct");
		imgProductTagUrl = intent.getStringExtra("imgProductTag");

		// finish() does not return from onCreate, so the setup below still runs before the
		// activity closes.
		if (productType < 0) {
			finish();
		}

		// Product image: cached on disk but not in memory, down-sampled by an integer factor,
		// decoded as RGB_565 to save memory, with corners rounded by 5 dp converted to pixels.
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(UiUtils.dpToPx(ExhibitionActivity.this, 5.0F))).build();
		ImageLoader.getInstance().displayImage(imgProductUrl, imgProduct, imageOptions);
		// The tag image uses the loader's default options, without rounding.
		ImageLoader.getInstance().displayImage(imgProductTagUrl, imgProductTag);

		if (productName == null) {
			txtProductName.setVisibility(View.GONE);
		} else {
			txtProductName.setText(productName);
		}
		// Type 1 gets a fixed title and type 2 the "title" extra; any other type keeps the
		// layout's own text.
		if (productType == 1) {
			titleName.setText("主播展示");
		}
		if (productType == 2) {
			titleName.setText(intent.getStringExtra("title"));
		}
		userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(ExhibitionActivity.this, "login_userInfo.dat");
	}

	@OnClick(R.id.tv_back)
	public void onBackClick() {
		onBackPressed();
	}

	/**
	 * EventBus delivers each posted PlaybackOptions here on the main thread while registered; only
	 * auto-play events close the screen.
	 */
	public void onEventMainThread(PlaybackOptions options) {

		if (options.isAutoPlay()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@OnClick(R.id.btnSubmit)
	public void onSubmitClick() {
		// The copy keeps everything the caller passed, with logo and productType added on top;
		// productType is sent as a string, so type 2 becomes "2".
		Bundle bundle = new Bundle(extras);
		bundle.putString("logo", imgProductUrl);
		bundle.putString("productType", productType + "");
		PayActivity.start2(ExhibitionActivity.this, bundle);
	}

}
