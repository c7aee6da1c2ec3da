/*
 * Shows one topic (text, publish time, author name and avatar, picture grid) above its comment
 * list, and lets the user post comments, reply to comments and delete them. The topic arrives
 * either as a serialized Topic in the intent or, given only an id, is fetched through
 * ServiceApi.getTopic; both paths end in bindTopic, which fills the header, stores topicId and
 * requests the comment list. The comment response is parsed on a worker thread into a flat list,
 * and the finished adapter is handed to the main thread through messageHandler. sendComment picks
 * reply or new comment from replyTarget, which the adapter's reply click sets and the keyboard
 * listener and reply callbacks clear. onDestroy nulls the views and the handler, and the
 * asynchronous callbacks check for that before touching anything.
 */
package com.dravorio.dravorio.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CommentListAdapter2;
import app.adapter.PictureGridAdapter;

import app.model2.CommentFlattener;
import app.model2.CommentThread;
import app.model2.Topic;
import app.model2.TopicComment;
import app.model2.UserInfo;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.callback.ResultCallback;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.customview.BorderScrollView;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import exception.HttpException;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题评论页面
 * 显示话题内容、图片及评论列表，支持文字评论、回复与删除评论
 * 评论列表在子线程中解析
 * Handler来通知主线程UI
 */
public class CopyOfTopicCommentsActivity extends DravorioBaseActivity implements View.OnClickListener {

	private ListView commentListView;
	private ImageView voiceRecordButton;
	private SwipeRefreshLayout refreshLayout;
	private TextView sendButton;
	private EditText commentInput;
	TextView voiceInputView;
	DisplayImageOptions imageOptions;
	private long topicId;
	Topic topicInfo;
	private TextView contentView;//话题的内容
	private GridView pictureGrid;
	private TextView publishTimeView;
	private TextView userNameView;
	private ImageView userIconView;
	/**
	 * Only prints a line to standard output when the top or bottom edge is reached; it changes no
	 * state.
	 */
	BorderScrollView.BorderListener edgeScrollListener = new BorderScrollView.BorderListener(){
		@Override
		public void onTop() {
			System.out.println("到顶部啦！");
		}

		@Override
		public void onBottom() {
			System.out.println("到底部啦！到底部啦！");
		}
 
	};
	/**
	 * This handler is created with the activity, so it runs on the main thread. Message 0 carries
	 * an adapter built on the worker thread in commentsCallback, and here it is attached to the
	 * list unless the activity has been destroyed since. All other message codes are ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (commentListView != null) {
					// Each successful load or refresh swaps in a whole new adapter, so list
					// position and any locally added comments are replaced by the server's list.
					commentListView.setAdapter((ListAdapter) msg.obj);
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_comments);
		getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
		// Avatar options: rounded display, disk cache only, and RGB_565, which uses 2 bytes per
		// pixel instead of ARGB_8888's 4.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_user_icon)
				.showImageOnFail(R.drawable.default_user_icon)
				.cacheInMemory(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).displayer(new RoundedBitmapDisplayer()).build();
		initViews();

		// Must follow initViews, because bindTopic returns early while contentView is still null.
		handleIntent(getIntent());
	}

	/**
	 * A serialized topic in "topicinfo_bundle" takes priority over "extra_topic_id"; if the intent
	 * carries neither, nothing is loaded and the screen keeps its previous content.
	 */
	private void handleIntent(Intent intent) {
		Bundle infoBundle = intent.getBundleExtra("topicinfo_bundle");
		if (infoBundle != null) {
			topicInfo = (Topic) infoBundle.getSerializable("extra_topicinfo");
			bindTopic(topicInfo);
		} else {
			String topicId = intent.getStringExtra("extra_topic_id");
			if (topicId != null) {
				// The dialog opened here is closed in topicInfoCallback.onStart.
				UiUtils.showProgressDialog(this, "正在加载，请稍后~");
				ServiceApi.getTopic(this, topicId, topicInfoCallback);
			}
		}
	}

