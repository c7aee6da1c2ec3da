/*
 * Shows another user's albums as a list that loads five per page, with pull-to-refresh and
 * load-more at the bottom of the list. onCreateView reads the user from the "extra_userinfo"
 * argument, then either shows the adapter it already has or asks for page 1. Refresh and the
 * scroll listener send their requests the same way, through getUserVideoList and the shared
 * albumRequestCallback. That callback checks pageNumber to decide whether to build a new adapter
 * or to append, so pageNumber must be set before each request goes out. A tap on a comment button
 * stores the row in clickedPosition, and onResume then fetches that row's comment count again.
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
import android.widget.ListView;

import app.adapter.AlbumAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.AlbumVideo;
import app.model2.UserInfo;
import app.model2.Video;

import http.HttpCallback;

import exception.HttpException;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.AlbumCommentActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;
import com.dravorio.dravorio.widget.ConfirmDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 他（她）的主页 - 影集 */
public class HisAlbumFragment extends Fragment implements View.OnClickListener{
	
	ListView listView;
	/**
	 * Kept when only the view is destroyed, so onCreateView can show it again without a request.
	 */
	AlbumAdapter albumAdapter;
	/**
	 * Set in onCreateView from the arguments; when it is null, no album request is ever sent.
	 */
	UserInfo userInfo;
	SwipeRefreshLayout refreshLayout;
	
	/**
	 * Host saved in onAttach and used as the context for every request, dialog and Intent.
	 */
	Activity activity;
	
	/**
	 * Holds the page last requested, not the last page received.
	 */
	int pageNumber = 1; //分页页码
	int pageSize = 5;   //影集分页大小
	/**
	 * Inclusive index of the lowest visible row, written on every scroll event.
	 */
	int lastVisibleIndex = 0;
	/**
	 * True when the last reply held a full page, so another page may exist. It starts false, so no
	 * load-more can run before the first reply.
	 */
	boolean hasMore = false;
	
	/**
	 * Row whose comment screen was opened, or -1 when there is none. Each outcome of the count
	 * request in onResume sets it back to -1.
	 */
	private int clickedPosition = -1;
	
