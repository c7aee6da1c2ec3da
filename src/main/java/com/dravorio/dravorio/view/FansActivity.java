/*
 * Lists the users following the current user, loaded with ServiceApi.getFans and shown through
 * FansListAdapter. Tapping a fan opens HisHomeActivity for a result. If that screen returns 1003,
 * or a follow from this list succeeds, the row is marked followed and changed is set. On leaving,
 * changed picks the result code and decides whether a refresh broadcast is sent. Each request's
 * onFinish closes the progress dialog opened before it.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.FansListAdapter;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;

import exception.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansActivity extends  DravorioBaseActivity implements View.OnClickListener{

	ListView listView;
	TextView backView;
	/**
	 * Set once a follow happens here or in a profile opened from here; read only by onBackPressed.
	 */
	boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans);
		setSystemUiVisibility(findViewById(R.id.root_view));
		listView = (ListView) findViewById(R.id.lv_fans_list);
		listView.setOnItemClickListener(itemClickListener);
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(this);
		UiUtils.showProgressDialog(this, "请稍后~");
		// The list has no adapter until this request succeeds, because loadCallback creates it.
		ServiceApi.getFans(this, null, loadCallback);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1005 is the request code used when opening a profile below, and 1003 is the result code
		// this screen treats as a follow; anything else is ignored.
		if (requestCode == 1005 && resultCode == 1003) {
			// item_index is the position sent with the request; -1 means the returned Intent does
			// not carry it.
			int position = data.getIntExtra("item_index", -1);
			if (position != -1 && listView != null) {
				// Relies on the adapter set by loadCallback, which exists only after the fan list
				// has loaded.
				FansListAdapter adapter = (FansListAdapter)listView.getAdapter();
				adapter.markFollowed(position);
				changed = true;
			}
		}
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
		// Result 1003 when something changed, 1004 otherwise; the broadcast uses the mine
		// fragment's action and carries the update_user_without_head value.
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
				// item_index lets onActivityResult find this row again when the profile returns.
				intent.putExtra("item_index", position);
				intent.setClass(FansActivity.this, HisHomeActivity.class);
				startActivityForResult(intent, 1005);
				FansListAdapter fansListAdapter = (FansListAdapter) parent.getAdapter();
				// The new-fan mark is removed by user id, given as a string.
				fansListAdapter.removeNewFan(String.valueOf(info.getUserId()));
			}
		}
	};
	
	private HttpCallback loadCallback = new HttpCallback() {

		@Override
		public void onSuccess(String result) {
			// Reads the response as a JSON array of user objects. A parse error partway through
			// keeps the users read so far, and the adapter is still set. For example, a failure on
			// the third entry leaves two rows, and an unparseable response leaves an empty list.
			List<UserInfo> fans = new ArrayList<UserInfo>();
			try {
				JSONArray usersJson = new JSONArray(result);
				for (int i = 0; i < usersJson.length(); i++) {
					JSONObject userJson = usersJson.getJSONObject(i);
					UserInfo userInfo = new UserInfo();
					userInfo.fillFromJson(userJson);
					fans.add(userInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			FansListAdapter adapter = new FansListAdapter(FansActivity.this, fans);
			adapter.setOnFollowListener(followListener);
			listView.setAdapter(adapter);
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			UiUtils.showToast(FansActivity.this, "获取粉丝异常！");
			// On 401 the toast is shown first and then AutoLogin runs.
			if(errorNo == 401){
				AutoLogin.autoLogin(FansActivity.this);
			}
		}
		
		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
		}
	};
	
	FansListAdapter.FollowClickListener followListener = new FansListAdapter.FollowClickListener() {
		
		@Override
		public void onFollow(final int position, long userId) {
			UiUtils.showProgressDialog(FansActivity.this, "请稍后~");
			ServiceApi.addFollow(FansActivity.this, userId, new HttpCallback() {

				@Override
				public void onSuccess(String result) {
					UiUtils.showToast(FansActivity.this, "关注成功！");
					changed = true;
					FansListAdapter adapter = (FansListAdapter) listView.getAdapter();
					adapter.markFollowed(position);
				}

				@Override
				public void onFailure(HttpException error, int errorNo, Exception exception) {
					if (errorNo == 401) {
						AutoLogin.autoLogin(FansActivity.this);
					} else {
						// A null exception message shows an empty toast instead of failing.
						UiUtils.showToast(FansActivity.this, exception.getMessage() == null ? "" : exception.getMessage());
					}
				}
				
				@Override
				public void onFinish() {
					UiUtils.dismissProgressDialog();
				}
			});
		}
		
	};
}
