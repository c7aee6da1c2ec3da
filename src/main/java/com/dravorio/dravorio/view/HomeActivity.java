/*
 * Hosts the main screen: a bottom bar swaps one fragment at a time into content_frame through
 * switchFragment, while the record button fans out an arc of entrance buttons built once by
 * initVideoEntranceAnimations and opened or closed by toggleVideoEntrance. onCreate sends the
 * "to_page" extra to a starting tab, and for some values also to a detail activity. It then
 * registers a push alias when the stored one differs, asks the server for a newer app build and
 * starts the guide steps. Badge icons are recomputed from shared preferences on resume, on
 * SessionToken events and after the version check. Activity results are passed on as Messages to
 * the Handler last given to setResultHandler.
 */
package com.dravorio.dravorio.view;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.message.MessageTypes.MessageType;

import app.model2.UserInfo;

import app.model3.SessionToken;

import app.api.AutoLogin;
import app.api.ServiceApi;

import http.HttpCallback;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dravorio.dravorio.BaseFragment;
import com.dravorio.dravorio.DravorioApplication;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.DateUtil;
import com.dravorio.dravorio.util.GuideQueue;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.ScenceResHelper;
import app.media.DisplayUtils;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.video.album.video.activity.VideoAlbumActivity;
import com.dravorio.dravorio.video.record.activity.VideoRecorderActivity;
import com.dravorio.dravorio.view.fragments.AnnoyVideoPushFragment;
import com.dravorio.dravorio.view.fragments.FriendsFragment;
import com.dravorio.dravorio.view.fragments.GroundFragment;
import com.dravorio.dravorio.view.fragments.MineFragment;

import de.greenrobot.event.EventBus;

import android.util.Pair;

