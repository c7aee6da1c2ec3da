/*
 * Shows the users that a given user follows, as one list without paging, with pull-to-refresh. It
 * reads the user from the "extra_userinfo" argument and loads the list through getFollows and
 * followsRequestCallback, both at first and on each refresh. The rows use the same adapter type as
 * the fans list. A row tap opens that user's home page, and the follow button calls addFollow. A
 * failed follow enables the button again, so the user can retry.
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

/** 他（她）的主页 - 关注 */
public class HisFollowsFragment extends Fragment {
	
	ListView listView;
	/**
	 * Kept when only the view is destroyed, so onCreateView reattaches it instead of fetching
	 * again.
	 */
	FansAdapter followsAdapter;
	SwipeRefreshLayout refreshLayout;
	
	/**
	 * Host saved in onAttach and used as the context for requests, toasts and Intents.
	 */
	Activity activity;
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	    
	@Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	    
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_his_follows, container, false);
        
        listView = (ListView) contentView.findViewById(R.id.lv_follows_list);
        listView.setOnItemClickListener(itemClickListener);
        
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.srl_fresh_follows);
        
        // Declared final so the refresh listener can capture it. Without a user, no request is
        // sent and pull-to-refresh has no listener.
        final UserInfo userInfo = (UserInfo) getArguments().getSerializable("extra_userinfo");
        if(userInfo != null) {
        	if(followsAdapter == null) {
        		ServiceApi.getFollows(activity, userInfo.getUserId(), followsRequestCallback);
        	} else {
        		listView.setAdapter(followsAdapter);
        	}
        	
        	refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        		
        		@Override
        		public void onRefresh() {
        			ServiceApi.getFollows(activity, userInfo.getUserId(), followsRequestCallback);
        		}
        	});
        }
        
        return contentView;
    }
	
	/** 点击用户项，转向他人主页 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the user id is passed on, as a String under "extra_userinfo_id" inside the
			// "user_bundle" Bundle.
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
	
	/** 填充关注列表 */
	private HttpCallback followsRequestCallback = new HttpCallback() {
		
		@Override
		public void onFinish() {
			// Ends the refresh spinner after any outcome; it does nothing when the first load
			// finishes.
			if(refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
		
		@Override
		public void onFailure(HttpException exception, int errorNo, Exception e) {
			UiUtils.showToast(activity, "关注列表获取失败");
			if(errorNo == 401) {
    			AutoLogin.autoLogin(activity);
    		}
		}
		
		@Override
		public void onSuccess(String response) {
			try {
				// The reply is a bare JSON array. An entry that fails to parse is left out while
				// the rest are shown, and a reply that is not an array leaves the list unchanged.
				JSONArray jsonArray = new JSONArray(response);
				List<UserInfo> followsList = new ArrayList<UserInfo>();
				for(int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						UserInfo user = new UserInfo();
						user.fillFromJson(jsonObj);
						followsList.add(user);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Each success replaces the adapter, so a refresh shows the complete new list.
				followsAdapter = new FansAdapter(activity, followsList);
				followsAdapter.setOnFollowClickListener(followClickListener);
				listView.setAdapter(followsAdapter);
			} catch (Exception e) {
			}
		}
	};
	
	/** 关注用户，之后更新数据显示 */
	private FansAdapter.OnFollowClickListener followClickListener = new FansAdapter.OnFollowClickListener() {
		
		@Override
		public void onFollowClick(final int position, long userId, final View view) {
			// Disabled until the request ends, so repeated taps cannot send duplicate follow
			// requests.
			view.setEnabled(false);
			
			ServiceApi.addFollow(activity, userId, new HttpCallback() {
				
				@Override
				public void onSuccess(String response) {
					// Marks the row at the index taken when the button was clicked.
					followsAdapter.markFollowed(position);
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
					// Enabled again so the user can retry after a failed request; after a success
					// it stays disabled.
					view.setEnabled(true);
					UiUtils.showToast(activity, "关注失败！");
					if(errorNo == 401) {
		    			AutoLogin.autoLogin(activity);
		    		}
				}
			});
		}
	};
}