	/**
	 * 当此Activity已经存在于栈中时，
	 * 新的intent只会传到此onNewIntent
	 * 而不会重新调用onCreate()
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			handleIntent(intent);
		}
	}

	/**
	 * 初始化视图
	 * 为各UI组件加入监听事件
	 */
	private void initViews() {
		// 返回
		TextView backButton = (TextView) findViewById(R.id.tv_back);
		backButton.setOnClickListener(this);
		commentListView = (ListView) findViewById(R.id.lv_topic_comments_detail);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_topic_comments_list);
		refreshLayout.setEnabled(true);
		refreshLayout.setOnRefreshListener(refreshListener);
		voiceRecordButton = (ImageView) findViewById(R.id.btn_voice_record);
		voiceRecordButton.setOnClickListener(this);
		sendButton = (TextView) findViewById(R.id.tv_text_send);
		sendButton.setOnClickListener(this);
		commentInput = (EditText) findViewById(R.id.input_comment);
		// 语音输入
		voiceInputView = (TextView) findViewById(R.id.tv_voice_input);
		voiceInputView.setOnClickListener(this);
 
		contentView = (TextView) findViewById(R.id.tv_topic_content);
		publishTimeView = (TextView) findViewById(R.id.tv_publish_time);
		userNameView = (TextView) findViewById(R.id.tv_user_name);
		userIconView = (ImageView) findViewById(R.id.imv_user_icon);
		userIconView.setOnClickListener(this);
		pictureGrid = (GridView) findViewById(R.id.grid_pictures);
		final View rootView = findViewById(R.id.root_view);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Subtracts the content view's height from the window root's height, both first
				// passed through UiUtils.pxToDp, so the 100 threshold below is compared in those
				// converted units; for example 2000 and 1200 give 800, which counts as the
				// keyboard being up.
				int rootInvisibleHeight = UiUtils.pxToDp(CopyOfTopicCommentsActivity.this,rootView.getRootView().getHeight())-UiUtils.pxToDp(CopyOfTopicCommentsActivity.this,rootView.getHeight());
				//高度差不小于100dp时认为软键盘已弹出
				if(rootInvisibleHeight>=100){
					// While the keyboard is up, the hint names the user being replied to, so a
					// reply set by onReplyClick shows once the keyboard opens.
					if(replyTarget!=null&&replyTarget.getCommentUser()!=null){
						commentInput.setHint("回复@"+replyTarget.getCommentUser().getNickName()+":");
					}
				}else{
					//键盘隐藏且输入框为空时去除回复状态
					if((commentInput.getText().toString()!=null&&commentInput.getText().toString().trim().length()!=0)||replyTarget==null){
						return;
					}
					commentInput.setHint("请输入评论内容");
					replyTarget = null;
				}
			}
		});
	}

	/**
	 * Also runs again for each new intent; every call overwrites topicId and issues a new comment
	 * request.
	 */
	private void bindTopic(Topic topic) {
		if(topic==null||contentView==null)
			return;
		contentView.setText(topic.getContent());
		publishTimeView.setText(topic.getFormattedCreateTime());
		topicId = topic.getId();
		// The topic must carry a creator, because getCreateUser() is dereferenced here and again
		// for the avatar without a check.
		userNameView.setText(topic.getCreateUser().getNickName());
		// 显示图片
		PictureGridAdapter pictureAdapter = new PictureGridAdapter(this,
				topic.getImageUrls());
		pictureGrid.setAdapter(pictureAdapter);
		pictureGrid.setOnItemClickListener(pictureClickListener);
		// 显示头像
		ImageLoader.getInstance().displayImage(
				topic.getCreateUser().getAvatarUrl(), userIconView,
				imageOptions, new ImageLoadListener());
		// Comments are requested only after topicId has been set from this topic, since the
		// request is keyed by it.
		ServiceApi.getTopicCommentList(this, topicId, commentsCallback);

	}

	/**
	 * Opens the picture viewer at the tapped position, passing the full URL list from topicInfo so
	 * it can page through all of them.
	 */
	AdapterView.OnItemClickListener pictureClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(CopyOfTopicCommentsActivity.this,
					PicturesViewActivity.class);
			intent.putExtra("topic_picture_click_index", position);
			intent.putStringArrayListExtra("topic_picture_urls",
					topicInfo.getImageUrls());
			startActivity(intent);
		}
	};

	/**
	 * Pull-to-refresh reuses commentsCallback; until a topic has been bound, topicId still holds
	 * its default of 0.
	 */
	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			ServiceApi.getTopicCommentList(CopyOfTopicCommentsActivity.this,
					topicId, commentsCallback);
		}
	};
	/**
	 * Comment currently being replied to; null means the next send posts a top-level comment on
	 * the topic.
	 */
	TopicComment replyTarget;

	/**
	 * 跳转到用户主页
	 * @param userId
	 */
	private void openUserHome(long userId){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("extra_userinfo_id", String.valueOf(userId));
		intent.putExtra("user_bundle", bundle);
		intent.setClass(this, HisHomeActivity.class);
		startActivity(intent);
	}
	
	private HttpCallback topicInfoCallback = new HttpCallback() {

		@Override
		public void onStart() {
			UiUtils.dismissProgressDialog();
		}

		@Override
		public void onFailure(HttpException error, int errorCode, Exception e) {
			UiUtils.showToast(CopyOfTopicCommentsActivity.this, "说吧获取信息获取失败~");
			// A 401 starts AutoLogin, but this request is not retried; the topic stays unloaded
			// until the user opens it again.
			if (errorCode == 401) {
				AutoLogin.autoLogin(CopyOfTopicCommentsActivity.this);
			}
		}

		@Override
		public void onSuccess(String result) {
			if (result != null) {
				try {
					// topicInfo is replaced before parsing, so if fillFromJson or bindTopic
					// throws, topicInfo keeps a partly filled Topic and only a log line records
					// the failure.
					topicInfo = new Topic();
					JSONObject json = new JSONObject(result);
					topicInfo.fillFromJson(json);
					bindTopic(topicInfo);
				} catch (Exception e) {
					Log.e("DravorioLog", "NTopicInfo解析失败：" + result);
				}
			}

		}

	};
	private HttpCallback commentsCallback = new HttpCallback() {
		@Override
		public void onFinish() {
			// refreshLayout is null after onDestroy, hence the check before stopping the spinner.
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void onFailure(HttpException error, int code, Exception e) {
			UiUtils.showToast(CopyOfTopicCommentsActivity.this, "获取评论列表失败！");
			if (code == 401) {
				// token过期自动用原来的账号去登陆，获取新的Token
				AutoLogin.autoLogin(CopyOfTopicCommentsActivity.this);
			}

		}

		@Override
		public void onSuccess(final String result) {
			// Each response gets its own thread; if two refreshes overlap, both post an adapter
			// and whichever message arrives last stays on screen.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// messageHandler is null after onDestroy, so a response that arrives after
					// that is dropped here instead of touching the views. It is read once, as
					// onDestroy may clear it while this thread runs.
					Handler handler = messageHandler;
					if (handler != null) {
						try {
							JSONObject json = new JSONObject(result);
							// 解析评论树并展开为线性列表
							CopyOnWriteArrayList<TopicComment> linearComments = CommentFlattener
									.flattenComments(CommentThread.parseList(json));
							// 绑定为适配器
							CommentListAdapter2 adapter = new CommentListAdapter2(
									CopyOfTopicCommentsActivity.this,
									linearComments, topicInfo);
							adapter.setDeleteClickListener(deleteListener);
							adapter.setReplyClickListener(replyClickListener);
							adapter.setUserClickListener(userClickListener);
							Message.obtain(handler, 0, adapter)
									.sendToTarget();
						} catch (JSONException e) {
							// Malformed JSON drops the response without a message, leaving the
							// previous adapter in place.
							return;
						}

					}
				}
			}).start();

		}

	};
	//用户点击事件,跳转到用户主页
	ResultCallback userClickListener = new ResultCallback() {
		
		@Override
		public void onResult(UserInfo user) {
			openUserHome(user.getUserId());
			
		}
	};

	/**
	 * 发表评论
	 */
	private HttpCallback sendCallback = new HttpCallback() {
		// Re-enables the send button that sendComment disabled, and closes its progress dialog.
		@Override
		public void onStart() {
			UiUtils.dismissProgressDialog();
			if (sendButton != null) {
				sendButton.setEnabled(true);
			}
		}

		@Override
		public void onFailure(HttpException error, int errorCode, Exception e) {
			UiUtils
					.showToast(CopyOfTopicCommentsActivity.this, "评论失败：" + e.getMessage());
			if (errorCode == 401) {
				// token过期自动用原来的账号去登陆，获取新的Token
				AutoLogin.autoLogin(CopyOfTopicCommentsActivity.this);
			}

		}

		@Override
		public void onSuccess(String result) {
			// Skipped after onDestroy, which sets commentListView to null.
			if (commentListView != null) {
				try {
					JSONObject json = new JSONObject(result);
					UiUtils.showToast(CopyOfTopicCommentsActivity.this, "评论成功");
					TopicComment newComment = new TopicComment();
					newComment.fillFromJson(json);
					// The new comment is appended to the current adapter and the list jumps to the
					// last row, e.g. 5 rows after the add gives setSelection(4); if no list has
					// loaded yet there is no adapter, and only the input is cleared.
					CommentListAdapter2 adapter = (CommentListAdapter2) commentListView
							.getAdapter();
					if (adapter != null) {
						adapter.addComment(newComment);
						commentListView.setSelection(adapter.getCount() - 1);
					}
					// 清空输入框
					commentInput.setText("");
				} catch (JSONException e) {

				}
			}
		}

	};
	private HttpCallback replyCallback = new HttpCallback() {
		@Override
		public void onStart() {
			UiUtils.dismissProgressDialog();
			if (sendButton != null) {
				sendButton.setEnabled(true);
			}
		}

		@Override
		public void onFailure(HttpException error, int errorCode, Exception e) {
			// The reply state is dropped on any failure, so sending the same text again posts it
			// as a top-level comment unless Reply is tapped again.
			replyTarget = null;
			if (errorCode == 401) {
				// token过期自动用原来的账号去登陆，获取新的Token
				AutoLogin.autoLogin(CopyOfTopicCommentsActivity.this);
				return;
			}
			try {
				UiUtils.showToast(CopyOfTopicCommentsActivity.this,
						"评论失败：" + e.getMessage());
			} catch (Exception e2) {

			}

		}

		@Override
		public void onSuccess(String result) {
			try {
				JSONObject json = new JSONObject(result);
				if (commentListView != null) {
					UiUtils.showToast(CopyOfTopicCommentsActivity.this, "评论成功");
					TopicComment newComment = new TopicComment();
					newComment.fillFromJson(json);
					// The replied-to user is read from replyTarget here, before it is cleared
					// further down, so the new row can show whom it answers.
					newComment.setReplyUser((replyTarget != null) ? replyTarget
							.getCommentUser() : null);
					CommentListAdapter2 adapter = (CommentListAdapter2) commentListView
							.getAdapter();
					if (adapter != null) {
						adapter.addComment(newComment);
						commentListView.setSelection(adapter.getCount() - 1);
					}
					// 清空输入框
					commentInput.setText("");
					replyTarget = null;
					commentInput.setHint("请输入评论内容");
					sendButton.setEnabled(true);
				}

			} catch (JSONException e) {
			}
		}

	};
	/**
	 * Asks for confirmation, then deletes on the server by topicId and comment id, and on success
	 * removes the row at the position the adapter reported at click time.
	 */
	private CommentListAdapter2.OnDeleteClickListener deleteListener = new CommentListAdapter2.OnDeleteClickListener() {

		@Override
		public void onDeleteClick(final long commentId, final int position) {
			final Context context = CopyOfTopicCommentsActivity.this;
			UiUtils.showConfirmDialog(CopyOfTopicCommentsActivity.this,
					"确定要删除该条评论吗,该评论的回复也将一并被删除",
					new ConfirmDialog.OnConfirmListener() {

						@Override
						public void onConfirm() {
							UiUtils.showProgressDialog(context, "正在删除...");
							ServiceApi.removeTopicComment(context, topicId,
									commentId, new HttpCallback() {

										@Override
										public void onFailure(HttpException error,
												int errorCode, Exception e) {
											if (errorCode == 401) {
												// token过期自动用原来的账号去登陆，获取新的Token
												AutoLogin
														.autoLogin(CopyOfTopicCommentsActivity.this);
											} else {
												UiUtils.showToast(
														CopyOfTopicCommentsActivity.this,
														"删除失败");
											}
										}

										@Override
										public void onStart() {
											UiUtils.dismissProgressDialog();
										}

										@Override
										public void onSuccess(
												String result) {
											UiUtils.showToast(
													CopyOfTopicCommentsActivity.this,
													"删除成功");
											CommentListAdapter2 adapter = (CommentListAdapter2) commentListView
													.getAdapter();
											// Removal is by that stored position, not by
											// commentId.
											adapter.removeComment(position);
										}
									});
						}
					});
		}

	};
	private CommentListAdapter2.OnReplyClickListener replyClickListener = new CommentListAdapter2.OnReplyClickListener() {

		@Override
		public void onReplyClick(TopicComment commentInfo, int position) {
			// 记录要回复的评论
			replyTarget = commentInfo;
			// Clears the input so leftover text is not sent as the reply; the hint naming the
			// target is set later by the layout listener once the keyboard is up.
			commentInput.setText("");
			commentInput.requestFocus();
			//弹出软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}

	};

	/**
	 * Blank or whitespace-only input is rejected before any request. The send button stays
	 * disabled until the chosen callback's onStart. A reply is addressed by the target comment's
	 * id, and a new comment by topicId.
	 */
	private void sendComment() {
		final String text = commentInput.getText().toString();
		if ((text == null) || (text.trim().length() <= 0)) {
			UiUtils.showToast(CopyOfTopicCommentsActivity.this, "您还没有输入任何文字哦");
			return;
		}
		sendButton.setEnabled(false);
		if (replyTarget != null) {// 回复(对评论评论)
			ServiceApi.replyTopicComment(CopyOfTopicCommentsActivity.this,
					replyTarget.getId(), text, replyCallback);
		} else {
			ServiceApi.addTopicComment(CopyOfTopicCommentsActivity.this, topicId,
					text, sendCallback);
		}
		// The dialog opens after the request has been issued and is closed in the matching
		// callback's onStart.
		UiUtils.showProgressDialog(CopyOfTopicCommentsActivity.this, "正在处理...");
	}

	/**
	 * 处理各按钮点击
	 * 语音与文字两种输入方式的切换
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.btn_voice_record:
			// The selected state of the voice button records which of the two inputs is visible;
			// each tap flips both views.
			if (voiceRecordButton.isSelected()) {
				voiceRecordButton.setSelected(false);
				voiceInputView.setVisibility(View.GONE);
				commentInput.setVisibility(View.VISIBLE);
			} else {
				voiceRecordButton.setSelected(true);
				commentInput.setVisibility(View.GONE);
				voiceInputView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.tv_text_send:
			sendComment();
			closeInputMethod(commentInput);
			break;
		case R.id.tv_voice_input:
			UiUtils.showToast(CopyOfTopicCommentsActivity.this, "马上就添加该功能");
			break;
		case R.id.imv_user_icon:
			// topicInfo is null until a topic has been bound or after onDestroy, in which case the
			// tap does nothing.
			UserInfo user = topicInfo == null ? null : topicInfo.getCreateUser();
			//打开发布者的用户主页
			if(user!=null){     
				openUserHome(user.getUserId());
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 释放资源
	 */
	@Override
	protected void onDestroy() {
		// These nulls are what the callbacks and the handler check for, so late network or
		// worker-thread results do nothing once the activity is destroyed.
		commentListView = null;
		voiceRecordButton = null;
		refreshLayout = null;
		sendButton = null;
		commentInput = null;
		contentView = null;
		pictureGrid = null;
		publishTimeView = null;
		userNameView = null;
		userIconView = null;
		voiceInputView = null;
		imageOptions = null;
		topicInfo = null;
		replyTarget = null;
		// Queued messages are removed before the handler is nulled; one the worker thread still
		// sends afterwards finds commentListView null and is dropped.
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
		// Swaps in a separate empty layout before the superclass teardown, which drops the old
		// layout's views.
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}
	
}
