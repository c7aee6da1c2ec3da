/*
 * Shows a list of the user's album videos, fetched from the server a page at a time, when a stored
 * login record is found. Pull-to-refresh and scrolling to the last row both request pages. Every
 * page reply goes through loadCallback, which relies on the shared page and hasMore fields. Page 1
 * builds a fresh adapter and wires the row listeners, while later pages are appended. Row buttons
 * share, delete after confirmation, or open the comment, playback or push screens. An EventBus
 * event reloads from page 1, and a broadcast receiver and onResume refresh comment counts after
 * comments change.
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
import android.widget.ListView;

import app.adapter.AlbumListAdapter;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.model2.AlbumVideo;
import app.model2.UserInfo;
import app.model2.Video;

import app.model3.AlbumRefreshEvent;

import http.HttpCallback;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.ShareDialog;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.AlbumCommentActivity;
import com.dravorio.dravorio.view.VideoPlayActivity;
import com.dravorio.dravorio.view.VideoPushActivity;
import com.dravorio.dravorio.widget.ConfirmDialog;

import exception.HttpException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;

public class MineAlbumFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used as the context for every request, dialog and intent; onCreateView
     * and onDestroy check it for null before registering or unregistering the receiver.
     */
    private Activity activity;

    ListView albumListView;

    AlbumListAdapter albumAdapter;

    SwipeRefreshLayout refreshLayout;

    UserInfo userInfo;

    /**
     * The page last requested, starting at 1; loadCallback replaces the list when it is 1 and
     * appends otherwise, and failed later pages step it back by one.
     */
    int page = 1;
    /**
     * A reply with at least this many albums sets hasMore and a shorter one clears it; for example
     * 5 albums allow another page, 3 do not.
     */
    int pageSize = 5;
    int lastVisiblePosition = 0;

    /**
     * Whether stopping at the bottom may request the next page; it stays false until a page reply
     * of full size arrives.
     */
    boolean hasMore = false;

    MineAlbumBroadCastReceiver receiver;
    /**
     * The list position whose comment screen was opened, or -1 when none is pending; onResume
     * clears it after asking for that row's count.
     */
    private int pendingPosition = -1;

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Load-more fires only when scrolling stops with the final row in view; with 10 rows,
            // lastVisiblePosition must equal 9.
            int itemsLastIndex = view.getAdapter().getCount() - 1;

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisiblePosition == itemsLastIndex) {
                if (hasMore) {
                    Log.i("DravorioLog", "加载更多");
                    // The page number is advanced before the request, so loadCallback sees page >
                    // 1 and appends rather than replacing; hasMore is cleared until the reply
                    // comes, so a second stop at the bottom asks for no page twice.
                    hasMore = false;
                    page = page + 1;
                    ServiceApi.getUserVideoList(activity, null, page, pageSize, loadCallback);
                } else {
                    hasMore = false;
                    Log.i("DravorioLog", "没有更多了");
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Index of the last row on screen; 4 as the first visible row with 3 rows showing
            // gives 6.
            lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
        }
    };

    AlbumListAdapter.OnShareClickListener shareClickListener = new AlbumListAdapter.OnShareClickListener() {
        @Override
        public void onShareClick(AlbumVideo albumVideo, int position) {
            // A new dialog is built for each click, carrying that row's album.
            new ShareDialog(activity, albumVideo).show();
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Resets to page 1 so the reply replaces the whole list through a new adapter; with no
            // stored user info no request is sent.
            if (userInfo != null) {
                page = 1;
                hasMore = true;
                ServiceApi.getUserVideoList(activity, null, page, pageSize, loadCallback);
            }
        }
    };

    private HttpCallback loadCallback = new HttpCallback() {
            @Override
            public void onFinish() {
                // Stops the pull-to-refresh spinner only if it is showing, so a first load or a
                // load-more finishing leaves it alone.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(String bodyContent) {
                try {
                    JSONObject result = new JSONObject(bodyContent);
                    // The reply must hold a top-level "data" array; a missing key or malformed
                    // JSON falls into the catch below.
                    JSONArray data = result.getJSONArray("data");
                    List<AlbumVideo> albums = AlbumVideo.listFromJson(data);

                    if (albums.size() >= pageSize) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }

                    // The scroll listener is attached only with the first page, so load-more
                    // cannot fire before any data has arrived.
                    if (page == 1) {
                        albumAdapter = new AlbumListAdapter(activity, albums);
                        albumAdapter.setCommentListener(commentListener);
                        albumAdapter.setDeleteListener(deleteListener);
                        albumAdapter.setPlayListener(playListener);
                        albumAdapter.setPushListener(pushListener);
                        albumAdapter.setShareListener(shareClickListener);
                        albumListView.setAdapter(albumAdapter);
                        albumListView.setOnScrollListener(scrollListener);
                    } else {
                        albumAdapter.addAlbums(albums);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DravorioLog", "影集数据解析失败");
                    // A later page that fails to parse is rolled back and hasMore is restored, so
                    // the next stop at the bottom asks for the same page again; a failed first
                    // page leaves the list unchanged.
                    if (page > 1) {
                        page--;
                        hasMore = true;
                    }
                }
            }

            @Override
            public void onFailure(HttpException ex, int errorCode, Exception e) {
                if (page > 1) {
                    // A failed load-more is asked for again at the next stop at the bottom.
                    page--;
                    hasMore = true;
                }
                // A 401 reply starts an automatic login; other failures are only logged.
                if (errorCode == 401) {
                    AutoLogin.autoLogin(activity);
                } else {
                    Log.e("DravorioLog", e.getMessage() == null ? "" : e.getMessage());
                }
            }
        };

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        this.activity = act;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_album,
                container, false);

        // Lets onEventMainThread receive AlbumRefreshEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        albumListView = (ListView) rootView.findViewById(R.id.lv_album_list);
        albumListView.setDividerHeight(0);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_fresh_album);
        refreshLayout.setOnRefreshListener(refreshListener);

        if (activity != null) {
            // Reads the stored login record; without one, no page is requested and the list stays
            // empty.
            userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(activity, "login_userInfo.dat");
            if (userInfo != null) {
                // When the view is rebuilt while this fragment still holds an adapter, the loaded
                // rows are reattached instead of being fetched again.
                if (albumAdapter == null) {
                    page = 1;
                    lastVisiblePosition = 0;
                    ServiceApi.getUserVideoList(activity, null, page, pageSize, loadCallback);
                } else {
                    albumListView.setAdapter(albumAdapter);
                }
            }

            // Registered only when an activity is attached; onDestroy unregisters it under the same
            // check, so both must stay in step.
            receiver = new MineAlbumBroadCastReceiver();
            // The action string must match the one used by the sender of new-comment broadcasts,
            // or onReceive never runs.
            IntentFilter filter = new IntentFilter("com.dravorio.dravorio.view.fragments.mMineAlbumBroadCastReceiver");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        return rootView;
    }

    /**
     * EventBus calls this on the main thread whenever an AlbumRefreshEvent is posted, and the list
     * reloads from page 1 through loadCallback.
     */
    public void onEventMainThread(AlbumRefreshEvent event) {
        page = 1;
        hasMore = true;
        ServiceApi.getUserVideoList(activity, null, page, pageSize, loadCallback);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The count request is made only when a comment screen was opened from a row. The saved
        // position indexes the adapter as it stood at the click.
        if (pendingPosition != -1 && albumAdapter != null) {
            AlbumVideo album = (AlbumVideo) albumAdapter.getItem(pendingPosition);
            ServiceApi.getVideoCommentTimes(activity, album.getId(), new HttpCallback() {
                @Override
                public void onSuccess(String bodyContent) {
                    try {
                        // The body is expected to be a bare integer; a parse failure only clears
                        // the pending position, leaving the shown count unchanged.
                        int newCommentTimes = Integer.valueOf(bodyContent);
                        albumAdapter.updateCommentCount(pendingPosition, newCommentTimes);
                        pendingPosition = -1;
                    } catch (Exception ex) {
                        pendingPosition = -1;
                    }
                }

                @Override
                public void onFailure(HttpException ex, int errorCode, Exception e) {
                    pendingPosition = -1;

                    if (errorCode == 401) {
                        AutoLogin.autoLogin(activity);
                    }
                }
            });
        }
    }

    /**
     * Refreshes a comment count by album id rather than by position, because the broadcast carries
     * only an id. Failures other than 401 are ignored.
     */
    private void updateCommentCount(final Long id) {
        ServiceApi.getVideoCommentTimes(activity, id, new HttpCallback() {
            @Override
            public void onSuccess(String bodyContent) {
                try {
                    int newCommentTimes = Integer.valueOf(bodyContent);
                    albumAdapter.updateCommentCountById(id, newCommentTimes);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onFailure(HttpException ex, int errorCode, Exception e) {
                if (errorCode == 401) {
                    AutoLogin.autoLogin(activity);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity != null) {
            // Unregisters under the same activity check used when registering.
            activity.unregisterReceiver(receiver);
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {

        // No view ids are handled, so every click falls through to the default case.
        switch (view.getId()) {
        default:
            break;
        }
    }

    //监听评论的按钮点击事件
    AlbumListAdapter.OnCommentClickListener commentListener = new AlbumListAdapter.OnCommentClickListener() {

        @Override
        public void onCommentClick(AlbumVideo albumVideo, int position) {
            // Remembered so onResume can refresh this row's comment count when the user comes back.
            pendingPosition = position;

            if (albumAdapter != null) {
                // The new-comment marker for this album is cleared before the comment screen
                // opens.
                albumAdapter.clearNewComment(albumVideo.getId());
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The album travels as a Serializable inside a nested bundle under "bundle_album", so
            // the comment screen must read it from there.
            bundle.putSerializable("extra_album", albumVideo);
            intent.putExtra("bundle_album", bundle);
            intent.setClass(activity, AlbumCommentActivity.class);
            MineAlbumFragment.this.startActivity(intent);
        }
    };

    //监听视频删除按钮点击事件
    AlbumListAdapter.OnDeleteClickListener deleteListener = new AlbumListAdapter.OnDeleteClickListener() {

        @Override
        public void onDeleteClick(final AlbumVideo albumVideo, final int position) {
            // Deletion runs only after the user confirms. The progress dialog shown next is
            // dismissed in onFinish, whichever way the request ends.
            UiUtils.showConfirmDialog(activity, "确定要删除该条视频吗？", new ConfirmDialog.OnConfirmListener() {

                @Override
                public void onConfirm() {
                    UiUtils.showProgressDialog(activity, "正在删除...");

                    ServiceApi.deleteUserVideo(activity, albumVideo.getId().longValue(), new HttpCallback() {

                        @Override
                        public void onSuccess(String bodyContent) {
                            UiUtils.showToast(activity, "已删除");
                            // Removes the row at the position captured when the delete button was
                            // clicked.
                            albumAdapter.removeAlbum(position);
                        }

                        @Override
                        public void onFailure(HttpException ex, int errorCode, Exception e) {
                            UiUtils.showToast(activity, "删除失败");
                            if (errorCode == 401) {
                                AutoLogin.autoLogin(activity);
                            } else {
                                Log.e("DravorioLog", "视频删除失败：" + (e.getMessage() == null ? "" : e.getMessage()));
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
    };

    //监听视频播放
    AlbumListAdapter.PlayClickListener playListener = new AlbumListAdapter.PlayClickListener() {

        @Override
        public void onPlayClick(AlbumVideo albumVideo) {

            Intent intent = new Intent();
            Video video = albumVideo.getVideo();
            // Without a Video object a toast is shown and no player is opened.
            if (video != null) {
                intent.putExtra("video_path", video.getVideoUrl());
                intent.putExtra("first_frame_image_path", video.getImageUrl());
                intent.putExtra("auto_play", true);
                intent.putExtra("auto_finish", true);
                intent.putExtra("subtitle", video.getVideoSubtitles());
                // The id is passed as a string, so the player must read it with getStringExtra.
                intent.putExtra("video_id", String.valueOf(albumVideo.getId()));
            } else {
                UiUtils.showToast(activity, "视频信息获取失败");
                return;
            }
            intent.setClass(activity, VideoPlayActivity.class);
            MineAlbumFragment.this.startActivity(intent);

        }
    };

    //监听视频投稿
    AlbumListAdapter.OnPushClickListener pushListener = new AlbumListAdapter.OnPushClickListener() {

        @Override
        public void onPushClick(AlbumVideo albumVideo) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            //视频信息封包.
            bundle.putSerializable("bundle_video_push", albumVideo);
            intent.putExtras(bundle);
            //前往video push页面
            intent.setClass(activity, VideoPushActivity.class);
            activity.startActivity(intent);
        }
    };

    //接收新评论信息的广播
    public class MineAlbumBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean newCommentFlag = intent.getBooleanExtra("new_album_comment_flag", false);
            String newCommentedAlbumId = intent.getStringExtra("new_commented_album_id");

            // Extras are read with defaults, so a broadcast without the flag, or one before the
            // first page has come, does nothing. A blank or missing album id skips the per-album
            // count update after reloading new-comment markers.
            if (newCommentFlag && albumAdapter != null) {
                albumAdapter.reloadNewComments();
                // The id must parse as a long, because it is converted with Long.valueOf before
                // the count request is made.
                if (newCommentedAlbumId != null && newCommentedAlbumId.trim().length() != 0) {
                    updateCommentCount(Long.valueOf(newCommentedAlbumId));
                }
            }
        }
    }


}
