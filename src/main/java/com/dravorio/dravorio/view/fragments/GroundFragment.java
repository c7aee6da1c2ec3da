/*
 * Shows two swipe-refreshable video feeds in one screen, a square feed in a RecyclerView and a
 * circle feed in a ListView, and switches between them with two tab buttons that only toggle
 * visibility. Each feed has its own page number and hasMore flag. A scroll listener asks for the
 * next page when scrolling stops on the last item, and a refresh listener resets to page 1. An
 * HttpCallback parses the reply: it replaces the items for page 1, appends them for later pages,
 * and rolls the page back when a load fails. The square feed loads when the view is created, while
 * the circle feed loads whenever its tab is chosen with an empty adapter. Adapter callbacks open
 * profile, comment, topic, player and report screens, and starting a square video sends a
 * play-count update to the server.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import app.adapter.BaseAlbumAdapter;
import app.adapter.CircleListAdapter;
import app.adapter.GroundVideoAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.callback.ItemCallback;
import app.callback.ResultCallback;
import app.model2.AlbumVideo;
import app.model2.CircleData;
import app.model2.Topic;
import app.model2.UserInfo;
import app.model2.Video;

import http.HttpCallback;

import exception.HttpException;

import com.dravorio.dravorio.BaseFragment;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.AlbumCommentActivity;
import com.dravorio.dravorio.view.HisHomeActivity;
import com.dravorio.dravorio.view.TopicCommentsActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;
import com.dravorio.dravorio.widget.ConfirmDialog;
import com.dravorio.dravorio.widget.ReportDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroundFragment extends BaseFragment implements View.OnClickListener {

    private Activity activity;
    RecyclerView groundRecyclerView;
    LinearLayoutManager layoutManager;

    GroundVideoAdapter groundAdapter;
    CircleListAdapter circleAdapter;

    Button groundTabButton;
    Button circleTabButton;

    SwipeRefreshLayout groundRefreshLayout;
    SwipeRefreshLayout friendRefreshLayout;

    ListView friendListView;

    /**
     * 1-based page of the square feed sent with each request; incremented before a load-more,
     * reset to 1 on refresh and decremented when a load-more fails, so after a reply it names the
     * last page the list holds.
     */
    private int groundPage = 1;
    private int friendPage = 1;

    /**
     * Page size for both feeds; a reply with at least this many items means another page may
     * exist, e.g. 5 items sets hasMore true while 3 sets it false.
     */
    private int pageSize = 5;

    /**
     * Both flags start false, so no load-more is sent until a first reply or a pull-to-refresh
     * sets them.
     */
    private boolean groundHasMore = false;
    private boolean friendHasMore = false;

    int groundLastVisible = 0;
    /**
     * Index of the last visible circle row, written by onScroll and compared with the adapter's
     * last index when scrolling stops.
     */
    int friendLastVisible = 0;

    @Override
    public int getPageType() {
        return 1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for adapters, dialogs, API calls and Intents; onAttach runs before onCreateView, so
        // it is set when the views are built.
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View groundView = inflater.inflate(R.layout.fragment_ground, container, false);

        groundRecyclerView = (RecyclerView) groundView.findViewById(R.id.rv_ground_list);
        // Held in a field because the RecyclerView scroll listener asks it for the item count and
        // the last visible position.
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        groundRecyclerView.setLayoutManager(layoutManager);
        groundRecyclerView.setOnScrollListener(recyclerScrollListener);

        // Both adapters start empty; the HTTP callbacks fill them.
        groundAdapter = new GroundVideoAdapter(activity, new ArrayList<AlbumVideo>());
        groundAdapter.setUserClickListener(userClickListener);
        groundAdapter.setCommentClickListener(albumClickListener);
        groundAdapter.setVideoPlayListener(playListener);
        groundAdapter.setItemClickListener(itemReportListener);

        groundRecyclerView.setAdapter(groundAdapter);

        friendListView = (ListView) groundView.findViewById(R.id.lv_video_of_friend_list);
        circleAdapter = new CircleListAdapter(activity, new ArrayList<CircleData>());
        // The circle adapter reuses the square feed's handlers: a click opens album comments like
        // the square comment button, and a long click opens the user's home page like the square
        // user click.
        circleAdapter.setClickListener(albumClickListener);
        circleAdapter.setVideoClickListener(videoClickListener);
        circleAdapter.setLongClickListener(userClickListener);
        circleAdapter.setSelectListener(topicSelectListener);

        friendListView.setAdapter(circleAdapter);
        friendListView.setOnScrollListener(friendScrollListener);

        groundRefreshLayout = (SwipeRefreshLayout) groundView.findViewById(R.id.srl_fresh_ground);
        groundRefreshLayout.setOnRefreshListener(groundRefreshListener);

        friendRefreshLayout = (SwipeRefreshLayout) groundView.findViewById(R.id.srl_fresh_video_of_friend);
        friendRefreshLayout.setOnRefreshListener(friendRefreshListener);

        // Only the refresh layouts' visibility changes here, so the method can run before the tab
        // buttons are looked up.
        showGroundTab();

        groundTabButton = (Button) groundView.findViewById(R.id.btn_tab_ground);
        // The buttons' selected state is the only record of the current tab; onClick reads it to
        // decide whether a tap changes anything.
        groundTabButton.setSelected(true);
        groundTabButton.setOnClickListener(this);

        circleTabButton = (Button) groundView.findViewById(R.id.btn_tab_circle);
        circleTabButton.setSelected(false);
        circleTabButton.setOnClickListener(this);

        // Only the square feed loads up front; the circle feed waits until its tab is first shown.
        loadGroundVideos();

        return groundView;
    }

    private void loadCircleVideos() {

        // The progress dialog shown here is closed in friendCallback.onFinish; the request uses
        // the current friendPage, which is 1 on first use.
        UiUtils.showProgressDialog(activity, "正在获取数据~");
        ServiceApi.getCircleList(activity, friendPage, pageSize, friendCallback);
    }

    private void loadGroundVideos() {
        UiUtils.showProgressDialog(activity, "正在获取数据~");
        ServiceApi.getSquareVideoList(activity, groundPage, pageSize, groundCallback);
    }

    private void showGroundTab() {
        groundRefreshLayout.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hidden list's items and scroll position, so switching back needs no
        // reload.
        friendRefreshLayout.setVisibility(View.INVISIBLE);
    }

    private void showCircleTab() {
        groundRefreshLayout.setVisibility(View.INVISIBLE);
        friendRefreshLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tab_ground:

                // Acts only when the other tab is selected, so tapping the current tab does
                // nothing.
                if(circleTabButton.isSelected()) {
                    groundTabButton.setSelected(true);
                    circleTabButton.setSelected(false);
                    // Reloads only an empty feed, so loaded pages survive tab switches.
                    if(groundAdapter.getItemCount() == 0) {
                        loadGroundVideos();
                    }

                    showGroundTab();
                }
                break;
            case R.id.btn_tab_circle:

                if(groundTabButton.isSelected()) {

                    groundTabButton.setSelected(false);
                    circleTabButton.setSelected(true);

                    if(circleAdapter.getCount() == 0) {
                        loadCircleVideos();
                    }

                    showCircleTab();

                    // Leaving the square tab stops any video the square adapter is playing.
                    if(groundAdapter != null) {
                        groundAdapter.stopCurrentVideo();
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Bottom is reached when the last visible position plus one equals the item count,
            // e.g. 10 items with position 9 visible gives 10 == 10; a page is requested only once
            // scrolling has gone idle there.
            if(layoutManager.getItemCount() == layoutManager.findLastVisibleItemPosition() + 1) {
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(groundHasMore) {
                        // Cleared until the reply comes, so a second stop at the bottom asks for no page twice.
                        groundHasMore = false;
                        groundPage++;
                        ServiceApi.getSquareVideoList(activity, groundPage, pageSize, groundCallback);
                    }
                }
            }
        }
    };

    AbsListView.OnScrollListener friendScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // An empty adapter gives -1 here, which no recorded visible index of a real row
            // matches.
            int itemLastIndex = view.getAdapter().getCount() - 1;
            if(scrollState == SCROLL_STATE_IDLE) {

                // For example 5 rows with onScroll recording first 2 and 3 visible gives 2 + 3 - 1
                // = 4, equal to the last index 4, so page 2 is requested if hasMore is set.
                if(friendLastVisible == itemLastIndex) {
                    if(friendHasMore) {
                        friendHasMore = false;
                        friendPage++;
                        ServiceApi.getCircleList(activity, friendPage, pageSize, friendCallback);
                    } else {
                        friendHasMore = false;
                    }
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            friendLastVisible = firstVisibleItem + visibleItemCount - 1;
        }
    };

    private SwipeRefreshLayout.OnRefreshListener friendRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh shows its own spinner instead of the progress dialog; page 1 makes
            // the reply replace the list, and hasMore is then recomputed from the reply size.
            friendPage = 1;
            friendHasMore = true;
            ServiceApi.getCircleList(activity, friendPage, pageSize, friendCallback);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener groundRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            groundPage = 1;
            groundHasMore = true;
            ServiceApi.getSquareVideoList(activity, groundPage, pageSize, groundCallback);
        }
    };

    /**
     * 好友请求回调
     */
    private HttpCallback friendCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            // Clears both the progress dialog from loadCircleVideos and the pull-to-refresh
            // spinner, whichever is showing.
            UiUtils.dismissProgressDialog();

            if(friendRefreshLayout.isRefreshing()) {
                friendRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onError(HttpException e, int errorNo, Exception ex) {
            if(friendPage > 1) {
                // A failed load-more is asked for again at the next stop at the bottom.
                friendPage--;
                friendHasMore = true;
            }
            // A 401 starts an automatic login; other circle errors are only logged, while the
            // square feed shows them in a toast.
            if(errorNo == 401) {
                AutoLogin.autoLogin(activity);
            } else {
                String message = ex.getMessage();
                message = message == null ? "" : message;
                Log.e("DravorioLog", "请求圈圈视频失败：" + message);
            }
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The whole reply object is handed to CircleData.listFromJson, unlike the square
                // feed, which first takes its "data" array.
                List<CircleData> dataList = CircleData.listFromJson(jsonObject);

                if(dataList.size() >= pageSize) {
                    friendHasMore = true;
                } else {
                    friendHasMore = false;
                }

                // Page 1 comes from the first load or a refresh and replaces the list; later pages
                // are appended.
                if (friendPage == 1) {
                    circleAdapter.setItems(dataList);
                } else {
                    circleAdapter.addItems(dataList);
                }

            } catch (Exception ex) {
                // Any exception while parsing or updating the adapter rolls the page back the same
                // way onError does.
                if(friendPage > 1) {
                    friendPage--;
                    friendHasMore = true;
                }
            }
        }
    };

    /**
     * Naoni网络请求回调
     */
    HttpCallback groundCallback = new HttpCallback() {
        @Override
        public void onFinish() {
            UiUtils.dismissProgressDialog();

            if(groundRefreshLayout.isRefreshing()) {
                groundRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onError(HttpException e, int errorNo, Exception ex) {
            if(groundPage > 1) {
                // A failed load-more is asked for again at the next stop at the bottom.
                groundPage--;
                groundHasMore = true;
            }
            if(errorNo == 401) {
                AutoLogin.autoLogin(activity);
            } else {
                UiUtils.showToast(activity, ex.getMessage());
            }
        }

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A reply without a "data" array throws JSONException, handled below like a failed
                // request.
                JSONArray videoArray = jsonObject.getJSONArray("data");
                List<AlbumVideo> newData = AlbumVideo.listFromJson(videoArray);

                if(newData.size() >= pageSize) {
                    groundHasMore = true;
                } else {
                    groundHasMore = false;
                }

                if(groundPage == 1) {
                    groundAdapter.replaceItems(newData);
                } else {
                    groundAdapter.appendItems(newData);
                }

            } catch(JSONException jex) {

                Log.e("DravorioLog", "广场视频返回数据异常：" + jex.getMessage());
                if(groundPage > 1) {
                    groundPage--;
                    groundHasMore = true;
                }
            }
        }
    };

    /**
     * Opens HisHomeActivity with the user id as a string in a bundle stored under "user_bundle";
     * it serves the square user click and the circle long click.
     */
    ResultCallback userClickListener = new ResultCallback() {
        @Override
        public void onResult(UserInfo userInfo) {

            Intent intent = new Intent();
            Bundle valueBundle = new Bundle();
            valueBundle.putString("extra_userinfo_id", String.valueOf(userInfo.getUserId()));
            intent.putExtra("user_bundle", valueBundle);
            intent.setClass(activity, HisHomeActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 说吧选择事件
     */
    private BaseAlbumAdapter.OnDataSelectListener topicSelectListener = new BaseAlbumAdapter.OnDataSelectListener() {
        @Override
        public void onSelect(Topic topic) {
            Intent intent = new Intent();
            Bundle topicInfo = new Bundle();
            topicInfo.putSerializable("extra_topicinfo", topic);
            intent.putExtra("topicinfo_bundle", topicInfo);
            intent.setClass(activity, TopicCommentsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Shared by the square comment button and the circle item click; the AlbumVideo travels
     * serialized in a bundle.
     */
    private ItemCallback albumClickListener = new ItemCallback() {
        @Override
        public void onResult(AlbumVideo album) {

            Intent intent = new Intent();
            Bundle albumInfo = new Bundle();
            albumInfo.putSerializable("extra_album", album);
            intent.putExtra("bundle_album", albumInfo);
            intent.setClass(activity, AlbumCommentActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Reporting takes three steps: the report dialog picks a reason, a confirm dialog asks again,
     * and only then addComplaint sends the video id with that reason.
     */
    private GroundVideoAdapter.OnItemClickListener itemReportListener = new GroundVideoAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final AlbumVideo video, int position) {

            ReportDialog reportDialog = new ReportDialog(activity, new ReportDialog.OnReportListener() {
                @Override
                public void onReportSelected(final String content) {

                    UiUtils.showConfirmDialog(activity, "确定举报该内容？", new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {

                            // This progress dialog is dismissed in onSuccess and again in
                            // onFinish.
                            UiUtils.showProgressDialog(activity , "正在处理...");

                            ServiceApi.addComplaint(activity, String.valueOf(video.getId()), content, new HttpCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    UiUtils.dismissProgressDialog();

                                    UiUtils.showToast(activity, "已接受您的举报~");
                                }

                                @Override
                                public void onError(HttpException e, int errorNo, Exception ex) {

                                    if(errorNo == 401) {
                                        AutoLogin.autoLogin(activity);
                                    } else {
                                        UiUtils.showToast(activity, ex.getMessage());
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    UiUtils.dismissProgressDialog();
                                }
                            });

                        }
                    });


                }
            });

            reportDialog.show();
        }
    };

    /**
     * 视频播放事件
     */
    private BaseAlbumAdapter.OnVideoClickListener videoClickListener = new BaseAlbumAdapter.OnVideoClickListener() {
        @Override
        public void onVideoClick(AlbumVideo album) {

            Intent intent = new Intent();
            Video video = album.getVideo();
            if(video != null) {
                intent.putExtra("video_path", video.getVideoUrl());
                intent.putExtra("first_frame_image_path", video.getImageUrl());
                intent.putExtra("auto_play", true);
                intent.putExtra("auto_finish", true);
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
     * When a square video starts, its play count goes to the server for the stored login user;
     * with no stored user nothing is sent and the count stays as shown.
     */
    private GroundVideoAdapter.OnVideoPlayListener playListener = new GroundVideoAdapter.OnVideoPlayListener() {
        @Override
        public void onVideoPlay(final AlbumVideo video, final int position, final GroundVideoAdapter.GroundVideoViewHolder holder) {

            // 更新视频播放次数
            if(activity != null) {
                UserInfo userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(
                        activity, "login_userInfo.dat");

                if(userInfo != null) {
                    ServiceApi.addVideoPlayTimes(activity, video.getId(), userInfo.getUserId(), new HttpCallback() {
                        @Override
                        public void onSuccess(String response) {

                            // The row text is built from the model's count before the adapter
                            // increments it, e.g. 12 plays displays "13".
                            holder.playTimesText.setText("播放：" + (video.getPlayTimes() + 1) + "次");
                            groundAdapter.incrementPlayTimes(position);
                        }

                        @Override
                        public void onError(HttpException e, int errorNo, Exception ex) {

                            if(errorNo == 401) {
                                AutoLogin.autoLogin(activity);
                            } else {
                                UiUtils.showToast(activity, ex.getMessage());
                            }
                        }
                    });
                }
            }
        }
    };
}
