/*
 * Shows one topic's comments and lets the user post a comment, reply to a comment, or delete one.
 * The topic comes from the intent either as a serialized object in a bundle or as an id string.
 * With an id string, the topic is fetched first and its comments are loaded from the success
 * callback. Each comment-list load ends in commentListCallback, which builds a fresh adapter and
 * attaches the delete, reply and user-icon listeners to it. replyTarget is shared state: a reply
 * click sets it, the layout listener turns it into an input hint or clears it, and submitComment
 * uses it to choose between a reply request and a new-comment request.
 */
package com.dravorio.dravorio.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.CommentListAdapter2;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.callback.ResultCallback;

import app.model2.CommentFlattener;
import app.model2.CommentThread;
import app.model2.Topic;
import app.model2.TopicComment;
import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;

import exception.HttpException;
import http.HttpProgress;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TopicCommentsActivity extends DravorioBaseActivity implements
		View.OnClickListener {

	private ListView commentList;
	private SwipeRefreshLayout refreshLayout;

	private ImageView voiceRecordButton;
	private TextView sendButton;
	private EditText commentInput;
	TextView voiceInputView;

	/**
	 * Passed to every adapter the list builds and read for picture URLs and the creator icon;
	 * stays null until one of the two load paths in handleIntent fills it.
	 */
	Topic topicInfo;
	/**
	 * The comment being answered; while null, a send posts a top-level comment on the topic.
	 */
	TopicComment replyTarget;
	/**
	 * Copied from topicInfo on both load paths, so that refresh, add and delete requests all use
	 * the same id.
	 */
	private long topicId;

	/**
	 * Opens the picture viewer at the tapped index, passing along every image URL of the topic.
	 */
	AdapterView.OnItemClickListener onPictureClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(TopicCommentsActivity.this,
					PicturesViewActivity.class);
			intent.putExtra("topic_picture_click_index", position);
			intent.putStringArrayListExtra("topic_picture_urls",
					topicInfo.getImageUrls());
			startActivity(intent);
		}

	};

	SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Clears the rows before reloading so old comments are not shown while the new list is
			// fetched; the delete handler keeps its own reference to the adapter for this reason.
			commentList.setAdapter(null);
			ServiceApi.getTopicCommentList(TopicCommentsActivity.this, topicId,
					commentListCallback);
		}

	};

	private HttpCallback topicLoadCallback = new HttpCallback() {

		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
		}

		@Override
		public void onSuccess(String s) {
			if (s != null) {
				try {
					topicInfo = new Topic();
					topicInfo.fillFromJson(new JSONObject(s));
					// The comment list is requested only after the topic has parsed, because
					// commentListCallback hands topicInfo to the adapter it builds.
					topicId = topicInfo.getId();
					ServiceApi.getTopicCommentList(TopicCommentsActivity.this,
							topicId, commentListCallback);
				} catch (Exception ex) {

				}
			}
		}

		@Override
		public void onFailure(HttpException ex, int errorNo, Exception error) {
			UiUtils.showToast(TopicCommentsActivity.this, "说吧获取信息获取失败~");
			// A 401 starts an automatic login; the failed request is not sent again here.
			if (errorNo == 401) {
				AutoLogin.autoLogin(TopicCommentsActivity.this);
			} 
		}

	};

	private HttpCallback commentListCallback = new HttpCallback() {
		@Override
		public void onStart(HttpProgress info) {
			// The spinner is turned on here for every comment-list request and turned off again in
			// onFinish.
			refreshLayout.setRefreshing(true);
		};

		@Override
		public void onFinish() {
			// stop the refresh indicator
			if (refreshLayout != null && refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}

		@Override
		public void onSuccess(String s) {
			// commentList is null once onDestroy has run, so a response that arrives after the
			// screen is gone is dropped.
			if (commentList != null) {
				try {
					JSONObject json = new JSONObject(s);

					// The response is parsed into threads and flattened into a single list of
					// rows, one row per comment, for the adapter.
					CopyOnWriteArrayList<TopicComment> flattened = CommentFlattener
							.flattenComments(CommentThread.parseList(json));
					CommentListAdapter2 adapter = new CommentListAdapter2(
							TopicCommentsActivity.this, flattened, topicInfo);
					// A new adapter is created on every load, so all three listeners have to be
					// attached again each time.
					adapter.setDeleteClickListener(onCommentDeleteListener);
					adapter.setReplyClickListener(onCommentReplyListener);
					adapter.setUserClickListener(onUserIconClickListener);
					commentList.setAdapter(adapter);
				} catch (Exception ex) {
				}
			}
		}

		@Override
		public void onFailure(HttpException ex, int errorNo, Exception error) {
			UiUtils.showToast(TopicCommentsActivity.this, "获取评论列表失败！");
			if (errorNo == 401) {
				AutoLogin.autoLogin(TopicCommentsActivity.this);
			} 
		}

	};

	ResultCallback onUserIconClickListener = new ResultCallback() {

		@Override
		public void onResult(UserInfo result) {
			openUserHome(result.getUserId());
		}

	};

	private HttpCallback commentSubmitCallback = new HttpCallback() {

		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
			// Re-enables the button that submitComment disabled, whatever the outcome; the null
			// check covers a response that arrives after onDestroy has cleared the views.
			if (sendButton != null) {
				sendButton.setEnabled(true);
			}
		}

		@Override
		public void onFailure(HttpException ex, int errorNo, Exception error) {
			UiUtils.showToast(TopicCommentsActivity.this, "评论失败："+error.getMessage());
			if (errorNo == 401) {
				AutoLogin.autoLogin(TopicCommentsActivity.this);
			} 
		}

		@Override
		public void onSuccess(String s) {
			if (commentList != null) {
				try {
					JSONObject json = new JSONObject(s);
					UiUtils.showToast(TopicCommentsActivity.this, "评论成功");
					TopicComment comment = new TopicComment();
					comment.fillFromJson(json);
					CommentListAdapter2 adapter = (CommentListAdapter2) commentList
							.getAdapter();
					if (adapter != null) {
						// The new comment is added to the current rows and the list scrolls to the
						// last row: with 5 rows the count becomes 6 and the selection is set to 5.
						// If a refresh has cleared the adapter, the comment appears only when the
						// refreshed list arrives.
						adapter.addComment(comment);
						commentList.setSelection(adapter.getCount() - 1);
					}
					commentInput.setText("");
				} catch (Exception ex) {
				}
			}
		}

	};

	private HttpCallback replySubmitCallback = new HttpCallback() {

		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
			if (sendButton != null) {
				sendButton.setEnabled(true);
			}
		}

		@Override
		public void onFailure(HttpException ex, int errorNo, Exception error) {
			// Leaves reply mode on failure, so the next send posts a top-level comment.
			replyTarget = null;
			if (errorNo == 401) {
				AutoLogin.autoLogin(TopicCommentsActivity.this);
			} else {
				try {
					UiUtils.showToast(TopicCommentsActivity.this, "评论失败："+error.getMessage());
				} catch (Exception e) {
				}
			}
		}

		@Override
		public void onSuccess(String s) {
			if (commentList != null) {
				try {
					JSONObject json = new JSONObject(s);
					UiUtils.showToast(TopicCommentsActivity.this, "评论成功");
					TopicComment comment = new TopicComment();
					comment.fillFromJson(json);
					// The replied-to user is taken from the local replyTarget rather than from the
					// response.
					if (replyTarget != null) {
						comment.setReplyUser(replyTarget.getCommentUser());
					} else {
						comment.setReplyUser(null);
					}
					CommentListAdapter2 adapter = (CommentListAdapter2) commentList
							.getAdapter();
					if (adapter != null) {
						adapter.addComment(comment);
						commentList.setSelection(adapter.getCount() - 1);
					}
					commentInput.setText("");
					// Clears reply mode and restores the plain hint after the reply has been
					// posted.
					replyTarget = null;
					commentInput.setHint("请输入评论内容");
					sendButton.setEnabled(true);
				} catch (Exception ex) {
				}
			}
		}

	};

	private CommentListAdapter2.OnDeleteClickListener onCommentDeleteListener = new CommentListAdapter2.OnDeleteClickListener() {

		@Override
		public void onDeleteClick(final long commentId, final int position) {
			// Asks for confirmation first, because removing a comment also removes its replies.
			UiUtils.showConfirmDialog(TopicCommentsActivity.this,
					"确定要删除该条评论吗,该评论的回复也将一并被删除",
					new ConfirmDialog.OnConfirmListener() {

						@Override
						public void onConfirm() {
							// The row is removed from the adapter it was shown in, even if a
							// refresh has replaced or cleared it by the time the answer comes.
							final CommentListAdapter2 shown = (CommentListAdapter2) commentList
									.getAdapter();
							UiUtils.showProgressDialog(
									TopicCommentsActivity.this, "正在删除...");
							ServiceApi.removeTopicComment(
									TopicCommentsActivity.this,
									topicId,
									commentId,
									new HttpCallback() {

										@Override
										public void onSuccess(String s) {
											UiUtils.showToast(
													TopicCommentsActivity.this,
													"删除成功");
											// position is the row index captured when delete was
											// tapped, applied to the adapter captured at confirm
											// time.
											shown.removeComment(position);
										}

										@Override
										public void onFailure(
												HttpException ex,
												int errorNo,
												Exception error) {
											if (errorNo == 401) {
												AutoLogin.autoLogin(TopicCommentsActivity.this);
											} else {
												UiUtils.showToast(
														TopicCommentsActivity.this,
														"删除失败");
											}
										};

										@Override
										public void onFinish() {
											UiUtils.dismissProgressDialog();
										}

									});
						}
					});
		}

	};

	private CommentListAdapter2.OnReplyClickListener onCommentReplyListener = new CommentListAdapter2.OnReplyClickListener() {
		@Override
		public void onReplyClick(TopicComment comment, int pos) {
			// Only the target is stored here; the layout listener shows the reply hint once the
			// keyboard has resized the root view.
			replyTarget = comment;
			commentInput.setText("");
			// Focus has to be on the input first so that the soft keyboard toggled below types
			// into it.
			commentInput.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_comments);
		getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
		// Views must exist before handleIntent runs, because it calls refreshLayout.setRefreshing.
		initViews();
		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent) {
		// Two entry forms: a bundle carrying the whole topic, or only a topic id string that needs
		// a request to load the topic.
		Bundle bundle = intent.getBundleExtra("topicinfo_bundle");
		if (bundle != null) {
			topicInfo = (Topic) bundle
					.getSerializable("extra_topicinfo");
			topicId = topicInfo.getId();
			refreshLayout.setRefreshing(true);
			ServiceApi.getTopicCommentList(this, topicInfo.getId(),
					commentListCallback);
		} else {
			String topicIdStr = intent
					.getStringExtra("extra_topic_id");
			if (topicIdStr != null) {
				// This dialog is dismissed in topicLoadCallback.onFinish, whether the load
				// succeeds or fails.
				UiUtils.showProgressDialog(this, "正在加载，请稍后~");
				ServiceApi.getTopic(this, topicIdStr, topicLoadCallback);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// A new intent reloads this same screen for the topic it names.
			handleIntent(intent);
		}
	}

	private void initViews() {
		TextView back = (TextView) findViewById(R.id.tv_back);
		back.setOnClickListener(this);
		commentList = (ListView) findViewById(R.id.lv_topic_comments_detail);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_topic_comments_list);
		refreshLayout.setProgressViewOffset(false,
				UiUtils.pxToDp(getApplicationContext(), -100.0F),
				UiUtils.pxToDp(getApplicationContext(), 400.0F));
		refreshLayout.setEnabled(true);
		refreshLayout.setOnRefreshListener(onRefreshListener);

		voiceRecordButton = (ImageView) findViewById(R.id.btn_voice_record);
		voiceRecordButton.setOnClickListener(this);
		sendButton = (TextView) findViewById(R.id.tv_text_send);
		sendButton.setOnClickListener(this);
		commentInput = (EditText) findViewById(R.id.input_comment);
		voiceInputView = (TextView) findViewById(R.id.tv_voice_input);
		voiceInputView.setOnClickListener(this);
		final View rootView = findViewById(R.id.root_view);
		// Keyboard detection: the difference between the window height and the root view height,
		// converted with pxToDp, counts as the keyboard being shown once it reaches 100.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int screenHeight = rootView.getRootView().getHeight();
						int rootViewHeight = rootView.getHeight();
						int heightDiff = UiUtils.pxToDp(
								TopicCommentsActivity.this, screenHeight)
								- UiUtils.pxToDp(TopicCommentsActivity.this,
										rootViewHeight);
						// A difference of 60, for example, is taken as the keyboard being closed;
						// 300 is taken as the keyboard being open.
						if (heightDiff < 100) {
							// Keyboard closed with empty input means the reply was abandoned, so
							// reply mode and the hint are reset.
							if (commentInput.getText().toString() == null
									|| commentInput.getText().toString().trim()
											.length() == 0) {
								if (replyTarget != null) {
									commentInput.setHint("请输入评论内容");
									replyTarget = null;
								}
							}
						} else {
							// Keyboard open while replying shows the replied-to user's nickname in
							// the hint.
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

	private void openUserHome(long userId) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The user id travels as a string inside a bundle under "user_bundle".
		bundle.putString("extra_userinfo_id",
				String.valueOf(userId));
		intent.putExtra("user_bundle", bundle);
		intent.setClass(this, HisHomeActivity.class);
		startActivity(intent);
	}

	private void submitComment() {
		String commentContent = commentInput.getText().toString();
		// Input that is empty or only whitespace is refused with a toast and no request.
		if (commentContent != null && commentContent.trim().length() > 0) {
			// Stays disabled until the submit callback's onFinish, which blocks a double send.
			sendButton.setEnabled(false);
			if (replyTarget != null) {
				// A reply is sent against the comment's id, while a new comment is sent against
				// topicId.
				ServiceApi.replyTopicComment(TopicCommentsActivity.this,
						replyTarget.getId(), commentContent,
						replySubmitCallback);
			} else {
				ServiceApi.addTopicComment(TopicCommentsActivity.this, topicId,
						commentContent, commentSubmitCallback);
			}
			UiUtils.showProgressDialog(TopicCommentsActivity.this, "正在处理...");
		} else {
			UiUtils.showToast(TopicCommentsActivity.this, "您还没有输入任何文字哦");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.tv_text_send:
			submitComment();
			// The keyboard is closed after sending; the layout listener then sees text still in
			// the input, so replyTarget is kept until the callback clears it.
			closeInputMethod(commentInput);
			break;
		case R.id.btn_voice_record:
			if (voiceRecordButton.isSelected() == true) {
				voiceRecordButton.setSelected(false);
				voiceInputView.setVisibility(View.GONE);
				commentInput.setVisibility(View.VISIBLE);
			} else {
				voiceRecordButton.setSelected(true);
				commentInput.setVisibility(View.GONE);
				voiceInputView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.tv_voice_input:
			UiUtils.showToast(TopicCommentsActivity.this, "马上就添加该功能");
			break;
		case R.id.imv_user_icon:
			// Opens the topic creator's home page when the topic has a creator.
			UserInfo userInfo = topicInfo.getCreateUser();
			if (userInfo != null) {
				openUserHome(userInfo.getUserId());
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Detaches the adapter and nulls the views, so callbacks that arrive later hit their null
		// checks and skip their UI work.
		commentList.setAdapter(null);
		commentList = null;
		voiceRecordButton = null;
		refreshLayout = null;
		sendButton = null;
		commentInput = null;
		voiceInputView = null;
		topicInfo = null;
		replyTarget = null;
		setContentView(R.layout.activity_null);
		super.onDestroy();
	}

}
