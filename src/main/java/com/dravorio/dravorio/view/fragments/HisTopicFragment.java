/*
 * Shows another user's topics as a list that loads five per page, with pull-to-refresh and
 * load-more when scrolling stops at the bottom. onCreateView, the refresh listener and the scroll
 * listener all call getTopicList with the shared topicRequestCallback. That callback checks
 * pageNumber to replace the adapter on page 1 or to append on later pages. A topic can be opened
 * either by tapping its row or through the adapter's own click listener. Both store
 * clickedPosition, and onResume then fetches that topic's comment count again and writes it into
 * the row.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.TopicListAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.Topic;
import app.model2.UserInfo;

import http.HttpCallback;

import exception.HttpException;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.TopicCommentsActivity;

import java.util.List;

import org.json.JSONObject;

/** 他（她）的主页 - 说吧列表 */
public class HisTopicFragment extends Fragment implements View.OnClickListener{
	
	ListView listView;
	/**
	 * Kept when only the view is destroyed, so onCreateView reattaches it instead of sending a
	 * request.
	 */
	TopicListAdapter topicAdapter;
	/**
	 * Read from the arguments in onCreateView; both load-more and refresh check it before sending
	 * a request.
	 */
	UserInfo userInfo;
	SwipeRefreshLayout refreshLayout;
	
	/**
	 * Host saved in onAttach and used as the context for requests, toasts and Intents.
	 */
	Activity activity;
	
	/**
	 * Holds the page last requested; load-more increments it before sending its request.
	 */
	int pageNumber = 1; //分页
	int pageSize = 5;
	/**
	 * Inclusive index of the lowest visible row, written on every scroll event.
	 */
	int lastVisibleIndex = 0;
	/**
	 * Set from whether the last reply held a full page. It starts false, so load-more stays off
	 * until the first reply.
	 */
	boolean hasMore = false;
	
	/**
	 * Index of the topic whose comment screen was opened, or -1 when there is none.
	 */
	private int clickedPosition = -1;
	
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
        View contentView = inflater.inflate(R.layout.fragment_his_topic, container, false);
        
