/*
 * Shows another user's profile page. onResume reads a user id from the launching intent and
 * requests that user from the server. Only after the reply parses does it look up the views, build
 * a four-page fragment pager and fill the header. Tab headers and an overlay bar a quarter of the
 * screen wide follow the pager. A follow button sends a follow request. If the follow succeeds and
 * the caller passed an item index, going back returns result code 1003 with that index.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.AutoLogin;
import app.api.ServiceApi;
import app.message.MessageTypes;
import app.model2.UserInfo;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.dravorio.dravorio.ImageViewerActivity;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.fragments.HisAlbumFragment;
import com.dravorio.dravorio.view.fragments.HisFansFragment;
import com.dravorio.dravorio.view.fragments.HisFollowsFragment;
import com.dravorio.dravorio.view.fragments.HisTopicFragment;

import exception.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HisHomeActivity extends DravorioBaseActivity implements
		View.OnClickListener {
	TextView backView;
	TextView nicknameView;
	TextView signatureView;
	TextView uidView;
	ImageView genderView;
	ImageView profileView;
	View albumLayout;
	View topicLayout;
	View followsLayout;
	View fansLayout;
	TextView privateMessageView;
	ImageView followButton;
	/**
	 * Built once in onCreate and used only for the avatar in bindUserInfo.
	 */
	DisplayImageOptions displayOptions;
	/**
	 * Null until the first user reply parses. Follow, chat and the fragment arguments all read it,
	 * so they rely on that reply having arrived.
	 */
	UserInfo userInfo;
	private ViewPager viewPager;
	private HisHomePagerAdapter pagerAdapter;
	private RelativeLayout overlayLayout;
	private HisAlbumFragment albumFragment;
	private HisTopicFragment topicFragment;
	private HisFollowsFragment followsFragment;
	private HisFansFragment fansFragment;
	/**
	 * Set in initViews. A quarter of it is both the overlay width and the distance the overlay
	 * moves per page.
	 */
	private int screenWidth;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Changed only in onPageSelected, so during a drag the overlay offset is measured from the
	 * page where the drag started.
	 */
	private int currentPage = 0;
	long lastClickTime = 0;
	/**
	 * Stays null until a follow succeeds while itemIndex is set. Any non-null value tells
	 * onBackPressed to report a result.
	 */
	private Boolean followResult = null;
	/**
	 * Taken from the "item_index" extra; -1 means the caller gave no index.
	 */
	private int itemIndex = -1;
	/**
	 * Comes from getStringExtra, so it is null when the extra is absent; initViews checks for
	 * that.
	 */
	private String toPage = "";
	/**
	 * These four indices must match the order in which initViews adds the fragments.
	 */
	private int albumPage = 0;
	private int topicPage = 1;
	private int followsPage = 2;
	private int fansPage = 3;
	HttpCallback userInfoCallback = new HttpCallback() {

		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
		}

		@Override
		public void onFailure(HttpException httpException, int statusCode, Exception e) {
			UiUtils.dismissProgressDialog();
			try {
				// A null message becomes an empty string, so the log line and the toast still get
				// text.
				String msg = e.getMessage() == null ? "" : e.getMessage();
				Log.i("DravorioLog", "获取用户信息失败：" + msg);
				UiUtils.showToast(HisHomeActivity.this, msg);
			} catch (Exception ex) {
				Log.i("DravorioLog", "获取用户信息失败：" + ex.getMessage());
				UiUtils.showToast(HisHomeActivity.this,
						e.getMessage());
			}
		}

		@Override
		public void onSuccess(final String response) {
			UiUtils.dismissProgressDialog();
			// The reply is parsed into a fresh object and stored in the field only after parsing
			// succeeds. On a JSONException the field keeps its old value.
			UserInfo userInfo = new UserInfo();
			try {
				userInfo.fillFromJson(new JSONObject(response));
				HisHomeActivity.this.userInfo = userInfo;
				// initViews must run first, because bindUserInfo writes to the views it looks up.
				initViews();
				bindUserInfo(userInfo);
			} catch (JSONException e) {
				UiUtils.showToast(HisHomeActivity.this, "用户信息解析失败");
			}
		}

	};
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Handles a drag back to the previous page, where position is currentPage - 1. For
			// example, with a width of 1080 the step is 270; currentPage 2 with offset 0.25 gives
			// 540 - 0.75 * 270 = 337.5, stored as 337.
			if (currentPage > position && currentPage - position == 1) {
				int margin = (int) ((currentPage * (screenWidth / 4)) - ((1.0f - positionOffset) * (1.0 * screenWidth / 4)));
				overlayLayout.setX(margin);

			} else if (currentPage == position) {
				int margin = (int) ((currentPage * (screenWidth / 4)) + ((positionOffset) * (1.0 * screenWidth / 4)));
				overlayLayout.setX(margin);

			} else if (position == 0) {
				overlayLayout.setX(0);
			}
		}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_his_home);

		// The avatar shows the default icon while loading and on failure. It is cached on disk but
		// not in memory, decoded as RGB_565 and drawn rounded.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_user_icon)
				.showImageOnFail(R.drawable.default_user_icon).cacheInMemory(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer())
				.build();
		setSystemUiVisibility(findViewById(R.id.root_view));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume runs after this, so storing the new intent lets it load the newly requested
		// user.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// After a resume the intent has been cleared to null, so later resumes skip the fetch
		// unless a new intent arrives.
		if (intent != null) {
			toPage = intent.getStringExtra("to_page");
			Bundle bundle = intent.getBundleExtra("user_bundle");
			itemIndex = intent.getIntExtra("item_index", -1);
			// A missing id falls back to the empty string, which the next check treats as invalid:
			// it shows a toast and closes the page.
			String userId = bundle.getString("extra_userinfo_id", "");
			if (!userId.equals("")) {
				UiUtils.showProgressDialog(this, "正在获取用户信息~");
				ServiceApi.getUserInfoById(this, Long.valueOf(userId),
						userInfoCallback);
			} else {
				UiUtils.showToast(this, "用户ID异常！");
				finish();
			}
			// 读取完intent内容之后，清空，避免一直使用
			setIntent(null);
		}
	}

	private void bindUserInfo(final UserInfo userInfo) {
		genderView.setImageResource(userInfo.getGenderIcon());
		nicknameView.setText(userInfo.getNickName());
		signatureView.setText(userInfo.getDisplaySignature());
		uidView.setText("ID:" + userInfo.getUserId());
		ImageLoader.getInstance().displayImage(userInfo.getAvatarUrl(),
				profileView, displayOptions, new ImageLoadListener());
		// Tapping the avatar opens the image viewer, passing the avatar URL as "image_path".
		profileView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("image_path", userInfo.getAvatarUrl());
				intent.setClass(HisHomeActivity.this, ImageViewerActivity.class);
				startActivity(intent);
			}
		});
		// 显示是否关注和隐藏关注按钮
		if (userInfo.isFollowed()) {
			followButton.setImageResource(R.drawable.followed);
			// An already-followed user gets a disabled button, so no second request can be sent
			// from here.
			followButton.setEnabled(false);
		} else {
			followButton.setImageResource(R.drawable.add_follow);
			followButton.setEnabled(true);
		}
		followButton.setOnClickListener(this);
		// 关注自己隐藏按钮和私聊按钮
		UserInfo loginUser = (UserInfo) ObjectFileStore.readObjectFromFile(
				this, "login_userInfo.dat");
		if (loginUser == null
				|| loginUser.getUserId() != userInfo.getUserId()) {
			privateMessageView.setVisibility(View.VISIBLE);
		} else {
			privateMessageView.setVisibility(View.GONE);
			followButton.setVisibility(View.GONE);
		}
		MiscUtils.updateExpiryVisibility(userInfo,
				(ImageView) findViewById(R.id.imgVip));
	}

	/**
	 * Runs after every successful fetch, so each fetch finds the views again and creates new
	 * fragments.
	 */
	private void initViews() {
		backView = (TextView) findViewById(R.id.tv_back);
		nicknameView = (TextView) findViewById(R.id.tv_nickname);
		signatureView = (TextView) findViewById(R.id.tv_signature);
		uidView = (TextView) findViewById(R.id.tv_uid);
		genderView = (ImageView) findViewById(R.id.imv_gender);
		profileView = (ImageView) findViewById(R.id.imv_profile);
		albumLayout = findViewById(R.id.rl_his_album);
		topicLayout = findViewById(R.id.rl_his_topic);
		followsLayout = findViewById(R.id.rl_his_follows);
		fansLayout = findViewById(R.id.rl_his_fans);
		privateMessageView = (TextView) findViewById(R.id.tv_send_private_message);
		followButton = (ImageView) findViewById(R.id.imv_follow_him);
		albumLayout.setOnClickListener(this);
		topicLayout.setOnClickListener(this);
		followsLayout.setOnClickListener(this);
		fansLayout.setOnClickListener(this);
		privateMessageView.setOnClickListener(this);
		backView.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.id_page_vp);
		overlayLayout = (RelativeLayout) findViewById(R.id.rl_overlay);
		albumFragment = new HisAlbumFragment();
		topicFragment = new HisTopicFragment();
		followsFragment = new HisFollowsFragment();
		fansFragment = new HisFansFragment();
		// One bundle is shared by all four fragments, so each gets the same user under
		// "extra_userinfo".
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_userinfo", userInfo);
		albumFragment.setArguments(bundle);
		topicFragment.setArguments(bundle);
		followsFragment.setArguments(bundle);
		fansFragment.setArguments(bundle);
		// The order of these adds fixes the page indices: album 0, topic 1, follows 2, fans 3.
		// The list is emptied first, since a new intent builds the pages again.
		fragments.clear();
		fragments.add(albumFragment);
		fragments.add(topicFragment);
		fragments.add(followsFragment);
		fragments.add(fansFragment);
		pagerAdapter = new HisHomePagerAdapter(getSupportFragmentManager(),
				fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		DisplayMetrics metric = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlayLayout
				.getLayoutParams();
		// Only the width and the starting margin are set here; the pager listener moves the
		// overlay later with setX.
		lp.width = screenWidth / 4;
		lp.leftMargin = 0;
		overlayLayout.setLayoutParams(lp);

		// A to_page equal to the NEW_TOPIC name opens the topic page. Any other value, or none,
		// opens the album page.
		if (toPage != null && toPage.length() > 0) {
			if (toPage.equals(MessageTypes.MessageType.NEW_TOPIC.name())) {
				viewPager.setCurrentItem(topicPage);
			} else {
				viewPager.setCurrentItem(albumPage);
			}
		} else {
			viewPager.setCurrentItem(albumPage);
		}
	}

	private void openPrivateChat() {
		Intent intent = new Intent();
		intent.setClass(this, MessageChatActivity.class);
		Bundle bundle = new Bundle();
		// The chat screen gets the user in a bundle under the same keys this activity reads its
		// own extras from.
		bundle.putSerializable("extra_userinfo", userInfo);
		intent.putExtra("user_bundle", bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.imv_follow_him:
			ServiceApi.addFollow(this, userInfo.getUserId(), followCallback);
			// The button is disabled at once so taps while the request is pending send nothing
			// more. followCallback turns it back on if the request fails.
			followButton.setEnabled(false);
			break;
		case R.id.tv_send_private_message:
			openPrivateChat();
			break;
		case R.id.rl_his_album:
			viewPager.setCurrentItem(albumPage, true);
			break;
		case R.id.rl_his_topic:
			viewPager.setCurrentItem(topicPage, true);
			break;
		case R.id.rl_his_follows:
			viewPager.setCurrentItem(followsPage, true);
			break;
		case R.id.rl_his_fans:
			viewPager.setCurrentItem(fansPage, true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set only after a successful follow for an indexed item. Otherwise the
		// activity finishes without this code setting a result.
		if (followResult != null && itemIndex != -1) {
			Intent data = new Intent();
			data.putExtra("item_index", itemIndex);
			setResult(1003, data);
		}
		finish();
	}

	class HisHomePagerAdapter extends FragmentPagerAdapter {
		/**
		 * The constructor replaces this empty list with the activity's own list object. The clear
		 * and adds in initViews therefore change what the adapter serves.
		 */
		List<Fragment> fragments = new ArrayList<Fragment>();

		public HisHomePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * The pager finds a page it made before by this id, so the id names the user too: a new
		 * intent for another user shows that user's pages, not those kept for the last one.
		 */
		@Override
		public long getItemId(int position) {
			// Because position is always below getCount, this id is unique per user and page. For
			// example, user 42 with 4 pages at position 2 gives 42 * 4 + 2 = 170.
			return userInfo.getUserId() * getCount() + position;
		}

	}

	private HttpCallback followCallback = new HttpCallback() {

		@Override
		public void onFailure(HttpException httpException, int statusCode, Exception e) {
			followButton.setEnabled(true);
			UiUtils.showToast(HisHomeActivity.this, "关注失败");
			// Status 401 starts an automatic re-login; any other failure is only logged, after the
			// same toast.
			if (statusCode == 401) {
				AutoLogin.autoLogin(HisHomeActivity.this);
			} else {
				Log.e("DravorioLog", "关注失败：" + e.getMessage());
			}
		}

		@Override
		public void onSuccess(String response) {
			followButton.setImageResource(R.drawable.followed);
			followButton.setEnabled(false);
			// The success is only remembered when the caller gave an item index, because without
			// one there is nothing to report back.
			if (itemIndex != -1) {
				followResult = true;
			}
		}

	};
}
