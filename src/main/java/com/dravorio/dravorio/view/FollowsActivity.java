/*
 * Lists the users the current user follows, loaded with ServiceApi.getFollows and shown through
 * FriendListAdapter. Each follow can be cancelled after a confirm dialog. A successful unfollow
 * removes the row and sets changed, which onBackPressed turns into result 1003 plus a broadcast to
 * the mine fragment; otherwise the result is 1004. Tapping a row opens HisHomeActivity with plain
 * startActivity, so nothing that screen does changes this list.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.FriendListAdapter;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;

import exception.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowsActivity extends DravorioBaseActivity implements View.OnClickListener {

	ListView listView;
	TextView backView;
	/**
	 * Becomes true only after a successful unfollow; read by onBackPressed.
	 */
	boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follows);
		setSystemUiVisibility(findViewById(R.id.root_view));
		listView = (ListView) findViewById(R.id.lv_follows_list);
		listView.setOnItemClickListener(itemClickListener);
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(this);
		UiUtils.showProgressDialog(this, "请稍后~");
		// The adapter, and with it the unfollow listener, is attached only when this request
		// succeeds.
		ServiceApi.getFollows(this, null, loadCallback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			this.onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same result codes and broadcast as the fans screen, so the caller can handle both lists
		// alike.
		if (changed) {
			setResult(1003);
			Intent intent = new Intent();
			intent.putExtra("update_user_info", "update_user_without_head");
			intent.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
			sendBroadcast(intent);
		} else {
			setResult(1004);
		}
		finish();
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			UserInfo info = (UserInfo) adapter.getItem(position);
			// Rows whose item is null open nothing.
			if (info != null) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("extra_userinfo_id", String.valueOf(info.getUserId()));
				intent.putExtra("user_bundle", bundle);
				intent.setClass(FollowsActivity.this, HisHomeActivity.class);
				// No request code, so this screen never receives a result from the profile.
				startActivity(intent);
			}
		}
		
	};
	
	private HttpCallback loadCallback = new HttpCallback() {

		@Override
		public void onSuccess(String result) {
			// Builds the list from a JSON array of users. A parse error partway keeps the users
			// already read, and an adapter is still set, possibly with an empty list.
			List<UserInfo> follows = new ArrayList<UserInfo>();
			try {
				JSONArray usersJson = new JSONArray(result);
				for (int i = 0; i < usersJson.length(); i++) {
					JSONObject userJson = usersJson.getJSONObject(i);
					UserInfo userInfo = new UserInfo();
					userInfo.fillFromJson(userJson);
					follows.add(userInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			FriendListAdapter adapter = new FriendListAdapter(FollowsActivity.this, follows);
			adapter.setOnCancelListener(unfollowListener);
			listView.setAdapter(adapter);
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			// The toast shows even for 401, and a null message becomes an empty string; AutoLogin
			// follows on 401.
			UiUtils.showToast(FollowsActivity.this, exception.getMessage() == null ? "" : exception.getMessage());
			if(errorNo == 401) {
				AutoLogin.autoLogin(FollowsActivity.this);
			}
		}
		
		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
		}
	};
	
	FriendListAdapter.CancelClickListener unfollowListener = new FriendListAdapter.CancelClickListener() {
		
		@Override
		public void onCancel(View source, final long userId, final int position) {
			// Nothing is sent unless the user confirms the dialog.
			UiUtils.showConfirmDialog(FollowsActivity.this, "确定取消关注吗", new ConfirmDialog.OnConfirmListener() {
				
				@Override
				public void onConfirm() {
					UiUtils.showProgressDialog(FollowsActivity.this, "正在处理~");
					ServiceApi.cancelFollow(FollowsActivity.this, userId, new HttpCallback() {

						@Override
						public void onSuccess(String result) {
							UiUtils.showToast(FollowsActivity.this, "已取消关注");
							FriendListAdapter adapter = (FriendListAdapter) listView.getAdapter();
							// Removes the row at the position captured when the cancel button was
							// tapped.
							adapter.removeItem(position);
							changed = true;
						}

						@Override
						public void onFailure(HttpException error, int errorNo, Exception exception) {
							UiUtils.showToast(FollowsActivity.this, exception.getMessage() == null ? "" : exception.getMessage());
							if (errorNo == 401) {
								AutoLogin.autoLogin(FollowsActivity.this);
							}
						}
						
						@Override
						public void onFinish() {
							// Closes the dialog from onConfirm whether the request succeeded or
							// failed.
							UiUtils.dismissProgressDialog();
						}
					});
				}
			});
		}
	};
}