	/**
	 * Pull-to-refresh starts again at page 1, so the reply replaces the whole adapter instead of
	 * appending to it.
	 */
	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			if(userInfo == null) {
				return;
			}
			pageNumber = 1;
			hasMore = true;
			ServiceApi.getUserVideoList(activity, userInfo.getUserId(), pageNumber, pageSize, albumRequestCallback);
		}
	};
	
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
        View contentView = inflater.inflate(R.layout.fragment_his_album, container, false);
        
        listView = (ListView) contentView.findViewById(R.id.lv_album_list);
        listView.setOnScrollListener(scrollListener);
        
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.srl_fresh_album);
        refreshLayout.setOnRefreshListener(refreshListener);
        
        // getArguments() must have been set by whoever created this fragment; if the Bundle is
        // missing, this line throws.
        userInfo = (UserInfo) getArguments().getSerializable("extra_userinfo");
        if(userInfo != null) {
        	if(albumAdapter != null) {
        		listView.setAdapter(albumAdapter);
        	} else {
        		pageNumber = 1; //显示新页面，重置页码
    			// Resetting this means a value left from an earlier list cannot match the last
    			// index of the new list and start a load-more too early.
    			lastVisibleIndex = 0;
        		ServiceApi.getUserVideoList(activity, userInfo.getUserId(), pageNumber, pageSize, albumRequestCallback);
        	}
        }
        
        return contentView;
    }
	
	@Override
	public void onClick(final View v) {
		
	}
	
	@Override  
    public void onResume() {
    	super.onResume();
    	// Acts only after a comment button has set clickedPosition. The new count is written into
    	// that row.
    	if(clickedPosition != -1 && albumAdapter != null) {
    		AlbumVideo video = (AlbumVideo) albumAdapter.getItem(clickedPosition);
    		ServiceApi.getVideoCommentTimes(activity, video.getId(), new HttpCallback() {
    			
    			@Override
    			public void onSuccess(String response) {
    				try {
    					// The response body is taken as the bare count, e.g. "12". Any other body
    					// throws, and the position is cleared without an update.
    					int commentTimes = Integer.valueOf(response);
        				albumAdapter.updateItem(clickedPosition, commentTimes);
        				clickedPosition = -1;
    				} catch (Exception e) {
    					clickedPosition = -1;
    					return;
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
    
    /** 填充影集列表 */
    private HttpCallback albumRequestCallback = new HttpCallback() {
    	
    	@Override
    	public void onFinish() {
    		// Runs after every request, whatever its outcome. The isRefreshing check makes it
    		// harmless after a first load or a load-more.
    		if(refreshLayout.isRefreshing()) {
    			refreshLayout.setRefreshing(false);
    		}
    	}
    	
    	@Override
    	public void onFailure(HttpException exception, int errorNo, Exception e) {
    		if(pageNumber > 1) {
    			// A failed load-more is asked for again at the next stop at the bottom.
    			pageNumber--;
    			hasMore = true;
    		}
    		if(errorNo == 401) {
    			AutoLogin.autoLogin(activity);
    		} else {
        		// A 401 starts automatic login instead of this dialog. The message falls back to
        		// an empty string when the exception has none.
        		UiUtils.showAlertDialog(activity, e.getMessage() == null ? "" : e.getMessage(), "错误");
    		}
    	}
    	
    	@Override
    	public void onSuccess(String response) {
    		try {
    			JSONObject jsonObj = new JSONObject(response);
    			// Expects an object whose "data" field holds the album array; if the field is
    			// missing, the JSONException branch below runs.
    			JSONArray jsonArray = jsonObj.getJSONArray("data");
    			List<AlbumVideo> albumList = AlbumVideo.listFromJson(jsonArray);
    			
    			// A full page means more may follow. With pageSize 5, a reply of 5 items keeps
    			// hasMore true, while a reply of 3 sets it false. A last page of exactly 5 costs
    			// one more request, which then comes back short.
    			if(albumList.size() >= pageSize) {
        			hasMore = true;
        		} else {
        			hasMore = false;
        		}
    			
    			// Page 1 covers both the first load and a refresh: it builds a new adapter with
    			// its three listeners and drops any earlier pages. Later pages are appended.
    			if(pageNumber == 1) {
    				albumAdapter = new AlbumAdapter(activity, albumList);
    	    		albumAdapter.setCommentListener(commentClickListener);
    	    		albumAdapter.setShareListener(albumTransferListener);
    	    		albumAdapter.setAlbumClickListener(videoClickListener);
    	    		listView.setAdapter(albumAdapter);
    			} else {
    				albumAdapter.appendItems(albumList);
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    			Log.e("DravorioLog", "影集数据解析失败");
    			// A page that cannot be parsed is rolled back like a failed request, so the next
    			// stop at the bottom asks for it again.
    			if(pageNumber > 1) {
    				pageNumber--;
    				hasMore = true;
    			}
    		}
    	}
    };
    
    /** 点击影集的评论按钮 点击事件 */
    AlbumAdapter.OnCommentClickListener commentClickListener = new AlbumAdapter.OnCommentClickListener() {
		
		@Override
		public void onCommentClick(AlbumVideo album, int index) {
			// Stored so that onResume can refresh this row's comment count after the comment
			// screen closes.
			clickedPosition = index;
			
			Intent intent = new Intent();
			// The album is passed as a Serializable inside a nested Bundle, so the receiver must
			// read both "bundle_album" and "extra_album".
			Bundle albumInfo = new Bundle();
			albumInfo.putSerializable("extra_album", album);
			intent.putExtra("bundle_album", albumInfo);
			intent.setClass(activity, AlbumCommentActivity.class);
			startActivity(intent);
		}
	};
	
	/** 点击影集的转采按钮 点击事件 */
	AlbumAdapter.OnShareClickListener albumTransferListener = new AlbumAdapter.OnShareClickListener() {

		@Override
		public void onShareClick(final int index, final AlbumVideo album) {
			// The forward request is sent only after the user confirms. A progress dialog covers
			// the request and is dismissed in both onFinish and onSuccess.
			UiUtils.showConfirmDialog(activity, "确认要转采该视频吗？", new ConfirmDialog.OnConfirmListener() {
				
				@Override
				public void onConfirm() {
					UiUtils.showProgressDialog(activity, "正在处理，请稍后...");
					
					long videoId = album.getId();
					String feedContent = album.getForwardTitle();
					ServiceApi.forwardUserVideo(activity, videoId, feedContent, new HttpCallback() {
						
						@Override
						public void onFinish() {
							UiUtils.dismissProgressDialog();
						}
						
						@Override
						public void onSuccess(String response) {
							UiUtils.dismissProgressDialog();
							UiUtils.showToast(activity, "转采成功~");
						}
						
						@Override
						public void onFailure(HttpException exception, int errorNo, Exception e) {
							if(errorNo == 401) {
				    			AutoLogin.autoLogin(activity);
				    		}
						}
					});
				}
			});
		}
	};
    
    /** 点击影集缩略图，跳至视频播放 */
    AlbumAdapter.OnAlbumClickListener videoClickListener = new AlbumAdapter.OnAlbumClickListener() {
		
		@Override
		public void onAlbumClick(AlbumVideo album) {
			Intent intent = new Intent();
			Video video = album.getVideo();
			// Without a Video there is nothing to play, so a toast is shown and no screen opens.
			if(video != null) {
				intent.putExtra("video_path", video.getVideoUrl());
				intent.putExtra("first_frame_image_path", video.getImageUrl());
				intent.putExtra("auto_play", true);
				intent.putExtra("auto_finish", true);
				// The id is sent as a String, so the receiver must read "video_id" as a string
				// extra.
				intent.putExtra("video_id", String.valueOf(album.getId()));
				
				intent.putExtra("subtitle", video.getVideoSubtitles());
			} else {
				UiUtils.showToast(activity, "视频信息获取失败");
				return;
			}
			intent.setClass(activity, VideoPlayActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Load-more runs only when scrolling stops with the last row visible. For example, with 10
	 * rows loaded, itemsLastIndex is 9; when onScroll has set lastVisibleIndex to 9, page 3 is
	 * requested.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = view.getAdapter().getCount() - 1;
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == itemsLastIndex) {
				if(hasMore) {
					Log.i("DravorioLog", "加载更多");
					// Incremented before the request so the reply is treated as an append; hasMore
					// is cleared until the reply comes, so a second stop at the bottom asks for no
					// page twice.
					hasMore = false;
					pageNumber++;
					ServiceApi.getUserVideoList(activity, userInfo.getUserId(), pageNumber, pageSize, albumRequestCallback);
				} else {
					hasMore = false;
					Log.i("DravorioLog", "没有更多了");
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, a first visible row of 3 with 4 rows visible gives 6.
			lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
		}
	};
    
}
