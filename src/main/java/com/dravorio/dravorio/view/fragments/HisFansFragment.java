/*
 * Shows the users who follow a given user as one list without paging, with pull-to-refresh. The
 * user comes from the "extra_userinfo" argument. The first load and each refresh both call getFans
 * with fansRequestCallback, which builds a new adapter from the whole reply every time. Tapping a
 * row opens that user's home page. The follow button on a row calls addFollow and, on success,
 * sends a broadcast carrying an "update_user_info" extra.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.FansAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.UserInfo;

import http.HttpCallback;

import exception.HttpException;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.HisHomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 他（她）的主页 - 粉丝 */
public class HisFansFragment extends Fragment{
	
	ListView listView;
	/**
	 * Kept when only the view is destroyed, so onCreateView shows it again instead of fetching.
	 */
	FansAdapter fansAdapter;
	SwipeRefreshLayout refreshLayout;
	
	/**
	 * Host saved in onAttach and used as the context for requests, toasts and Intents.
	 */
	Activity activity;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_his_fans, container, false);
        
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.srl_fresh_fans);
        listView = (ListView) contentView.findViewById(R.id.lv_fans_list);
        
        listView.setOnItemClickListener(itemClickListener);
        
        // Declared final so the refresh listener can capture it. Without a user, no refresh
        // listener is set and no request is sent, though row taps still work.
        final UserInfo userInfo = (UserInfo) getArguments().getSerializable("extra_userinfo");
        if(userInfo != null) {
        	refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        		
        		@Override
        		public void onRefresh() {
        			ServiceApi.getFans(activity, userInfo.getUserId(), fansRequestCallback);
        		}
        	});
        	
        	if(fansAdapter != null) {
        		listView.setAdapter(fansAdapter);
        	} else {
        		ServiceApi.getFans(activity, userInfo.getUserId(), fansRequestCallback);
        	}
        }
        
        return contentView;
    }
	
	/** 点击用户项，转向他人主页 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are UserInfo items. Only the id is passed on, as a String under
			// "extra_userinfo_id" inside the "user_bundle" Bundle.
			UserInfo user = (UserInfo) parent.getAdapter().getItem(position);
			if(user != null) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("extra_userinfo_id", String.valueOf(user.getUserId()));
				intent.putExtra("user_bundle", extras);
				intent.setClass(activity, HisHomeActivity.class);
				startActivity(intent);
			}
		}
	};
	
	/** 填充粉丝列表 */
	private HttpCallback fansRequestCallback = new HttpCallback() {
		
		@Override
		public void onFinish() {
			// Stops the pull-to-refresh spinner after any outcome; the check makes it harmless
			// after the first load.
			if(refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
		
		@Override
		public void onFailure(HttpException exception, int errorNo, Exception e) {
			UiUtils.showToast(activity, "获取粉丝异常！");
			if(errorNo == 401) {
    			AutoLogin.autoLogin(activity);
    		}
		}
		
		@Override
		public void onSuccess(String response) {
			try {
				// The reply is a bare JSON array of users. An entry that fails to parse is skipped
				// and the others are still shown; a reply that is not an array leaves the list as
				// it was.
				JSONArray jsonArray = new JSONArray(response);
				List<UserInfo> fansList = new ArrayList<UserInfo>();
				for(int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						UserInfo user = new UserInfo();
						user.fillFromJson(jsonObj);
						fansList.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Each success replaces the adapter, so a refresh shows the new list instead of
				// adding to the old one.
				fansAdapter = new FansAdapter(activity, fansList);
				fansAdapter.setOnFollowClickListener(followClickListener);
				listView.setAdapter(fansAdapter);
			} catch (Exception e) {
			}
		}
	};
	
	/** 关注用户，之后更新数据显示 */
	private FansAdapter.OnFollowClickListener followClickListener = new FansAdapter.OnFollowClickListener() {
		
		@Override
		public void onFollowClick(final int position, long userId, View view) {
			// Disabled at once, so a second tap cannot send another follow request while this one
			// is pending.
			view.setEnabled(false);
			
			ServiceApi.addFollow(activity, userId, new HttpCallback() {
				
				@Override
				public void onSuccess(String response) {
					// position is the row index taken when the button was clicked; markFollowed
					// updates that row in the adapter.
					fansAdapter.markFollowed(position);
					// When no host is attached, the broadcast is skipped.
					if(activity != null) {
						Intent intent = new Intent();
						intent.putExtra("update_user_info", "update_user_without_head");
						intent.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
						activity.sendBroadcast(intent);
					}
				}
				
				@Override
				public void onFailure(HttpException exception, int errorNo, Exception e) {
					UiUtils.showToast(activity, "关注失败！");
					if(errorNo == 401) {
		    			AutoLogin.autoLogin(activity);
		    		}
				}
			});
		}
	};
}