import exception.HttpException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class HomeActivity extends DravorioBaseActivity implements View.OnClickListener {

	// 底部导航
	View groundButton;
	View friendsButton;
	View annoyButton;
	View mineButton;
	View recordButton;

	FrameLayout videoEntranceLayout;
	ImageView videoEntranceDismiss;

	/**
	 * Fragment last handed to switchFragment; each tab tap creates a new instance rather than
	 * reusing this one.
	 */
	BaseFragment currentFragment;
	/**
	 * Page type of the fragment now shown; starts at -1 so the first switchFragment call commits
	 * whenever the fragment's page type differs from -1.
	 */
	int currentPageIndex = -1;

	/**
	 * Receiver for passed-on activity results; while it is null, onActivityResult drops every
	 * result.
	 */
	Handler resultHandler;

	View rootView;

	/**
	 * Read from login_userInfo.dat in onCreate; when it stays null no alias is ever set.
	 */
	UserInfo userInfo;

	/**
	 * Main-thread handler used to run setAliasTask and to schedule its retry.
	 */
	Handler handler = new Handler();
	/**
	 * Registers the push alias "dravorio_alias_" plus the user id. Does nothing when no user info was
	 * read in onCreate.
	 */
	Runnable setAliasTask = new Runnable() {
		@Override
		public void run() {
			DravorioApplication app = (DravorioApplication) getApplication();
			if (userInfo != null) {
				Log.i("DravorioLog", "开始设置别名");
				JPushInterface.setAlias(app, "dravorio_alias_"
						+ userInfo.getUserId(), aliasCallback);
			}
		}
	};
	/**
	 * Receives the alias outcome: code 0 records the alias under pref_jpush/alias_is_set so the
	 * next onCreate skips it, 6002 schedules another attempt after 60 seconds, and any other code
	 * is only logged.
	 */
	private final TagAliasCallback aliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
			case 0://Success
				Log.i("DravorioLog", "设置别名成功");
				SharedPreferences jpushPrefs = getSharedPreferences(
						"pref_jpush", MODE_PRIVATE);
				SharedPreferences.Editor jpushEditor = jpushPrefs.edit();
				// userInfo is non-null here, because setAliasTask only calls setAlias after
				// checking it.
				jpushEditor.putString("alias_is_set", "dravorio_alias_"
						+ userInfo.getUserId());
				jpushEditor.commit();
				break;
			case 6002:
				Log.i("DravorioLog", "设置别名失败");
				handler.postDelayed(setAliasTask, 1000 * 60);
				break;
			default:
				Log.e("DravorioLog", "Failed with errorCode = " + code);
			}
		}

	};
	
	/**
	 * True from the moment the arc opens until it is closed; the touch overlay and onBackPressed
	 * also read it.
	 */
	boolean videoEntranceOpen = false;
	/**
	 * One entry per child of videoEntranceLayout: the child plus its translationY, translationX
	 * and alpha animators, in that order.
	 */
	ArrayList<Pair<View, ObjectAnimator[]>> animationSets = new ArrayList<Pair<View, ObjectAnimator[]>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Pairs with unregister in onDestroy; onEventMainThread is only called while registered.
		EventBus.getDefault().register(this);

		ScenceResHelper.getInstance().register(this).refreshScenes(true);

		annoyButton = findViewById(R.id.model_annoy);
		recordButton = findViewById(R.id.model_record);
		mineButton = findViewById(R.id.model_mine);
		groundButton = findViewById(R.id.model_ground);
		friendsButton = findViewById(R.id.model_friends);

		videoEntranceLayout = (FrameLayout) findViewById(R.id.video_entrance_btns);
		
		rootView = findViewById(R.id.root_view);
		setSystemUiVisibility(rootView);
		
		videoEntranceDismiss = (ImageView) findViewById(R.id.video_entrance_dismiss);

		annoyButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		mineButton.setOnClickListener(this);
		groundButton.setOnClickListener(this);
		friendsButton.setOnClickListener(this);
		Intent intent = getIntent();
		// to_page holds a MessageType name. For CHAT, NEW_VIDEO/NEW_TOPIC and the two reply types,
		// the same intent with all its extras is redirected to the detail activity and started,
		// with the ground tab underneath. Fan and comment types open the mine tab instead. Every
		// branch passes animate=false, so the first page appears without a transition.
		String toPage = intent.getStringExtra("to_page");
		if (MessageType.CHAT.name().equals(toPage)) {
			intent.setClass(this, MessageChatActivity.class);
			startActivity(intent);
			currentFragment = new GroundFragment();
			switchFragment(currentFragment, false);
			selectTab(groundButton);
		} else if (MessageType.NEW_FANS.name().equals(toPage)) {
			currentFragment = new MineFragment();
			switchFragment(currentFragment, false);
			selectTab(mineButton);
		} else if (MessageType.NEW_VIDEO.name().equals(toPage)
				|| MessageType.NEW_TOPIC.name().equals(toPage)) {
			intent.setClass(this, HisHomeActivity.class);
			startActivity(intent);
			currentFragment = new GroundFragment();
			switchFragment(currentFragment, false);
			selectTab(groundButton);
		} else if (MessageType.NEW_ALBUM_COMMENT.name().equals(toPage)) {
			currentFragment = new MineFragment();
			switchFragment(currentFragment, false);
			selectTab(mineButton);
		} else if (MessageType.NEW_TOPIC_COMMENT.name().equals(toPage)) {
			currentFragment = new MineFragment();
			Bundle args = new Bundle();
			// init_page=mine_topic is handed to MineFragment as a fragment argument, unlike the
			// other branches.
			args.putString("init_page", "mine_topic");
			currentFragment.setArguments(args);
			switchFragment(currentFragment, false);
			selectTab(mineButton);
		} else if (MessageType.ALBUM_COMMENT_REPLY.name().equals(toPage)) {
			intent.setClass(this, AlbumCommentActivity.class);
			startActivity(intent);
			currentFragment = new GroundFragment();
			switchFragment(currentFragment, false);
			selectTab(groundButton);
		} else if (MessageType.TOPIC_COMMENT_REPLY.name().equals(toPage)) {
			intent.setClass(this, TopicCommentsActivity.class);
			startActivity(intent);
			currentFragment = new GroundFragment();
			switchFragment(currentFragment, false);
			selectTab(groundButton);
		} else {
			currentFragment = new GroundFragment();
			switchFragment(currentFragment, false);
			selectTab(groundButton);
		}
		// The alias is set only when the stored value differs from dravorio_alias_<userId>; e.g.
		// an empty stored value and user 42 compare "" with "dravorio_alias_42", so setAliasTask
		// is posted at once.
		SharedPreferences jpushPrefs = getSharedPreferences("pref_jpush",
				MODE_PRIVATE);
		String aliasSet = jpushPrefs.getString("alias_is_set", "");
		userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(
				HomeActivity.this, "login_userInfo.dat");
		if (userInfo != null) {
			if (!aliasSet.equals("dravorio_alias_" + userInfo.getUserId())) {
				handler.postDelayed(setAliasTask, 0);
			} else {
				Log.i("DravorioLog", "LocalAlias:" + aliasSet);
			}
		}
		
		// Must follow the findViewById calls above, because it reads videoEntranceLayout and
		// videoEntranceDismiss.
		initVideoEntranceAnimations();
		checkAppVersion();

		// Queues five guide images keyed guide_1 to guide_5 and starts them in that order.
		new GuideQueue(this)
				.addStep(new Pair<String, Integer>("guide_1",
						R.drawable.guide_1))
				.addStep(new Pair<String, Integer>("guide_2",
						R.drawable.guide_2))
				.addStep(new Pair<String, Integer>("guide_3",
						R.drawable.guide_3))
				.addStep(new Pair<String, Integer>("guide_4",
						R.drawable.guide_4))
				.addStep(new Pair<String, Integer>("guide_5",
						R.drawable.guide_5)).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results become Message codes. Requests 1002/1005/1006 with result 1003 become 1001; 1007
		// with 1008 becomes 1010 carrying the selected user; 1011 with 1012 becomes 1014 carrying
		// the selected video. Requests 1015, 1020 and 1018 keep their own code whatever the result
		// code, with the raw Intent, possibly null, as obj.
		if (resultHandler != null) {
			if ((requestCode == 1002 || requestCode == 1005 || requestCode == 1006)
					&& (resultCode == 1003)) {
				Message msg = new Message();
				msg.what = 1001;
				resultHandler.sendMessage(msg);
			} else if (requestCode == 1007 && resultCode == 1008) {
				Message msg = new Message();
				msg.what = 1010;
				if (data != null) {
					// The key must match the sender's spelling exactly, or obj stays null.
					msg.obj = data.getSerializableExtra("selefcted_user");
				}
				resultHandler.sendMessage(msg);
			} else if (requestCode == 1011 && resultCode == 1012) {
				Message msg = new Message();
				msg.what = 1014;
				if (data != null) {
					msg.obj = data.getSerializableExtra("selefcted_video");
				}
				resultHandler.sendMessage(msg);
			} else if (requestCode == 1015) {
				Message msg = new Message();
				msg.what = 1015;
				msg.obj = data;
				resultHandler.sendMessage(msg);
			} else if (requestCode == 1020) {
				Message msg = new Message();
				msg.what = 1020;
				msg.obj = data;
				resultHandler.sendMessage(msg);
			} else if (requestCode == 1018) {
				Message msg = new Message();
				msg.what = 1018;
				msg.obj = data;
				resultHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Compares release stamps rather than version codes. publish is the server createTime
	 * formatted by DateUtil.formatDay with '-' removed. localPublish is the current year followed
	 * by the local versionCode without its first two and last two digits; e.g. versionCode 1234567
	 * contributes "345". A newer server stamp shows a download dialog; in both cases the outcome
	 * is saved in dravorio_local_data and refreshRedFlags runs.
	 */
	private void checkAppVersion() {
		ServiceApi.getLatestVersion(this, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject versionJson = new JSONObject(result);
					String createTime = versionJson.getString("createTime");
					String changeLog = versionJson.getString("description");
					String versionName = versionJson.getString("code");
					String publish = DateUtil.formatDay(
							Long.valueOf(createTime)).replace("-", "");
					String localVersionCode = String.valueOf(getPackageManager()
							.getPackageInfo(getPackageName(), 0).versionCode);
					String localPublish = Calendar.getInstance().get(
							Calendar.YEAR)
							+ "";
					// A versionCode shorter than four digits makes subSequence throw; the catch
					// below logs it.
					localPublish += localVersionCode.subSequence(2,
							localVersionCode.length() - 2);
					final String downloadUrl = versionJson.getString("linkUrl");
					StringBuilder buffer = new StringBuilder();

					boolean hasNew = false;
					// Both stamps are parsed as int; a non-numeric or too-long value throws, lands
					// in the catch and leaves the saved version preferences unchanged.
					if (Integer.valueOf(publish) > Integer
							.valueOf(localPublish)) {
						hasNew = true;
						buffer.append("闹你TV有新版本啦，您可以升级到")
								.append(versionName)
								.append("版哦，点击确定即可下载最新应用，本次更新内容：\n")
								.append(changeLog);
						UiUtils.showConfirmDialog(HomeActivity.this,
								buffer.toString(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Queues the linkUrl download for mobile or Wi-Fi
										// networks, with a system notification shown while it
										// runs.
										DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
										Uri uri = Uri.parse(downloadUrl);
										DownloadManager.Request request = new DownloadManager.Request(uri);
										request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
												| DownloadManager.Request.NETWORK_WIFI);
										request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
										manager.enqueue(request);
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
					}

					SharedPreferences localDataPrefs = getSharedPreferences(
							"dravorio_local_data", MODE_PRIVATE);
					SharedPreferences.Editor editor = localDataPrefs.edit();
					editor.putBoolean("new_remote_app_ver", hasNew);

					if (hasNew) {
						editor.putString("new_remote_app_url", downloadUrl);
						editor.putString("new_remote_app_content",
								buffer.toString());
						editor.putString("new_remote_app_vname", versionName);
					} else {
						// Null values clear the link, text and name left by an earlier check that
						// found an update.
						editor.putString("new_remote_app_url", null);
						editor.putString("new_remote_app_content", null);
						editor.putString("new_remote_app_vname", null);
					}
					editor.commit();
					// Runs after commit so the mine badge sees the new new_remote_app_ver value.
					refreshRedFlags();

				} catch (Exception e) {
					Log.e("DravorioLog", "版本信息解析失败：" + e.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException e, int code, Exception error) {
				// A 401 triggers AutoLogin; other failures are ignored and the last saved version
				// state stays.
				if (code == 401) {
					AutoLogin.autoLogin(HomeActivity.this);
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// start_home_mode_mine, or any of the three new-item flags, switches to the mine tab
		// through a simulated click so the normal tab path runs; setIntent(null) then drops the
		// intent held as current.
		String startMode = intent.getStringExtra("start_home_mode");
		if ("start_home_mode_mine".equals(startMode)) {
			mineButton.performClick();
			setIntent(null);
		} else {
			boolean hasNewFans = intent.getBooleanExtra("new_fans_flag", false);
			boolean hasNewAlbumComment = intent.getBooleanExtra(
					"new_album_comment_flag", false);
			boolean hasNewTopicComment = intent.getBooleanExtra(
					"new_topic_comment_flag", false);
			if (hasNewFans || hasNewAlbumComment || hasNewTopicComment) {
				mineButton.performClick();
				setIntent(null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshRedFlags();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Overwrites the stored user info with null, so a later onCreate reads no user and skips
		// alias setup unless something writes the file again.
		ObjectFileStore
				.writeObjectToFile(HomeActivity.this, "login_userInfo.dat", null);
		ScenceResHelper.getInstance().unregister();
	}

	/**
	 * Called by EventBus on the main thread for each posted SessionToken; the token itself is not
	 * read.
	 */
	public void onEventMainThread(SessionToken sessionToken) {
		refreshRedFlags();
	}

	/**
	 * The annoy badge shows when annoy_undisturb_cache is non-empty. The mine badge shows when new
	 * fans, unread messages, album comments or topic comments are non-empty, or when a new app
	 * version was flagged; missing sets count as empty.
	 */
	private void refreshRedFlags() {
		SharedPreferences localDataPrefs = getSharedPreferences(
				"dravorio_local_data", MODE_PRIVATE);
		Set<String> undisturbCache = localDataPrefs.getStringSet(
				"annoy_undisturb_cache", null);
		if (undisturbCache != null && undisturbCache.size() > 0) {
			findViewById(R.id.imv_red_flag_annoy).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.imv_red_flag_annoy).setVisibility(View.GONE);
		}
		Set<String> newFanIdSet = localDataPrefs.getStringSet(
				"new_fans_id_set", null);
		Set<String> unreadMessageCache = localDataPrefs.getStringSet(
				"new_message_unread_cache", new HashSet<String>());
		Set<String> newAlbumCommentCacheDat = localDataPrefs.getStringSet(
				"get_new_album_comment", null);
		Set<String> newTopicCommentCacheDat = localDataPrefs.getStringSet(
				"get_new_topic_comment", null);
		boolean hasNewAppVer = localDataPrefs.getBoolean("new_remote_app_ver",
				false);
		if (newFanIdSet != null && newFanIdSet.size() > 0) {
			findViewById(R.id.imv_red_flag_mine).setVisibility(View.VISIBLE);
		} else if ((unreadMessageCache != null && unreadMessageCache.size() > 0)
				|| hasNewAppVer
				|| (newAlbumCommentCacheDat != null && newAlbumCommentCacheDat
						.size() > 0)
				|| (newTopicCommentCacheDat != null && newTopicCommentCacheDat
						.size() > 0)) {
			findViewById(R.id.imv_red_flag_mine).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.imv_red_flag_mine).setVisibility(View.GONE);
		}
	}

	private void clearTabSelection() {
		annoyButton.setSelected(false);
		recordButton.setSelected(false);
		mineButton.setSelected(false);
		groundButton.setSelected(false);
		friendsButton.setSelected(false);
	}

	/**
	 * Leaves exactly one tab in the selected state.
	 */
	private void selectTab(View view) {
		clearTabSelection();
		view.setSelected(true);
	}

	/**
	 * Replaces any earlier handler; only the latest one receives results.
	 */
	public void setResultHandler(Handler handler) {
		this.resultHandler = handler;
	}

	@Override
	public void onClick(View v) {
		// Tab taps always build a fresh fragment, but switchFragment ignores it when its page type
		// equals the current one, so tapping the active tab again changes nothing. The record
		// button opens or closes the entrance arc instead of switching pages.
		switch (v.getId()) {
		case R.id.model_ground:
			currentFragment = new GroundFragment();
			switchFragment(currentFragment, true);
			selectTab(groundButton);
			break;
		case R.id.model_record:
			toggleVideoEntrance();
			break;
		case R.id.model_mine:
			currentFragment = new MineFragment();
			switchFragment(currentFragment, true);
			selectTab(mineButton);
			break;
		case R.id.model_friends:
			currentFragment = new FriendsFragment(true);
			switchFragment(currentFragment, true);
			selectTab(friendsButton);
			break;
		case R.id.model_annoy:
			currentFragment = new AnnoyVideoPushFragment();
			switchFragment(currentFragment, true);
			selectTab(annoyButton);
			break;
		case R.id.btn_logout:
			UiUtils.showToast(this, "退出登录");
			break;
		default:
			break;
		}
	}

	

	/**
	 * 切换入口显示状态
	 */
	private void toggleVideoEntrance() {
		// Opening plays every child's three animators forward. The listener sits only on the last
		// animator of each set and is re-attached after removeAllListeners on each inner pass. Its
		// start makes the child visible and dims the area; its end reveals the dismiss button and
		// label. Closing reverses the same animators and hides everything when each last one ends.
		if(!videoEntranceOpen) {
			for (final Pair<View, ObjectAnimator[]> pair : animationSets) {
				ObjectAnimator[] animations = pair.second;
				int length = animations.length;
				for(int i = 0;i < length;i++) {
					animations[length - 1].removeAllListeners();
					animations[length - 1].addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							pair.first.setVisibility(View.VISIBLE);
							FrameLayout container = (FrameLayout) findViewById(R.id.video_entrance_area);
							container.setBackgroundColor(Color.parseColor("#90000000"));
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							videoEntranceDismiss.setVisibility(View.VISIBLE);
							findViewById(R.id.tv_video_entrance_dismiss_label).setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
					animations[i].start();
				}
			}
			// The flag flips as soon as the animators start, not when they finish.
			this.videoEntranceOpen = true;
		} else {
			for (final Pair<View, ObjectAnimator[]> pair : animationSets) {
				ObjectAnimator[] animations = pair.second;
				int length = animations.length;
				for(int i = 0;i < length;i++) {
					animations[length - 1].removeAllListeners();
					animations[length - 1].addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							// Hides only this pair's child; the shared dismiss views and
							// background are reset again by each set's end.
							pair.first.setVisibility(View.INVISIBLE);
							videoEntranceDismiss.setVisibility(View.INVISIBLE);
							findViewById(R.id.tv_video_entrance_dismiss_label).setVisibility(View.INVISIBLE);
							FrameLayout container = (FrameLayout) findViewById(R.id.video_entrance_area);
							container.setBackgroundColor(Color.TRANSPARENT);
						}
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
					animations[i].reverse();
				}
			}
			this.videoEntranceOpen = false;
		}
	}
	
	/**
	 * Builds one animator set per entrance child, placing the children on a half circle above the
	 * bar. It then wires the overlay, the dismiss button and the five entrance buttons, each of
	 * which starts its screen and closes the arc.
	 */
	private void initVideoEntranceAnimations() {
		int childCount = videoEntranceLayout.getChildCount();
		View[] childViews = new View[childCount];
		for(int i = 0;i < childCount;i++) {
			childViews[i] = videoEntranceLayout.getChildAt(i);
			childViews[i].setAlpha(0);
		}
		
		int initY = 0;
		// Arc radius is half the screen width minus 200 px; e.g. a 1080 px wide screen gives 340.
		int initX = DisplayUtils.getScreenSize(this).x / 2 - 200;
		// 入口按钮沿半圆弧展开
		for(int i = 0;i < childCount;i++) {
			View child = childViews[i];
			// Spreads the children evenly from 180° for the first to 0° for the last; with 5
			// children the angles are 180, 135, 90, 45 and 0. With radius 340 the 90° child ends
			// at x≈0, y=-340-100=-440, and the 180° child at x=-340, y≈-100, so the extra -100
			// lifts the whole arc.
			float degree = 180f / (childCount - 1) * (childCount - i - 1);
			float y = - (float)Math.sin(degree * Math.PI / 180) * initX + initY - 100;
			float x = (float)Math.cos(degree * Math.PI / 180) * initX + 0;
			OvershootInterpolator interpolator = new OvershootInterpolator();
			// Each animator holds only an end value, so its start is the view's current property
			// (no offset, alpha 0 set above), and reverse() returns the view there.
			ObjectAnimator firstAnim = ObjectAnimator.ofFloat(child, "translationY", y).setDuration(300);
			firstAnim.setInterpolator(interpolator);
			ObjectAnimator secondAnim = ObjectAnimator.ofFloat(child, "translationX", x).setDuration(300);
			secondAnim.setInterpolator(interpolator);
			ObjectAnimator thirdAnim = ObjectAnimator.ofFloat(child, "alpha", 1).setDuration(300);
			thirdAnim.setInterpolator(interpolator);
			ObjectAnimator[] animationSet = new ObjectAnimator[]{firstAnim,secondAnim,thirdAnim};
			animationSets.add(new Pair<View, ObjectAnimator[]>(child, animationSet));
		}

		// On finger-up the overlay closes an open arc and then performs its click. The return
		// value is read after the toggle, so while the arc is open the down and move events are
		// consumed and the up event returns false.
		findViewById(R.id.touchTo).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(videoEntranceOpen) {
						toggleVideoEntrance();
					}
					v.performClick();
					break;

				default:
					break;
				}
				return videoEntranceOpen;
			}
		});
		
		videoEntranceDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleVideoEntrance();
			}
		});
		
		// Each entrance button starts its activity with FLAG_ACTIVITY_NEW_TASK and then closes the
		// arc.
		videoEntranceLayout.findViewById(R.id.talkPicture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,PhotoWallActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				toggleVideoEntrance();
			}
		});
		
		videoEntranceLayout.findViewById(R.id.anchor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,ChooseAnchorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				toggleVideoEntrance();
			}
		});
		
		videoEntranceLayout.findViewById(R.id.musicPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,MusicPhotoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				toggleVideoEntrance();
			}
		});
		
		videoEntranceLayout.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,VideoRecorderActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				toggleVideoEntrance();
			}
		});
		
		videoEntranceLayout.findViewById(R.id.local_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this,VideoAlbumActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				toggleVideoEntrance();
			}
		});
	}

	/**
	 * Skips the transaction when the page type equals the current one. When animating, a higher
	 * page type enters from the left and a lower one from the right; e.g. going from page type 3
	 * to 1 uses enter_from_right/exit_to_left.
	 */
	private void switchFragment(BaseFragment fragment, boolean animate) {
		if (fragment.getPageType() != currentPageIndex) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (animate) {
				if (fragment.getPageType() > currentPageIndex) {
					transaction.setCustomAnimations(R.anim.enter_from_left,
							R.anim.exit_to_right);
				} else {
					transaction.setCustomAnimations(R.anim.enter_from_right,
							R.anim.exit_to_left);
				}
			}
			// replace removes the previous fragment, and nothing is added to the back stack, so
			// Back does not return to an earlier tab.
			transaction.replace(R.id.content_frame, fragment);
			transaction.commit();
			currentPageIndex = fragment.getPageType();
		}
	}

	/**
	 * Set by the first Back press on the last activity; a second press within 2 seconds exits.
	 */
	private boolean exitPending = false;
	Handler exitHandler = new Handler();
	Runnable resetExitTask = new Runnable() {
		@Override
		public void run() {
			exitPending = false;
			exitHandler.removeCallbacks(resetExitTask);
		}
	};

	@Override
	public void onBackPressed() {
		// An open entrance arc takes the Back press and is closed first.
		if(videoEntranceOpen) {
			toggleVideoEntrance();
			return;
		}
		// Only the last activity in ActivityStack asks for a second press; otherwise normal Back
		// handling applies.
		if (ActivityStack.size() == 1) {
			if (exitPending) {
				// Stops image loading before finishing every activity in the stack.
				ImageLoader.getInstance().stop();
				ActivityStack.finishAll();
			} else {
				exitPending = true;
				UiUtils.showToast(this, "再按一次退出程序");
				exitHandler.postDelayed(resetExitTask, 2000);
			}
		} else {
			super.onBackPressed();
		}
	}
}
