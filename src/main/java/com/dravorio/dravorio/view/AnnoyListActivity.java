/*
 * Shows the signed-in user's paged list of clock entries with pull-to-refresh, load-on-scroll,
 * deletion, and taps that open a user's home, a video player or an audio player, plus a
 * do-not-disturb switch kept in preferences. onCreate uses the UserInfo cached in
 * login_userInfo.dat, or first fetches it through userInfoCallback, which stores it and then asks
 * for page 1. Every page request goes through ServiceApi.getMyClock into listCallback, which
 * builds a new adapter for page 1 and appends rows for later pages. pageIndex, pageSize and
 * hasMore are shared by the refresh, scroll, delete and failure paths.
 */
package com.dravorio.dravorio.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AnnoyListAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.AlbumVideo;
import app.model2.AnnoyAudio;
import app.model2.AnnoyItem;
import app.model2.UserInfo;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.dravorio.dravorio.BootActivity;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;

import exception.HttpException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnoyListActivity extends DravorioBaseActivity implements View.OnClickListener {

	TextView backView;
	SwipeRefreshLayout refreshLayout;
	
	ListView listView;
	AnnoyListAdapter adapter;
	ImageView disturbSwitch;
	
	SharedPreferences preferences;
	
	UserInfo userInfo;
	
	/**
	 * 1-based number of the last page requested; set to 1 by refresh and after some deletions,
	 * raised by one per scroll load, and lowered again when a later page fails.
	 */
	private int pageIndex = 1;
	/**
	 * Page length sent to the server; a page holding at least this many items sets hasMore, e.g. 5
	 * items gives true and 3 gives false.
	 */
	private int pageSize = 5;
	
	/**
	 * Position of the last row on screen, kept up to date by onScroll and compared with the
	 * adapter's last index when scrolling stops.
	 */
	int lastVisibleItem = 0;
	
	/**
	 * Whether another page may exist, set by each successful page response; it is false until the
	 * first page arrives.
	 */
	boolean hasMore = false;
	
	/**
	 * Used only when no cached UserInfo exists; the list request is made from its success path, so
	 * the adapter built for page 1 receives the user.
	 */
	HttpCallback userInfoCallback = new HttpCallback() {

		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			// Asks whether to log in again: confirming opens BootActivity and closes this screen,
			// while the other choice finishes all tracked activities and ends the process.
			UiUtils.showConfirmDialog(AnnoyListActivity.this, "用户信息异常，是否重新登录", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(AnnoyListActivity.this, BootActivity.class));
					finish();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityStack.finishAll();
					ImageLoader.getInstance().getDiskCache();
					System.exit(0);
				}
			});
		}

		@Override
		public void onSuccess(String result) {
			UserInfo info = new UserInfo();
			try {
				
				// If the JSON cannot be parsed, no user is stored and no list request is made.
				info.fillFromJson(new JSONObject(result));
				userInfo = info;
				// With the user cached, later openings of this screen skip the user request and go
				// straight to the list.
				ObjectFileStore.writeObjectToFile(AnnoyListActivity.this, "login_userInfo.dat", userInfo);
				
				ServiceApi.getMyClock(AnnoyListActivity.this, pageIndex, pageSize, listCallback);
			} catch (JSONException e) {
			}
		}
	};
	
	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			// Going back to page 1 makes listCallback build a fresh adapter, so the rows are
			// replaced instead of appended.
			pageIndex = 1;
			ServiceApi.getMyClock(AnnoyListActivity.this, pageIndex, pageSize, listCallback);
		}
	};
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The load fires only when scrolling comes to rest with the last row visible, e.g. 12
			// rows gives lastIndex 11, matched when lastVisibleItem is 11.
			int lastIndex = view.getAdapter().getCount() - 1;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem ==  lastIndex) {
				if (hasMore) {
					Log.i("DravorioLog", "加载更多闹你列表");
					pageIndex++;
					ServiceApi.getMyClock(AnnoyListActivity.this, pageIndex, pageSize, listCallback);
				} else {
					hasMore = false;
					Log.i("DravorioLog", "没有更多闹你列表了");
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: first visible row 3 with 4 rows on screen gives 6.
			lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		}
	};
	private HttpCallback listCallback = new HttpCallback() {
		
		@Override
		public void onFinish() {
			// Runs after success and failure alike, so both the progress dialog and the
			// pull-to-refresh spinner are cleared either way.
			UiUtils.dismissProgressDialog();
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			// The failed page is asked for again on the next scroll to the bottom.
			if (pageIndex > 1) {
				pageIndex--;
			}
			// A 401 starts AutoLogin; other failures only roll back the page number.
			if (errorNo == 401) {//鉴权失败
				AutoLogin.autoLogin(AnnoyListActivity.this);
			}
		}

		@Override
		public void onSuccess(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// A count of zero or less leaves the current adapter and rows as they are and only
				// stops further loading.
				int count = json.getInt("count");
				if (count > 0) {
					List<AnnoyItem> items = AnnoyItem.listFromJson(json.getJSONArray("data"));
					if (items.size() >= pageSize) {
						hasMore = true;
					} else {
						hasMore = false;
					}
					// Page 1 replaces the whole adapter and wires its four listeners; later pages
					// append to the adapter that page 1 created.
					if (pageIndex == 1) {
						adapter = new AnnoyListAdapter(AnnoyListActivity.this, items, userInfo);
						adapter.setItemClickListener(deleteListener);
						adapter.setUserClickListener(userClickListener);
						adapter.setVideoClickListener(videoClickListener);
						adapter.setAudioClickListener(audioClickListener);
						listView.setAdapter(adapter);
					} else {
						adapter.addItems(items);
					}
				} else {
					hasMore = false;
				}
			} catch (JSONException e) {
				Log.e("DravorioLog", e.getMessage());
			}
		}
	};
	
	AnnoyListAdapter.ItemClickListener deleteListener = new AnnoyListAdapter.ItemClickListener() {
		
		@Override
		public void onItemClick(final long annoyId, final int position) {
			UiUtils.showConfirmDialog(AnnoyListActivity.this, "请确认您的操作", new ConfirmDialog.OnConfirmListener() {

				@Override
				public void onConfirm() {
					UiUtils.showProgressDialog(AnnoyListActivity.this, "正在删除");
					ServiceApi.cancelClock(AnnoyListActivity.this, annoyId, new HttpCallback() {

						@Override
						public void onSuccess(String result) {
							UiUtils.dismissProgressDialog();
							UiUtils.showToast(AnnoyListActivity.this, "已删除");
							
							adapter.removeItem(position);
							// When more rows exist on the server but fewer than a full page are
							// shown, the list is reloaded from page 1, e.g. 5 loaded, one deleted
							// leaves 4.
							if (hasMore && adapter.getCount() < pageSize) {
								pageIndex = 1;
								ServiceApi.getMyClock(AnnoyListActivity.this, pageIndex, pageSize, listCallback);
							}
						}

						@Override
						public void onFailure(HttpException error,
								int errorNo, Exception exception) {
							UiUtils.dismissProgressDialog();
							UiUtils.showToast(AnnoyListActivity.this, "删除失败");
							
							if (errorNo == 401) {//鉴权失败
								AutoLogin.autoLogin(AnnoyListActivity.this);
							}
						}
					});
				}
			});
		}
	};
	
	AnnoyListAdapter.UserClickListener userClickListener = new AnnoyListAdapter.UserClickListener() {
		
		@Override
		public void onUserClick(UserInfo user, int position) {
			if (user != null) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The user id is passed as a string inside a bundle stored under user_bundle.
				bundle.putString("extra_userinfo_id", String.valueOf(user.getUserId()));
				intent.putExtra("user_bundle", bundle);
				intent.setClass(AnnoyListActivity.this, HisHomeActivity.class);
				startActivity(intent);
			}
		}
	};
	
	AnnoyListAdapter.VideoClickListener videoClickListener = new AnnoyListAdapter.VideoClickListener() {
		
		@Override
		public void onVideoClick(AlbumVideo video) {
			Intent intent = new Intent(AnnoyListActivity.this, VideoPlayActivity.class);
			// The video URL, first-frame image, id as a string and subtitles all come from the
			// tapped AlbumVideo's nested video.
			intent.putExtra("auto_play", true);
			intent.putExtra("video_path", video.getVideo().getVideoUrl());
			intent.putExtra("first_frame_image_path", video.getVideo().getImageUrl());
			intent.putExtra("video_id", String.valueOf(video.getId()));
			intent.putExtra("subtitle", video.getVideo().getVideoSubtitles());
			startActivity(intent);
		}
	};
	
	AnnoyListAdapter.AudioClickListener audioClickListener = new AnnoyListAdapter.AudioClickListener() {
		
		@Override
		public void onAudioClick(AnnoyAudio annoyAudio) {
			Intent intent = new Intent();
			intent.setClass(AnnoyListActivity.this, AudioPlayActivity.class);
			// No isAnnoy extra is sent, so AudioPlayActivity keeps its confirm button hidden.
			intent.putExtra("audio_path", annoyAudio.getVoiceUrl());
			intent.putExtra("image_path", annoyAudio.getImageUrl());
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_annoy_list);
		
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(this);
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresh_annoy);
		refreshLayout.setOnRefreshListener(refreshListener);
		
		listView = (ListView) findViewById(R.id.lv_annoy_list_content);
		listView.setOnScrollListener(scrollListener);
		
		disturbSwitch = (ImageView) findViewById(R.id.imv_disturb_switch);
		disturbSwitch.setOnClickListener(this);
		
		// The do-not-disturb flag is read from app_config here and written back in onClick; the
		// switch's selected state mirrors it.
		preferences = getSharedPreferences("app_config", MODE_PRIVATE);
		if (preferences.getBoolean("undisturb_open", false)) {
			disturbSwitch.setSelected(true);
		} else {
			disturbSwitch.setSelected(false);
		}
		
		userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(this, "login_userInfo.dat");
		// Both branches show the same progress dialog; the onFinish of whichever callback runs
		// dismisses it.
		if (userInfo == null) {
			UiUtils.showProgressDialog(this, "正在获取数据~");
			ServiceApi.getUserInfo(this, userInfoCallback);
		} else {
			UiUtils.showProgressDialog(this, "正在获取数据~");
			ServiceApi.getMyClock(this, pageIndex, pageSize, listCallback);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.imv_disturb_switch:
			// Flips the switch and saves the new state with commit, which writes before returning.
			disturbSwitch.setSelected(!disturbSwitch.isSelected());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("undisturb_open", disturbSwitch.isSelected());
			editor.commit();
			break;
		default:
			break;
		}
	}
}
