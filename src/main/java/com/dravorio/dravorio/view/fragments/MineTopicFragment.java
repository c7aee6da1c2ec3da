/*
 * Lists the logged-in user's own topics in a paged, swipe-refreshable ListView, where a row can be
 * opened for its comments, a new topic added, or a topic deleted after confirmation. The user is
 * read from a stored file in onCreateView. Page 1 builds a fresh TopicListAdapter and later pages
 * append to it; load-more fires when scrolling stops on the last row, and failures roll the page
 * back. selectedPosition records which row was opened so that onResume can refresh that row's
 * comment count on return. A broadcast receiver registered in onCreateView and unregistered in
 * onDestroy either marks new comments and refreshes one topic's count, or puts a newly created
 * topic at the front.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.AddNewTopicActivity;
import com.dravorio.dravorio.view.TopicCommentsActivity;
import com.dravorio.dravorio.widget.ConfirmDialog;

import java.util.List;

import org.json.JSONObject;

public class MineTopicFragment extends Fragment implements View.OnClickListener {

    /**
     * 主Activity
     */
    Activity activity;

    /**
     * 登录用户
     */
    UserInfo userInfo;

    /**
     * ListView控件
     */
    ListView topicListView;

    /**
     * 布局刷新器
     */
    SwipeRefreshLayout refreshLayout;

    /**
     * 添加新话题视图
     */
    View addTopicView;

    /**
     * ListView数据适配器
     */
    TopicListAdapter topicAdapter;
    /**
     * 当前页码
     */
    int page = 1;
    /**
     * 每页条目数
     */
    int pageSize = 5;
    /**
     * 视图当前所在位置
     */
    int lastVisiblePosition = 0;

    /**
     * 是否有更多条目
     */
    boolean hasMore = false;

    /**
     * -1 means no opened row is waiting for a count refresh; every branch of onResume's reply
     * resets it to -1.
     */
    private int selectedPosition = -1;

    MineTopicCastReceiver castReceiver;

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
        View mineTopicView = inflater.inflate(R.layout.fragment_mine_topic, container, false);

        //获取登录的用户信息
        userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(activity, "login_userInfo.dat");

        //初始化视图控件
        initViews(mineTopicView);

        // Without an activity nothing is loaded and no receiver is registered, so onDestroy's
        // unregister check skips too.
        if (activity != null) {
            if (userInfo != null) {
                // The adapter is a fragment field and outlives the view, so a recreated view gets
                // the existing adapter back instead of a new page-1 request.
                if (topicAdapter == null) {
                    page = 1;
                    lastVisiblePosition = 0;
                    ServiceApi.getTopicList(activity, userInfo.getUserId(), page, pageSize, requestCallback);
                } else {
                    topicListView.setAdapter(topicAdapter);
                }
            }

            castReceiver = new MineTopicCastReceiver();
            IntentFilter filter = new IntentFilter("com.dravorio.dravorio.view.fragments.mMineTopicBroadCastReceiver");
            // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from this app.
            activity.registerReceiver(castReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        } else {
            Log.e("DravorioLog", "mActivity is Null ,Fuck! (MineTopicFragment)");
        }
        return mineTopicView;
    }

    /**
     * 初始化视图中的控件
     *
     * @param mineTopicView
     */
    private void initViews(View mineTopicView) {

        topicListView = (ListView) mineTopicView.findViewById(R.id.lv_topic_list);
        topicListView.setOnScrollListener(scrollListener);
        topicListView.setOnItemClickListener(itemClickListener);
        addTopicView = mineTopicView.findViewById(R.id.rl_add_topic_layout);
        addTopicView.setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) mineTopicView.findViewById(R.id.srl_topic_list_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Pull-to-refresh is enabled here regardless of login; the refresh listener itself returns
        // early when no user is stored.
        refreshLayout.setEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after a row was opened; the reply body is parsed as a plain integer, e.g. "7"
        // sets that row's count to 7.
        if(selectedPosition != -1 && topicAdapter != null) {
            final Topic topic = (Topic) topicAdapter.getItem(selectedPosition);
            ServiceApi.getTopicCommentTimes(activity, topic.getId(), new HttpCallback() {
                @Override
                public void onSuccess(String response) {

                    try {
                        int count = Integer.valueOf(response);
                        topicAdapter.updateCommentCount(selectedPosition, count);
                        selectedPosition = -1;
                    } catch (Exception ex) {
                        // Reset here as well, so a reply that can't be parsed does not trigger the
                        // same request on every later resume.
                        selectedPosition = -1;
                    }
                }

                @Override
                public void onError(HttpException e, int errorNo, Exception ex) {

                    selectedPosition = -1;
                    if(errorNo == 401) {
                        AutoLogin.autoLogin(activity);
                    }
                }
            });
        }

    }

    /**
     * 更新评论数
     * @param topicId
     */
    private void updateCommentCount(final Long topicId) {

        // Updates by topic id rather than by position, because a broadcast carries no row index; a
        // reply that can't be parsed leaves the count unchanged.
        ServiceApi.getTopicCommentTimes(activity, topicId, new HttpCallback() {
            @Override
            public void onSuccess(String response) {

                try {
                    int count = Integer.valueOf(response);
                    topicAdapter.updateCommentCountById(topicId, count);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onError(HttpException e, int errorNo, Exception ex) {

                if(errorNo == 401) {
                    AutoLogin.autoLogin(activity);
                }
            }
        });

    }

    /**
     * 点击添加新话题
     */
    private void openAddTopic() {
        Intent intent = new Intent(activity, AddNewTopicActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_add_topic_layout:
                openAddTopic();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when onCreateView got far enough to register the receiver.
        if (activity != null && castReceiver != null) {
            activity.unregisterReceiver(castReceiver);
        }
    }

    /**
     * ListView条目点击事件
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            // Remembered so that onResume can refresh this row's comment count when the comments
            // screen closes.
            selectedPosition = position;
            Topic topic = (Topic) adapterView.getAdapter().getItem(position);
            Intent intent = new Intent();
            Bundle topicInfo = new Bundle();
            topicInfo.putSerializable("extra_topicinfo", topic);
            intent.putExtra("topicinfo_bundle", topicInfo);
            intent.setClass(activity, TopicCommentsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 数据刷新事件
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (userInfo == null) {
                return;
            }
            // Page 1 makes the reply build a new adapter; hasMore is set true here and recomputed
            // from the reply size.
            page = 1;
            hasMore = true;
            ServiceApi.getTopicList(activity, userInfo.getUserId(), page, pageSize, requestCallback);
        }
    };

    /**
     * 列表滚动事件
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // An empty adapter gives -1, which no recorded visible index of a real row matches.
            int itemsLastIndex = view.getAdapter().getCount() - 1;
            if (scrollState == SCROLL_STATE_IDLE) {
                // For example 5 rows with first 2 and 3 visible gives 2 + 3 - 1 = 4, the last
                // index, so the next page is requested if hasMore is set.
                if (lastVisiblePosition == itemsLastIndex) {
                    if (hasMore) {
                        Log.i("DravorioLog", "加载更多说吧");
                        // Cleared until the reply comes, so a second stop at the bottom asks for no page twice.
                        hasMore = false;
                        page++;
                        ServiceApi.getTopicList(activity, userInfo.getUserId(), page, pageSize, requestCallback);
                    } else {
                        hasMore = false;
                        Log.i("DravorioLog", "没有更多说吧了");
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
        }
    };

    /**
     * Naoni网络请求回调
     */
    HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onFinish() {

            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onError(HttpException e, int errorNo, Exception ex) {

            if (page > 1) {
                // A failed load-more is asked for again at the next stop at the bottom.
                page--;
                hasMore = true;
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
                List<Topic> topicList = Topic.parseList(jsonObject);

                if (topicList.size() >= pageSize) {
                    hasMore = true;
                } else {
                    hasMore = false;
                }

                // Page 1 replaces any existing adapter with a new one whose listeners are set
                // before it is attached; later pages call addTopics on the current adapter.
                if (page == 1) {
                    topicAdapter = new TopicListAdapter(activity, topicList, true);
                    topicAdapter.setTopicClickListener(topicActionListener);
                    topicAdapter.setTopicDeleteListener(deleteListener);
                    topicListView.setAdapter(topicAdapter);
                } else {
                    topicAdapter.addTopics(topicList);
                }

            } catch (Exception ex) {
                if (page > 1) {
                    page--;
                    hasMore = true;
                }
            }
        }
    };

    /**
     * 条目点击事件
     */
    TopicListAdapter.OnTopicClickListener topicActionListener = new TopicListAdapter.OnTopicClickListener() {
        @Override
        public void onTopicClick(View view, Topic topic, int position) {

            if (topicAdapter != null) {
                // Clears the new-comment mark of the opened topic before leaving, in addition to
                // recording the position for onResume.
                topicAdapter.removeNewCommentFlag(topic.getId());
            }

            selectedPosition = position;
            Intent intent = new Intent();
            Bundle topicInfo = new Bundle();
            topicInfo.putSerializable("extra_topicinfo", topic);
            intent.putExtra("topicinfo_bundle", topicInfo);
            intent.setClass(activity, TopicCommentsActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 删除说吧事件
     */
    TopicListAdapter.OnTopicDeleteListener deleteListener = new TopicListAdapter.OnTopicDeleteListener() {
        // Deletion runs only after confirmation; on success the row at the given position is
        // removed from the adapter, and on failure a toast is shown and a 401 also starts an
        // automatic login.
        @Override
        public void onTopicDelete(final long topicId, final int position) {

            UiUtils.showConfirmDialog(activity, "您确定要删除该条说吧吗？", new ConfirmDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {

                    UiUtils.showProgressDialog(activity, "正在删除...");
                    ServiceApi.removeTopic(activity, topicId, new HttpCallback() {
                        @Override
                        public void onSuccess(String response) {

                            UiUtils.dismissProgressDialog();
                            UiUtils.showToast(activity, "删除成功");
                            topicAdapter.removeTopic(position);
                        }

                        @Override
                        public void onError(HttpException e, int errorNo, Exception ex) {
                            UiUtils.dismissProgressDialog();
                            UiUtils.showToast(activity, "删除失败");

                            if(errorNo == 401) {
                                AutoLogin.autoLogin(activity);
                            }
                        }
                    });
                }
            });

        }
    };

    /**
     * A true new-comment flag with an existing adapter reloads the new-comment ids and refreshes
     * the named topic's count; any other intent is treated as carrying a new topic to put at the
     * front. A true flag with no adapter falls into the else branch, which also needs an adapter,
     * so nothing happens.
     */
    public class MineTopicCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean newComment = intent.getBooleanExtra("new_topic_comment_flag", false);
            String topicId = intent.getStringExtra("new_commented_topic_id");
            if (newComment && topicAdapter != null) {
                topicAdapter.reloadNewCommentIds();

                if(topicId != null) {
                    // The topic id arrives as a string and is parsed with Long.valueOf before the
                    // count request.
                    updateCommentCount(Long.valueOf(topicId));
                }
            }  else {
                Topic topic = (Topic) intent.getSerializableExtra("extra_topicinfo");
                if (topic != null && topicAdapter != null) {
                    topicAdapter.addTopicToFront(topic);
                }
            }
        }
    }
}