        listView = (ListView) contentView.findViewById(R.id.lv_topic_list);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.srl_fresh_topic);
        refreshLayout.setOnRefreshListener(refreshListener);
        
        userInfo = (UserInfo) getArguments().getSerializable("extra_userinfo");
        if(userInfo != null) {
        	// A view with no adapter starts again at page 1, and lastVisibleIndex is reset so a
        	// value from the old list cannot start a load-more.
        	if(topicAdapter == null) {
    			pageNumber = 1;
    			lastVisibleIndex = 0;
        		ServiceApi.getTopicList(activity, userInfo.getUserId(), pageNumber, pageSize, topicRequestCallback);
        	} else {
        		listView.setAdapter(topicAdapter);
        	}
        }
        
        return contentView;
    }
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override  
    public void onResume() {
    	super.onResume();
    	// Acts only after a topic was opened. The position is cleared on success, on a parse
    	// failure and on an HTTP failure, so the count is not fetched again on a later resume.
    	if(clickedPosition != -1 && topicAdapter != null) {
    		Topic topic = (Topic) topicAdapter.getItem(clickedPosition);
    		ServiceApi.getTopicCommentTimes(activity, topic.getId(), new HttpCallback() {
    			
    			@Override
    			public void onSuccess(String response) {
    				try {
    					// The body is taken as the bare count, e.g. "7". Any other body throws and
    					// leaves the row as it was.
    					int commentTimes = Integer.valueOf(response);
        				topicAdapter.updateCommentCount(clickedPosition, commentTimes);
        				clickedPosition = -1;
    				} catch (Exception e) {
    					clickedPosition = -1;
    				}
    			}
    			
    			@Override
    			public void onFailure(HttpException exception, int errorNo, Exception e) {
    				clickedPosition = -1;
    				if(errorNo == 401) {
    	    			AutoLogin.autoLogin(activity);
    	    		}
    			}
    		});
    	}
    }
    
    /** 点击说吧项，转至评论列表页 */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored so that onResume can refresh this row's comment count when the user comes
			// back.
			clickedPosition = position;
			
			Topic topic = (Topic) parent.getAdapter().getItem(position);
			
			Intent intent = new Intent();
			Bundle topicInfo = new Bundle();
			// The topic is passed as a Serializable inside a nested Bundle, so the receiver must
			// read both "topicinfo_bundle" and "extra_topicinfo".
			topicInfo.putSerializable("extra_topicinfo", topic);
			intent.putExtra("topicinfo_bundle", topicInfo);
			intent.setClass(activity, TopicCommentsActivity.class);
			startActivity(intent);
		}
	};
	
	/** 说吧列表分页监听 */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIdx = view.getAdapter().getCount()-1;
			// Runs only when scrolling stops with the last row showing. For example, 5 loaded
			// topics give itemsLastIdx 4; when lastVisibleIndex is 4 and hasMore is true, page 2
			// is requested.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == itemsLastIdx) {
				// A user is required as well, since the request needs its id.
				if(hasMore && userInfo != null) {
					Log.i("DravorioLog", "加载更多说吧");
					pageNumber++;
					ServiceApi.getTopicList(activity, userInfo.getUserId(), pageNumber, pageSize, topicRequestCallback);
				} else {
					hasMore = false;
					Log.i("DravorioLog", "没有更多说吧了");
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, a first visible row of 2 with 3 rows visible gives 4.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}
	};
    
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			if(userInfo != null) {
				// Starting again at page 1 makes the reply replace the adapter instead of
				// appending.
				pageNumber = 1;
				hasMore = true;
				ServiceApi.getTopicList(activity, userInfo.getUserId(), pageNumber, pageSize, topicRequestCallback);
			}
		}
	};
    
    /** 填充说吧列表 */
    HttpCallback topicRequestCallback = new HttpCallback() {
		
		@Override
		public void onFinish() {
			// Ends the refresh spinner after every outcome; the check makes it harmless after the
			// first load and after load-more.
			if(refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
		
		@Override
		public void onFailure(HttpException exception, int errorNo, Exception e) {
			UiUtils.showToast(activity, "说吧列表获取失败");
			if(errorNo == 401) {
    			AutoLogin.autoLogin(activity);
    		} else {
    			Log.e("DravorioLog", "说吧列表获取失败：" + e.getMessage());
    		}
		}
		
		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonObj = new JSONObject(response);
				// Topic.parseList reads the whole reply object. Any exception from it is caught,
				// and the list is left unchanged.
				List<Topic> topics = Topic.parseList(jsonObj);
				
				// With pageSize 5, a reply of 5 topics keeps load-more on, while a reply of 2
				// turns it off.
				if(topics.size() >= pageSize) {
					hasMore = true;
				} else {
					hasMore = false;
				}
				
				if(pageNumber == 1) { //初始化/刷新列表
					topicAdapter = new TopicListAdapter(activity, topics, false);
					topicAdapter.setTopicClickListener(topicAdapterClickListener);
					listView.setAdapter(topicAdapter);
				} else { //加载更多，追加列表数据
					topicAdapter.addTopics(topics);
				}
			} catch (Exception e) {
			}
		};
    };
    
    /**
     * Used by the adapter's own click targets. It does the same as a row tap and stores the index
     * for onResume.
     */
    TopicListAdapter.OnTopicClickListener topicAdapterClickListener = new TopicListAdapter.OnTopicClickListener() {
		
		@Override
		public void onTopicClick(View v, Topic topic, int index) {
			clickedPosition = index;
			
			Intent intent = new Intent();
			Bundle topicInfo = new Bundle();
			topicInfo.putSerializable("extra_topicinfo", topic);
			intent.putExtra("topicinfo_bundle", topicInfo);
			intent.setClass(activity, TopicCommentsActivity.class);
			startActivity(intent);
		}
	};
	
}
