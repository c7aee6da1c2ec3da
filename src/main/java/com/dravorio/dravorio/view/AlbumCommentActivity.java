/*
 * Shows one album's video preview and comment list, and lets the user post, reply to and delete
 * comments or open a commenter's home page. The album comes either serialized in the launching
 * intent or fetched by id, and both paths end in showAlbum, which stores albumId and requests the
 * comments. The comments callback builds a new CommentListAdapter wired to the delete, reply and
 * avatar listeners. replyTarget is shared state: the reply listener sets it, the layout listener
 * turns it into an input hint or clears it when the keyboard closes on empty input, and
 * submitComment sends its id and then resets it.
 */
package com.dravorio.dravorio.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CommentListAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.callback.ResultCallback;
import app.model2.AlbumVideo;
import app.model2.UserInfo;
import app.model2.Video;
import app.model2.VideoReplyComment;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;

import exception.HttpException;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: view话题评论列表页面
 */
public class AlbumCommentActivity extends DravorioBaseActivity implements
        View.OnClickListener {

    /**
     * Built once in onCreate and reused for the preview image; RGB_565 stores 2 bytes per pixel
     * instead of 4, and a zero fade duration makes the image appear without animation.
     */
    DisplayImageOptions imageOptions;

    ImageView previewImage;
    ImageView playImage;
    TextView timeLongText;
    TextView titleText;
    TextView publicTimeText;
    ListView commentList;
    TextView submitButton;
    SwipeRefreshLayout refreshLayout;
    EditText commentInput;

    View rootView;
    TextView backButton;

    /**
     * Comment being replied to, or null for a top-level comment; its id becomes the parent id sent
     * by submitComment.
     */
    VideoReplyComment replyTarget;
    /**
     * Stays 0 until showAlbum runs with an album that has a video, so the refresh listener uses a
     * value above 0 to mean "album loaded".
     */
    long albumId;
    /**
     * Passed to each new CommentListAdapter, so it holds whichever album was last restored or
     * fetched.
     */
    AlbumVideo album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_comment);
        getWindow().setBackgroundDrawableResource(R.drawable.main_bg);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.black)
                .showImageOnFail(R.drawable.black)
                .resetViewBeforeLoading(false).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(0)).build();

        // Must run before setSystemUiVisibility because rootView is assigned inside initViews.
        initViews();
        setSystemUiVisibility(rootView);
        // Runs last, after the views exist, because both load paths write into the text views and
        // the list.
        loadAlbumFromIntent(getIntent());
    }

    /**
     * @Title: loadAlbumFromIntent
     * @Description: 从intent中还原album数据,或者根据albumId从服务器获取到album
     * @param intent
     */
    private void loadAlbumFromIntent(Intent intent) {
        // A bundled album is shown at once with no request; only when it is absent does the id
        // extra trigger a fetch.
        Bundle data = intent.getBundleExtra("bundle_album");
        if (data != null) {
            album = (AlbumVideo) data.getSerializable("extra_album");
            showAlbum(album);
        } else {
            // This local string shadows the long albumId field; the field is set later by
            // showAlbum. With neither extra present, nothing loads and the screen stays empty.
            String albumId = intent.getStringExtra("extra_album_id");
            if (albumId != null) {
                // The dialog is dismissed in albumCallback.onFinish.
                UiUtils.showProgressDialog(this, "正在加载，请稍后~");
                ServiceApi.getUserVideo(this, albumId, albumCallback);
            }
        }
    }

    /**
     * Finds the views, attaches the click and refresh listeners, and installs the layout listener
     * that tracks the soft keyboard to manage the reply hint.
     */
    private void initViews() {
        previewImage = (ImageView) findViewById(R.id.imv_album_preview);
        playImage = (ImageView) findViewById(R.id.imv_album_paly);
        timeLongText = (TextView) findViewById(R.id.tv_album_timelong);
        titleText = (TextView) findViewById(R.id.tv_album_title);
        publicTimeText = (TextView) findViewById(R.id.tv_album_public_time);
        commentList = (ListView) findViewById(R.id.lv_album_comments);
        submitButton = (TextView) findViewById(R.id.tv_submit_coment);
        submitButton.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_comments_list_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        backButton = (TextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        commentInput = (EditText) findViewById(R.id.input_comment);

        // 获取顶级布局，对软键盘是否显示进行监听
        rootView = findViewById(R.id.root_view);
        // 对布局设置getViewTreeObsever监听器
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Compares the decor view height with the root layout height after both are
                    // converted by UiUtils.pxToDp. For example, 730 and 700 give 30, below 100, so
                    // the keyboard counts as hidden; 730 and 420 give 310, so it counts as shown.
                    @Override
                    public void onGlobalLayout() {
                        // 获取最顶级布局（DecorView）的高度，和除状态栏以外的屏幕高度
                        int heightDiff = UiUtils
                                .pxToDp(AlbumCommentActivity.this, rootView
                                        .getRootView().getHeight())
                                - UiUtils.pxToDp(AlbumCommentActivity.this,
                                        rootView.getHeight());
                        // 若相差的高度大于一个数,则可以认为输入框显示
                        if (heightDiff < 100) {
                            // A reply is dropped when the keyboard closes only if the input is
                            // blank, so a partly typed reply keeps its target.
                            if ((commentInput.getText().toString() == null || commentInput
                                    .getText().toString().trim().length() == 0)
                                    && replyTarget != null) {
                                commentInput.setHint("请输入评论内容");
                                replyTarget = null;
                            }
                        } else {
                            // Re-applied on every layout pass while the keyboard is up, so the
                            // hint follows the latest replyTarget set by the reply listener.
                            if (replyTarget != null
                                    && replyTarget.getCommentUser() != null) {
                                commentInput.setHint("回复@"
                                        + replyTarget.getCommentUser()
                                                .getNickName() + ":");
                            }
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Reuses the same loader, so a new album id or bundle replaces the displayed album and
            // reloads its comments.
            loadAlbumFromIntent(intent);
        }
    }

    /**
     * @Title: showAlbum
     * @Description: 显示该话题组
     */
    private void showAlbum(AlbumVideo album) {
        // An album without a video is ignored completely, leaving albumId and the views as they
        // were.
        Video video = album.getVideo();
        if (video != null) {

            this.albumId = album.getId();
            titleText.setText(album.getForwardTitle());
            publicTimeText.setText(album.getForwardTime());
            // The duration is shown as the raw number from getTimeLong, with no formatting.
            timeLongText.setText(String.valueOf(video.getTimeLong()));
            ImageLoader.getInstance().displayImage(video.getImageUrl(), previewImage,
                    imageOptions, new ImageLoadListener());
            // Each successful display also reloads the comment list, so onCreate, onNewIntent and
            // a fetched album all end with fresh comments.
            ServiceApi.getUserVideoCommentList(this, album.getId(),
                    commentsCallback);
        }
    }

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Before an album is loaded there is nothing to query, so the spinner is stopped at
            // once instead of waiting for a callback.
            if (albumId > 0) {
                ServiceApi.getUserVideoCommentList(AlbumCommentActivity.this,
                        albumId, commentsCallback);
            } else {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }
    };

    private HttpCallback albumCallback = new HttpCallback() {

        @Override
        public void onFinish() {
            UiUtils.dismissProgressDialog();
        }

        @Override
        public void onSuccess(String json) {
            try {
                // A new AlbumVideo replaces the field before showAlbum, so later adapters receive
                // the fetched album.
                album = new AlbumVideo();
                album.fromJson(new JSONObject(json));
                showAlbum(album);
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure(HttpException e, int errorNo, Exception bizException) {
            UiUtils.showToast(AlbumCommentActivity.this, "视频获取信息获取失败~");
            // A 401 status starts automatic login as well as showing the toast.
            if (errorNo == 401) {
                AutoLogin.autoLogin(AlbumCommentActivity.this);
            }
        }
    };

    private HttpCallback commentsCallback = new HttpCallback() {

        @Override
        public void onSuccess(String json) {
            try {
                // The parsed list goes straight into a new adapter, so each load or refresh
                // replaces the whole list instead of merging rows.
                CopyOnWriteArrayList<VideoReplyComment> comments = VideoReplyComment
                        .parseList(new JSONObject(json));
                CommentListAdapter adapter = new CommentListAdapter(
                        AlbumCommentActivity.this, comments, album);
                adapter.setDeleteListener(deleteListener);
                adapter.setReplyListener(replyListener);
                adapter.setAvatarClickListener(userClickListener);

                commentList.setAdapter(adapter);
            } catch (JSONException e) {
            }
        }

        @Override
        public void onFailure(HttpException e, int errorNo,
                Exception bizException) {
            UiUtils.showToast(AlbumCommentActivity.this, "视频评论列表获取失败");
            if (errorNo == 401) {
                AutoLogin.autoLogin(AlbumCommentActivity.this);
            }
        }

        @Override
        public void onFinish() {
            // Checked first so that loads not started by a pull, such as the one from showAlbum,
            // leave the layout alone.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    CommentListAdapter.CommentDeleteListener deleteListener = new CommentListAdapter.CommentDeleteListener() {

        @Override
        public void onDelete(final VideoReplyComment comment, final int position) {
            UiUtils.showConfirmDialog(AlbumCommentActivity.this,
                    "确定要删除该条评论吗,该评论的回复也将一并被删除",
                    new ConfirmDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            UiUtils.showProgressDialog(
                                    AlbumCommentActivity.this, "正在删除...");
                            // The request carries both the album id and the comment id; nothing is
                            // removed locally until onSuccess.
                            ServiceApi.deleteVideoComment(
                                    AlbumCommentActivity.this, albumId, comment
                                            .getId(), new HttpCallback() {
                                        @Override
                                        public void onFinish() {
                                            UiUtils.dismissProgressDialog();
                                        }

                                        @Override
                                        public void onSuccess(String json) {
                                            UiUtils.showToast(
                                                    AlbumCommentActivity.this,
                                                    "删除成功");
                                            CommentListAdapter adapter = (CommentListAdapter) commentList
                                                    .getAdapter();
                                            adapter.removeComment(position);
                                        }

                                        @Override
                                        public void onFailure(
                                                HttpException e,
                                                int errorNo,
                                                Exception bizException) {
                                            UiUtils.showToast(
                                                    AlbumCommentActivity.this,
                                                    "删除失败");
                                            // On 401 the user is logged in again; for any other
                                            // code the business error message is logged, with null
                                            // treated as an empty string.
                                            if (errorNo == 401) {
                                                AutoLogin
                                                        .autoLogin(AlbumCommentActivity.this);
                                            } else {
                                                String error = bizException
                                                        .getMessage() == null ? ""
                                                        : bizException
                                                                .getMessage();
                                                if (error != null) {
                                                    Log.e("DravorioLog",
                                                            "删除视频评论失败:"
                                                                    + error);
                                                }
                                            }
                                        }
                                    });
                        }
                    });
        }
    };

    // 点击回复按钮事件\弹出键盘
    CommentListAdapter.CommentReplyListener replyListener = new CommentListAdapter.CommentReplyListener() {
        @Override
        public void onReply(VideoReplyComment comment) {
            // Stored before the keyboard appears so the layout listener can show the "reply
            // @nickname" hint on its next pass.
            replyTarget = comment;
            // Clearing the text also means that closing the keyboard without typing drops this
            // reply target.
            commentInput.setText("");
            commentInput.requestFocus();
            // 这个应该是否设为一个变量，如果当前是显示的就不理它？
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    // 点击发表评论事件
    private void submitComment() {
        // A blank or whitespace-only comment only shows a toast; nothing is sent.
        final String comment = this.commentInput.getText().toString();
        if (comment != null && comment.trim().length() != 0) {
            // Disabled until the request succeeds or fails, which blocks a second submit while one
            // is in flight.
            submitButton.setEnabled(false);
            UiUtils.showProgressDialog(AlbumCommentActivity.this, "正在处理...");
            // replyTarget is read now, when the request is sent, and reset only in the callbacks,
            // so the response handler still sees the comment being answered.
            ServiceApi.addVideoComment(AlbumCommentActivity.this,
                    this.albumId,
                    comment,
                    (replyTarget == null ? null : replyTarget.getId()),
                    new HttpCallback() {
                        @Override
                        public void onFinish() {
                            UiUtils.dismissProgressDialog();
                        }

                        @Override
                        public void onSuccess(String json) {
                            VideoReplyComment newComment = new VideoReplyComment();
                            try {
                                newComment.fillFromJson(new JSONObject(json));
                                // The reply user and parent id are copied onto the new comment
                                // from replyTarget before it is reset below.
                                if (replyTarget != null) {
                                    newComment.setReplyUser(replyTarget
                                            .getCommentUser());
                                    newComment.setToCommentId(replyTarget
                                            .getId());
                                }
                                CommentListAdapter adapter = (CommentListAdapter) commentList
                                        .getAdapter();
                                // Without a loaded list there is no row to add it to.
                                if (adapter != null) {
                                    adapter.addComment(newComment);
                                    // Scrolls to the last row so the newly added comment is
                                    // visible.
                                    commentList.setSelection(adapter.getCount() - 1);
                                }
                            } catch (JSONException e) {
                                Log.e("DravorioLog", "返回评论信息错误！");
                            }

                            // Runs even when parsing fails, so the form always returns to its
                            // empty top-level state after a successful post.
                            commentInput.setText("");
                            submitButton.setEnabled(true);
                            replyTarget = null;
                            commentInput.setHint("请输入评论内容");
                        }

                        @Override
                        public void onFailure(HttpException e,
                                int errorNo, Exception bizException) {
                            // The typed text is kept on failure so it can be sent again, but the
                            // reply target is dropped and the next send goes out as a top-level
                            // comment.
                            submitButton.setEnabled(true);
                            replyTarget = null;
                            if (errorNo == 401) {
                                AutoLogin.autoLogin(AlbumCommentActivity.this);
                            } else {
                                UiUtils.showToast(
                                        AlbumCommentActivity.this,
                                        "评论失败："
                                                + (bizException.getMessage() == null ? ""
                                                        : bizException
                                                                .getMessage()));
                            }
                        }
                    });
        } else {
            UiUtils.showToast(this, "您还没有输入任何文字哦");
        }
    }

    // 点击用户，跳入该用户主页
    ResultCallback userClickListener = new ResultCallback() {
        @Override
        public void onResult(UserInfo user) {
            // The id is passed on as a long, and openHisHome turns it into a string.
            openHisHome(user.getUserId());
        }
    };

    private void openHisHome(long userId) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The id travels as a string inside a nested bundle under "user_bundle", not as a direct
        // intent extra.
        bundle.putString("extra_userinfo_id", String.valueOf(userId));
        intent.putExtra("user_bundle", bundle);
        intent.setClass(this, HisHomeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the back and submit views register this listener, so only these two ids are
        // handled.
        switch (v.getId()) {
        case R.id.tv_back:
            finish();
            break;
        case R.id.tv_submit_coment:
            submitComment();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, the same as the back button in the layout.
        finish();
    }
}
