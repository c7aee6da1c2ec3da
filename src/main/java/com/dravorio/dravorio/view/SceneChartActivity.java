/*
 * Runs a one-to-one scene chat screen. onCreate reads sceneId, userId and sceneTalkId from the
 * Intent, resolves the scene through ScenceResHelper, builds the file paths of its background and
 * GIFs, and loads them into the views bound by ButterKnife. Outgoing text, voice and action or
 * fall codes go out through sendMessage. Incoming EventBus messages are routed by msgType to the
 * left bubble, to voice playback or to animations. sceneId, sceneRes and idleGif are shared state
 * that switchToScene replaces, and the animation completion listeners read idleGif to return
 * actionView to its idle GIF.
 */
package com.dravorio.dravorio.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.UserInfo;
import app.model2.VersionInfo;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model3.PageCursor;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.dravorio.dravorio.DravorioApplication;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.recorder.AudioRecorder;
import com.dravorio.dravorio.util.DateUtil;
import com.dravorio.dravorio.util.GuideQueue;
import com.dravorio.dravorio.util.MediaUploader;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.ScenceResHelper;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.LoadingDialog;

import de.greenrobot.event.EventBus;

import android.util.Pair;

import exception.HttpException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Scene chat with one peer. Text, voice and scene control messages (type 15) go out through
 * ServiceApi.sendMessage and come back as app.model2.ChatMessage events. The talk named by sceneTalkId is
 * ended when the screen is destroyed or left through the back dialog.
 */
public class SceneChartActivity extends DravorioBaseActivity {

	private int sceneId = -1;
	private long userId = -1;// peer user id
	private long sceneTalkId = -1;// scene talk id
	/**
	 * Empty until the first recording long enough to upload sets it; after that it is copied into
	 * every outgoing message.
	 */
	private String audioTimeLong = "";

	@Bind(R.id.textSend)
	TextView textSend;

	@Bind(R.id.btnInputVoice)
	Button btnInputVoice;

	@Bind(R.id.frameLayoutChart)
	FrameLayout frameLayoutChart;

	@Bind(R.id.chartMsgLeft)
	TextView chartMsgLeft;

	@Bind(R.id.chartMsgRight)
	TextView chartMsgRight;

	@Bind(R.id.btnRecordVoice)
	Button btnRecordVoice;

	@Bind(R.id.fallView)
	ImageView fallView;

	@Bind(R.id.more)
	View moreView;

	@Bind(R.id.editTextInput)
	EditText editTextInput;

	@Bind(R.id.tv_activity_name)
	TextView titleName;

	@Bind(R.id.actionView)
	ImageView actionView;

	@Bind(R.id.btnInputText)
	Button btnInputText;

	AudioRecorder recorder;
	private PopupWindow popupMenu;
	private ProgressDialog progressDialog;
	private String sceneName;
	private UserInfo peerUser;
	private UserInfo loginUser;
	private SceneResources sceneRes;
	private GifDrawable idleGif = null;
	/**
	 * sceneIds and sceneNames are parallel lists with matching indexes. They are filled together
	 * from the login user's purchases whose productType is "2", and once non-empty they stop
	 * fetchSwitchableScenes from requesting again.
	 */
	List<String> sceneIds = new ArrayList<String>();// 购买了的scene
	List<String> sceneNames = new ArrayList<String>();// scene name
	/**
	 * Filled by the second purchase request. The chooser holds this same list object and reads it
	 * at click time, so entries that arrive after the dialog opens are still seen.
	 */
	List<String> peerSceneIds = new ArrayList<String>();// peer购买了的scene
	/**
	 * Created on first use and reused for every later recording.
	 */
	private LoadingDialog recordingDialog;
	/**
	 * Assigned each time showSceneChooser runs; a tap on a scene the peer owns dismisses it.
	 */
	AlertDialog switchDialog;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_chart);
		// Binding has to come before any use of the annotated fields below, such as titleName.
		ButterKnife.bind(this);
		EventBus.getDefault().register(this);

		// -1 marks a missing extra. sceneId and userId are checked below, and so is the scene's
		// name, which is null for a scene the helper does not know.
		sceneId = getIntent().getIntExtra("sceneId", -1);
		userId = getIntent().getLongExtra("userId", -1);
		sceneTalkId = getIntent().getLongExtra("sceneTalkId", -1);

		// A null name means ScenceResHelper has no VersionInfo for this id, and the screen then
		// finishes.
		sceneName = loadSceneName(sceneId);

		if (sceneId < 0 || userId < 0 || sceneName == null) {
			finish();
			return;
		}

		this.peerUser = (UserInfo) getIntent().getSerializableExtra("user");

		// Only builds path strings from the id; whether the files exist is checked later by
		// playSceneAction.
		sceneRes = buildSceneResources(sceneId, sceneName);

		if (sceneRes == null) {
			finish();
			return;
		}

		titleName.setText(sceneRes.sceneName);

		// Runs before loadSceneResources, so a download callback can reload the background and
		// GIFs once the package arrives.
		downloadMissingScene();

		loadSceneResources();

		// loginUser supplies the nickname, avatar and user id of every outgoing message, and the
		// id for the purchase request.
		loginUser = (UserInfo) ObjectFileStore.readObjectFromFile(this,
				"login_userInfo.dat");

		recorder = new AudioRecorder();

		initPopupMenu();

		if (!MiscUtils.isMicrophoneAvailable(this)) {
			Toast.makeText(this, "请打开录音权限", Toast.LENGTH_LONG).show();
			finish();
		}

		initInputViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		GuideQueue queue = new GuideQueue(this);
		// One guide step is queued each time the screen resumes; GuideQueue decides whether it is
		// shown.
		queue.addStep(new Pair<String, Integer>("guide_7", R.drawable.guide_7))
				.start();
	}

	private String loadSceneName(int sceneId) {
		VersionInfo versionInfo = ScenceResHelper.getInstance().findScene(
				sceneId);
		return versionInfo == null ? null : versionInfo.getProductName();
	}

	private void initPopupMenu() {

		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.pop_scenechart_more, null,
				false);

		// The last argument makes the window focusable, so it takes key and touch input while it
		// is open.
		popupMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupMenu.setOutsideTouchable(true);
		popupMenu.setFocusable(true);
		// A background drawable is set so that outside touches dismiss the window on older
		// platform versions.
		popupMenu.setBackgroundDrawable(new ColorDrawable(0));

		contentView.findViewById(R.id.txtGoHistory).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openMessageChat();
						popupMenu.dismiss();
					}
				});

		contentView.findViewById(R.id.txtSwitchScene).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fetchSwitchableScenes();
						popupMenu.dismiss();
					}
				});

		// Goes through onBackPressed, so leaving from the menu still asks for confirmation before
		// the talk is ended.
		contentView.findViewById(R.id.txtQuite).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
						popupMenu.dismiss();
					}
				});

	}

	/**
	 * Two independent requests run: one for the login user's scenes, which opens the chooser when
	 * it finds any, and one for the peer's scenes. Either may finish first. Later menu taps reuse
	 * the cached lists and skip both requests.
	 */
	private void fetchSwitchableScenes() {
		if (!sceneIds.isEmpty()) {
			showSceneChooser(sceneIds, sceneNames, peerSceneIds);
			return;
		}
		ServiceApi.getMyPurchases(getApplicationContext(),
				this.loginUser.getUserId(), new HttpCallback() {
					@Override
					public void onSuccess(String t) {
						if (t != null) {// 获取我购买的场景
							try {
								JSONArray json = new JSONArray(t);
								sceneIds.clear();
								sceneNames.clear();

								for (int i = 0; i < json.length(); i++) {
									JSONObject obj = (JSONObject) json.get(i);
									String productType = obj
											.optString("productType");
									String productName = obj
											.optString("productName");
									String productId = obj
											.optString("productId");

									// Only products of type "2" are kept. Empty productId and
									// productName values from optString are still added when the
									// type matches.
									if (productType.equals("2")) {
										sceneIds.add(productId);
										sceneNames.add(productName);
									}
								}
								// Nothing is shown when the login user has no matching product,
								// and the lists stay empty, so the next menu tap requests again.
								if (!sceneIds.isEmpty()) {
									showSceneChooser(sceneIds, sceneNames,
											peerSceneIds);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException arg0, int arg1,
							Exception e) {
					}

				});

		ServiceApi.getMyPurchases(getApplicationContext(), this.userId,
				new HttpCallback() {
					@Override
					public void onSuccess(String t) {
						if (t != null) {// 获取对方购买的scene
							try {
								JSONArray json = new JSONArray(t);
								peerSceneIds.clear();

								for (int i = 0; i < json.length(); i++) {
									JSONObject obj = (JSONObject) json.get(i);
									String productType = obj
											.optString("productType");
									String productId = obj
											.optString("productId");

									if (productType.equals("2")) {
										peerSceneIds.add(productId);
									}
								}
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onFailure(HttpException arg0, int arg1,
							Exception e) {

					}

				});
	}

	private void showSceneChooser(List<String> sceneIds,
			List<String> sceneNames, final List<String> peerIds) {
		final View sceneChoosePopView = LayoutInflater.from(this).inflate(
				R.layout.dialog_switch_scene, null);
		RecyclerView scenesView = (RecyclerView) sceneChoosePopView
				.findViewById(R.id.listScene);
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.ic_launcher)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(UiUtils.dpToPx(
						getApplicationContext(), 5))).build();
		// Only ids known to ScenceResHelper become items. Integer.valueOf throws on an id that is
		// not numeric, which would end this method before the dialog is shown.
		final List<VersionInfo> holders = new ArrayList<VersionInfo>();

		for (int i = 0; i < sceneIds.size(); i++) {
			String id = sceneIds.get(i);
			VersionInfo info = ScenceResHelper.getInstance().findScene(
					Integer.valueOf(id));
			if (info != null) {
				holders.add(info);
			}
		}
		

		LinearLayoutManager layoutManager = new LinearLayoutManager(
				this.getApplicationContext());
		// Horizontal layout, so scene icons scroll sideways in one row.
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		scenesView.setLayoutManager(layoutManager);
		scenesView.setAdapter(new RecyclerView.Adapter<PeerSceneViewHolder>() {
			@Override
			public PeerSceneViewHolder onCreateViewHolder(ViewGroup parent,
					int viewType) {
				return createPeerHolder(parent, viewType);
			}

			@Override
			public void onBindViewHolder(PeerSceneViewHolder holder,
					int position) {
				bindPeerHolder(holder, position);
			}

			@Override
			public int getItemCount() {
				return holders.size();
			}

			public void bindPeerHolder(final PeerSceneViewHolder holder,
					final int position) {
				final VersionInfo item = holders.get(position);
				ImageLoader.getInstance().displayImage(item.getIcon(),
						holder.photoView, options);
				holder.photoView
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								holder.photoView
										.setBackgroundResource(R.drawable.choose_achor_item_bg);
								String sceneId = String.valueOf(item
										.getProductId());
								String sceneName = item.getProductName();
								// A scene can be chosen only when the peer also bought it. The
								// notice is sent before the local switch, so the peer receives
								// "0,id,name" even when the id equals the current scene; in that
								// case both sides just show the already-current toast.
								if (peerIds.contains(sceneId)) {
									sendSwitchNotice(0, sceneId, sceneName);
									switchToScene(true, sceneId, sceneName);
									switchDialog.dismiss();
								} else {
									UiUtils.showToast(SceneChartActivity.this,
											"对方尚未购买此场景");
								}

							}
						});

			}

			public PeerSceneViewHolder createPeerHolder(ViewGroup parent,
					int viewType) {
				View itemView = LayoutInflater.from(SceneChartActivity.this)
						.inflate(R.layout.choose_anchor_item, parent, false);
				PeerSceneViewHolder viewHolder = new PeerSceneViewHolder(
						SceneChartActivity.this, itemView);
				viewHolder.photoView = (ImageView) itemView
						.findViewById(R.id.photo);

				return viewHolder;
			}

		});

		switchDialog = new AlertDialog.Builder(this).setTitle("请选择情景")
				.setView(sceneChoosePopView).create();
		switchDialog.show();
	}

	/**
	 * switchedHere selects the toast wording: true for a switch chosen on this screen, false for
	 * one received from the peer. Example: current sceneId 5 and text "7" replace sceneId with 7,
	 * rebuild the paths under the directory for 7, retitle the screen, check for a missing
	 * package, then reload the background and idle GIF.
	 */
	private void switchToScene(boolean switchedHere, String newSceneIdText,
			String sceneName) {
		int newSceneId = Integer.valueOf(newSceneIdText);
		// Switching to the scene already shown only toasts and leaves all state unchanged.
		if (newSceneId == sceneId) {
			UiUtils.showToast(this, "当前场景已经是" + sceneName + "了哦");
			return;
		}
		sceneId = Integer.valueOf(newSceneIdText);
		SceneChartActivity.this.sceneName = sceneName;

		sceneRes = buildSceneResources(sceneId, sceneName);
		titleName.setText(sceneName);
		downloadMissingScene();

		loadSceneResources();
		UiUtils.showToast(SceneChartActivity.this, (switchedHere ? "您" : "您的好友")
				+ "已经将场景已切换为" + sceneName);
	}

	/**
	 * Switches the input bar to voice mode by hiding the text field and the voice button and
	 * showing the record button and the button that returns to text.
	 */
	@OnClick(R.id.btnInputVoice)
	public void btnInputVoiceClick(View view) {
		view.setVisibility(View.GONE);
		editTextInput.setVisibility(View.GONE);

		btnRecordVoice.setVisibility(View.VISIBLE);
		btnInputText.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverse of btnInputVoiceClick: shows the text field again and hides the record button.
	 */
	@OnClick(R.id.btnInputText)
	public void btnInputTextClick(View view) {
		view.setVisibility(View.GONE);

		btnRecordVoice.setVisibility(View.GONE);

		btnInputVoice.setVisibility(View.VISIBLE);
		editTextInput.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.more)
	public void onMoreClick() {
		popupMenu.showAsDropDown(moreView);
	}

	/**
	 * Cleared by the back dialog, which has already sent endCall, so onDestroy does not send it a
	 * second time.
	 */
	boolean endTalkOnDestroy = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any other exit, including finish() from onCreate or from the page-21 event, ends the
		// talk here with the sceneTalkId read from the Intent.
		if (endTalkOnDestroy) {
			ServiceApi.endCall(this, sceneTalkId, new HttpCallback() {
				@Override
				public void onSuccess(String t) {
				}
	
				@Override
				public void onFailure(HttpException error, int errorNo, Exception e) {
				}
			});
		}
		// Clears the application-wide flag on every exit path, whichever branch above ran.
		DravorioApplication.getInstance().putExtra("sceneTalkOn", false);

		EventBus.getDefault().unregister(this);
	}

	@SuppressLint("NewApi")
	private void loadSceneResources() {
		// set background
		try {
			// Any failure while loading the bitmap is swallowed, so the previous background stays
			// in place.
			BitmapDrawable d = new BitmapDrawable(this.getResources(),
					MiscUtils.loadBitmapFile(sceneRes.backgroundPath));
			// setBackground exists from API 16, so older versions use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				frameLayoutChart.setBackground(d);
			} else {
				frameLayoutChart.setBackgroundDrawable(d);
			}
		} catch (Exception ignore) {

		}

		// set idle gif
		try {
			// idleGif is replaced only if the constructor succeeds; on failure it keeps the
			// previous scene's GIF, which the completion listeners then restore.
			idleGif = new GifDrawable(sceneRes.mainGifPath);
			actionView.setImageDrawable(idleGif);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives PageCursor events on the main thread. Only page value 21 is handled: it opens the
	 * ordinary chat with the peer and closes this screen, which ends the talk through onDestroy.
	 */
	public void onEventMainThread(PageCursor pageCursor) {
		if (pageCursor.getPage() == 21) {// 对方挂断
			UiUtils.showToast(this, "对方已终止情调聊天,为您转到普通聊天");
			openMessageChat();
			finish();
		}
	}

	private void openMessageChat() {
		Intent intent = new Intent();
		intent.setClass(this, MessageChatActivity.class);
		Bundle bundle = new Bundle();
		// The chat screen receives peerUser inside a nested Bundle under "user_bundle"; it is null
		// when the starting Intent had no "user" extra.
		bundle.putSerializable("extra_userinfo", peerUser);
		intent.putExtra("user_bundle", bundle);
		startActivity(intent);
	}

	@OnClick(R.id.tv_back)
	public void onBackClick() {
		onBackPressed();
	}

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj carries the path string. It is sent to the peer as a type 2 message and
			// shown in the right bubble as voice, local type 3.
			case 106:// 录音完毕，上传音频返回
				String path = (String) msg.obj;
				sendVoiceMessage(path);
				showRightMessage(new ChatMessage().setType(3).setPath(path));
				break;
			case 105:

				Log.i("DravorioLog", "音频上传进度：" + msg.what);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Reuses one LoadingDialog across recordings instead of creating one per press.
	 */
	private void showRecordingDialog() {
		if (recordingDialog == null) {
			recordingDialog = new LoadingDialog(this);
		}
		recordingDialog.show();
	}

	private void dismissRecordingDialog() {
		if (recordingDialog != null && recordingDialog.isShowing()) {
			recordingDialog.dismiss();
		}
	}

	@OnTouch(R.id.btnRecordVoice)
	public boolean onBtnRecordTouch(View view, MotionEvent event) {
		// Press starts recording and release stops it. Only a recording that the recorder judges
		// long enough is uploaded; a short one just toasts.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showRecordingDialog();
			recorder.startRecording();
			break;
		case MotionEvent.ACTION_UP:
			dismissRecordingDialog();
			File file = recorder.stopRecording();
			if (!recorder.isLongRecording()) {
				UiUtils.showToast(this, "录音时间太短!");
			} else {
				// audioTimeLong holds the duration text. It is sent with every later text and scene
				// message.
				audioTimeLong = recorder.getDurationText();
				uploadAudio(file.getAbsolutePath());
			}
			break;
		default:
			break;
		}
		// Returning true consumes ACTION_DOWN, which is needed for the button to receive the
		// matching ACTION_UP.
		return true;
	}

	private void sendVoiceMessage(String path) {
		// Voice goes out as msgType 2 with the path in msgExtra, which is where playPeerVoice
		// reads it on the receiving side.
		sendSceneMessage(2, path);
	}

	private void uploadAudio(String filePath) {
		// Progress and completion come back through messageHandler as what 105 and 106; 106
		// triggers the actual send.
		MediaUploader audioUploader = new MediaUploader(messageHandler,
				MediaUploader.MediaType.Audio);
		audioUploader.startUpload(filePath);
	}

	@OnClick(R.id.textSend)
	public void onSendClick() {
		String text = editTextInput.getText().toString();

		// Empty input sends nothing and leaves the field enabled.
		if (!TextUtils.isEmpty(text)) {
			// The field stays disabled until onFinish, so a second send cannot start while the
			// request is in flight.
			this.editTextInput.setEnabled(false);

			// The text is shown and the input cleared at once, before the server answers; a
			// failure only toasts.
			showRightMessage(new ChatMessage().setType(1).setText(text)
					.setPath(text));

			app.model2.ChatMessage message = new app.model2.ChatMessage();

			message.setMessage(text);// 通讯消息
			message.setAudioTimeLong(audioTimeLong);
			message.setMsgType(1);// 聊天消息类型
			message.setNickName(this.loginUser.getNickName());// 聊天消息
			message.setProfileImgUrl(this.loginUser.getAvatarUrl());// 聊天消息
			message.setSendTime(DateUtil.formatDateTime(new Date()));// 通讯消息
			message.setUserId(this.loginUser.getUserId());// 通讯消息

			ServiceApi.sendMessage(this, this.userId, message.toJsonString(), 1,
					null, new HttpCallback() {

						@Override
						public void onSuccess(String t) {
						}

						@Override
						public void onFailure(HttpException error, int errcode,
								Exception exception) {
							// A 401 response starts AutoLogin and shows no toast; the message is
							// not resent.
							if (errcode == 401) {
								AutoLogin.autoLogin(SceneChartActivity.this);
							} else {
								UiUtils.showToast(SceneChartActivity.this,
										"发送失败");
							}
						}

						@Override
						public void onFinish() {
							SceneChartActivity.this.editTextInput
									.setEnabled(true);
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setMessage("正在情调聊天，确定要退出吗？")
				.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Ends the talk here, and endTalkOnDestroy is then cleared so
								// onDestroy skips a second endCall.
								ServiceApi.endCall(SceneChartActivity.this,
										sceneTalkId, new HttpCallback() {
											@Override
											public void onSuccess(String t) {
											}

											@Override
											public void onFailure(
													HttpException error,
													int errorNo, Exception e) {
											}
										});
								endTalkOnDestroy = false;
								DravorioApplication.getInstance().putExtra(
										"sceneTalkOn", false);
								finish();
							}

						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).show();
	}

	/**
	 * Body format is "code,sceneId"; for example action 12 in scene 5 sends "12,5". The receiver
	 * reads only the code for actions and falls.
	 */
	private void sendActionCode(int actionCode) {
		sendSceneMessage(15,
				String.valueOf(actionCode) + "," + sceneId);
	}

	/**
	 * Body format is "code,sceneId,sceneName"; code 0 makes the receiver call switchToScene with
	 * the id and name.
	 */
	private void sendSwitchNotice(int switchCode, String sceneId, String sceneName) {
		sendSceneMessage(15, String
				.valueOf(switchCode) + "," + sceneId + "," + sceneName);
	}

	/**
	 * Shared by voice, action, fall and switch messages. Every message carries the sender's
	 * profile fields and the current audioTimeLong.
	 */
	private void sendSceneMessage(int msgType, String messageBody) {
		app.model2.ChatMessage message = new app.model2.ChatMessage();
		message.setMsgExtra(messageBody);
		message.setMsgType(msgType);
		message.setAudioTimeLong(audioTimeLong);
		message.setNickName(this.loginUser.getNickName());
		message.setProfileImgUrl(this.loginUser.getAvatarUrl());
		message.setSendTime(DateUtil.formatDateTime(new Date()));
		message.setUserId(this.loginUser.getUserId());
		// Set last, after type and extra, because MiscUtils.getMessageText receives the whole
		// message to build the list text from it.
		message.setMessage(MiscUtils.getMessageText(message));// 聊天列表消息

		ServiceApi.sendMessage(this, userId, message.toJsonString(), 1, null,
				new HttpCallback() {

					@Override
					public void onSuccess(String t) {
					}

					@Override
					public void onFailure(HttpException error, int errorNo,
							Exception exception) {
					}
				});
	}

	public void onEventMainThread(app.model2.ChatMessage chatMessage) {
		// Messages from any user other than the current peer are ignored.
		if (chatMessage.getUserId() == this.userId) {

			switch (chatMessage.getMsgType()) {
			case 1:
				onPeerTextReceived(chatMessage);
				break;
			case 2:
				playPeerVoice(chatMessage);
				break;

			case 15:
				handlePeerAction(chatMessage);
				break;
			default:
				break;
			}
		}
	}

	private void onPeerTextReceived(app.model2.ChatMessage chatMessage) {
		ChatMessage message = new ChatMessage();
		message.setType(1).setText(chatMessage.getMessage());
		showLeftMessage(message);
	}

	private void handlePeerAction(app.model2.ChatMessage chatMessage) {
		String messageBody = chatMessage.getMsgExtra();
		if (messageBody == null) {
			return;
		}
		// Example: "12,5" gives parts ["12","5"] and code 12, which falls in 10..19 and plays
		// action 12. "0,7,Beach" gives code 0 and switches to scene 7 named Beach. Text after a
		// further comma is not part of parts[2].
		String[] parts = messageBody.split(",");
		int actionCode;
		try {
			actionCode = Integer.valueOf(parts[0]);
		} catch (NumberFormatException e) {
			return;
		}
		// A switch needs an id and a name; a short or non-numeric id is dropped here, before
		// switchToScene can throw on it.
		if (actionCode == 0) {// switch scene
			if (parts.length < 3) {
				return;
			}
			try {
				Integer.valueOf(parts[1]);
			} catch (NumberFormatException e) {
				return;
			}
			switchToScene(false, parts[1], parts[2]);
			return;
		}
		if (10 <= actionCode && actionCode < 20) {// action
			playActionAnimation(actionCode);
			return;
		}
		// A code of -1, sent when no button id matched, falls outside every range and is ignored.
		if (20 <= actionCode && actionCode < 30) {// fall
			playFallAnimation(actionCode);
		}
	}

	/**
	 * Plays at once with its own MediaPlayer, separate from the one created by tapping the bubble.
	 * prepare() is synchronous and runs on the main thread. The player is released on completion
	 * or failure.
	 */
	private void playPeerVoice(app.model2.ChatMessage chatMessage) {
		// msgExtra holds the path or address the sender put there in sendVoiceMessage.
		String voiceFilePath = chatMessage.getMsgExtra();

		ChatMessage message = new ChatMessage();
		message.setType(3).setPath(voiceFilePath)
				.setText(chatMessage.getMessage());
		showLeftMessage(message);
		

		MediaPlayer player = new MediaPlayer();
		try {

			player.setDataSource(voiceFilePath);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
		}
	}

	/**
	 * Two GIFs play at once. The fall GIF shows on the fallView overlay, which is hidden again
	 * when it completes. fall_with shows on actionView, which returns to idleGif when it
	 * completes. A code other than 21–23 leaves fallGif null, and the second try catches the
	 * resulting exception before anything is shown.
	 */
	private void playFallAnimation(int fallCode) {
		if (fallCode >= 0) {
			GifDrawable withGif = null;
			GifDrawable fallGif = null;
			try {
				switch (fallCode) {
				case 21:
					fallGif = new GifDrawable(sceneRes.fall1GifPath);
					break;
				case 22:
					fallGif = new GifDrawable(sceneRes.fall2GifPath);
					break;
				case 23:
					fallGif = new GifDrawable(sceneRes.fall3GifPath);
					break;
				default:
					break;
				}

				withGif = new GifDrawable(sceneRes.fallWithGifPath);

			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				fallGif.setLoopCount(1);
				this.fallView.setVisibility(View.VISIBLE);
				fallGif.addAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationCompleted() {
						fallView.setVisibility(View.GONE);
						fallView.setBackgroundResource(0);
					}
				});

				fallView.setImageDrawable(fallGif);

				withGif.setLoopCount(1);
				withGif.addAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationCompleted() {
						actionView.setImageDrawable(idleGif);
					}

				});
				actionView.setImageDrawable(withGif);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only codes 11 to 15 load a GIF. Any other code leaves gif null, and the second try catches
	 * the resulting exception before actionView changes.
	 */
	private void playActionAnimation(int actionCode) {
		if (actionCode >= 0) {
			GifDrawable gif = null;
			try {
				switch (actionCode) {
				case 11:
					gif = new GifDrawable(sceneRes.action11GifPath);
					break;
				case 12:
					gif = new GifDrawable(sceneRes.action12GifPath);
					break;
				case 13:
					gif = new GifDrawable(sceneRes.action13GifPath);
					break;
				case 14:
					gif = new GifDrawable(sceneRes.action14GifPath);
					break;
				case 15:
					gif = new GifDrawable(sceneRes.action15GifPath);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// One loop only, so the completion listener can put idleGif back on actionView.
				gif.setLoopCount(1);
				gif.addAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationCompleted() {
						actionView.setImageDrawable(idleGif);
					}
				});

				actionView.setImageDrawable(gif);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@OnClick({ R.id.btnAction11, R.id.btnAction12, R.id.btnAction13,
			R.id.btnAction14, R.id.btnAction15 })
	public void onActionBtnClick(View btn) {
		// Stays -1 for an unknown id; that value is still sent, and the receiver ignores it.
		int actionCode = -1;
		switch (btn.getId()) {
		case R.id.btnAction11:
			actionCode = 11;
			break;
		case R.id.btnAction12:
			actionCode = 12;
			break;
		case R.id.btnAction13:
			actionCode = 13;
			break;
		case R.id.btnAction14:
			actionCode = 14;
			break;
		case R.id.btnAction15:
			actionCode = 15;
			break;
		default:
			break;
		}
		// The code is sent to the peer first; the local animation then plays only when the scene
		// package is ready.
		sendActionCode(actionCode);
		playSceneAction(true, 0, actionCode);
	}

	/**
	 * Stops at the first local scene whose package is missing. playSceneAction is called with self
	 * false, so nothing plays; it only checks the current sceneId, not vi, and downloads that
	 * scene when it is not ready.
	 */
	private void downloadMissingScene() {
		List<VersionInfo> localScenes = ScenceResHelper.getInstance()
				.getScenes();
		for (VersionInfo vi : localScenes) {
			String productKey = vi.getProductKey();
			boolean isExist = ScenceResHelper.getInstance().checkDownloadState(
					productKey);
			if (!isExist) {
				playSceneAction(false, 0, vi.getProductId());
				break;
			}
		}
	}

	/**
	 * type 0 plays an action and type 1 a fall, and only when self is true and the current scene
	 * is downloaded. Otherwise the download starts, with updateScene called first when
	 * isSceneDownloading is false.
	 */
	private void playSceneAction(boolean self, int type, int actionCode) {

		// The lookup uses the field sceneId, so the result always refers to the scene currently
		// shown.
		VersionInfo versionInfo = ScenceResHelper.getInstance().findScene(
				sceneId);

		boolean isReady = ScenceResHelper.getInstance().checkDownloadState(
				versionInfo.getProductKey());

		if (isReady) {
			if (self) {
				if (type == 0) {// 播放action动画
					playActionAnimation(actionCode);
				}
				if (type == 1) {// 播放fall动画
					playFallAnimation(actionCode);
				}
			}
		} else {// 动画资源不存在场景包未下载
			boolean sceneDownloading = ScenceResHelper.getInstance()
					.isSceneDownloading(sceneId);
			// A download already in progress only gets the callback attached; otherwise
			// updateScene is called first to start it.
			if (sceneDownloading) {
				downloadSceneResources(sceneId);
			} else {
				ScenceResHelper.getInstance().updateScene(versionInfo, true);
				downloadSceneResources(sceneId);

			}
		}
	}

	/**
	 * onDownloading shows the progress dialog. onUpdate closes it and reloads the background and idle
	 * GIF from the same paths.
	 */
	private void downloadSceneResources(int sceneId) {
		// The callback is registered for this sceneId; its onUpdate reloads whatever sceneRes
		// points to at that moment.
		ScenceResHelper.getInstance().bindCallback(sceneId,
				new ScenceResHelper.ResourceCallback() {

					@Override
					public void onUpdate() {// 下载完成
						dismissProgressDialog();
						UiUtils.showToast(SceneChartActivity.this,
								"资源准备完毕");
						loadSceneResources();
					}

					@Override
					public void onDownloading() {// 资源包不存在
						showProgressDialog("正在下载该资源包，请稍等...");
					}

				});
	}

	private void showProgressDialog(String message) {
		// A new dialog is created on each call; dismissProgressDialog acts on whichever was
		// created last.
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			// The reference is cleared only when the dialog was showing.
			progressDialog = null;
		}
	}

	@OnClick({ R.id.btnFall1, R.id.btnFall2, R.id.btnFall3 })
	public void onFallBtnClick(View btn) {
		// 21 to 23 map to fall_1 to fall_3 and match the 20..29 range that handlePeerAction routes
		// to playFallAnimation.
		int actionCode = -1;
		switch (btn.getId()) {
		case R.id.btnFall1:
			actionCode = 21;
			break;
		case R.id.btnFall2:
			actionCode = 22;
			break;
		case R.id.btnFall3:
			actionCode = 23;
			break;
		default:
			break;
		}
		sendActionCode(actionCode);
		playSceneAction(true, 1, actionCode);
	}

	private void initInputViews() {
		// Input is capped at 100 characters, so a text message never carries more than that.
		editTextInput
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						100) });

		// Both bubbles share one listener, which plays voice only when the message stored in
		// tag_first has type 3.
		chartMsgLeft.setOnClickListener(voiceClickListener);
		chartMsgRight.setOnClickListener(voiceClickListener);
	}

	/**
	 * tag_first holds the message last shown in the bubble. tag_second holds the MediaPlayer while
	 * it plays or is paused; on completion it is cleared and the player released. A tap on a
	 * playing bubble pauses it, a tap on a paused one resumes it, and a tap with no player
	 * creates, prepares and starts a new one.
	 */
	private View.OnClickListener voiceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getTag(R.id.tag_first) != null) {
				ChatMessage message = (ChatMessage) v.getTag(R.id.tag_first);
				if (message.getType() == 3) {
					if (v.getTag(R.id.tag_second) != null) {
						MediaPlayer player = (MediaPlayer) v
								.getTag(R.id.tag_second);
						if (player.isPlaying()) {
							player.pause();
						} else {
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									v.setTag(R.id.tag_second, null);
									mp.release();
								}
							});
							player.start();
						}
					} else {
						MediaPlayer mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setDataSource(message.getPath());
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									v.setTag(R.id.tag_second, null);
									mp.release();
								}
							});
							// prepare is synchronous on the main thread. If it or setDataSource
							// fails, the exception is printed, and tag_second stays empty, so the
							// next tap tries again.
							mediaPlayer.prepare();
							mediaPlayer.start();
							v.setTag(R.id.tag_second, mediaPlayer);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	private void showLeftMessage(ChatMessage message) {
		// Each bubble is a single TextView, so only the most recent message per side is visible
		// and stored for tap playback.
		chartMsgLeft.setTag(R.id.tag_first, message);
		switch (message.getType()) {
		case 1:
			chartMsgLeft.setVisibility(View.VISIBLE);
			chartMsgLeft.setText(message.getText());
			break;
		case 3: {
			chartMsgLeft.setVisibility(View.VISIBLE);
			// Voice messages show a fixed label instead of their text; the path stays in the
			// tagged message for playback.
			chartMsgLeft.setText("语音");
			break;
		}
		default:
			break;
		}
	}

	private void showRightMessage(ChatMessage message) {
		chartMsgRight.setTag(R.id.tag_first, message);
		switch (message.getType()) {
		case 1:
			chartMsgRight.setVisibility(View.VISIBLE);
			chartMsgRight.setText(message.getText());
			// Clears the input only for text messages, which is why onSendClick does not clear it
			// itself.
			editTextInput.setText("");
			break;
		case 3: {
			chartMsgRight.setVisibility(View.VISIBLE);
			chartMsgRight.setText("语音");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * For sceneId 7 every path begins with the scene directory followed by "/7/", for example
	 * ".../7/bg.jpg" and ".../7/action_11.gif". The method never returns null.
	 */
	private SceneResources buildSceneResources(int sceneId, String sceneName) {
		String scenePath = ScenceResHelper.getSceneDirectory() + "/" + sceneId
				+ "/";
		SceneResources scene = new SceneResources();
		scene.sceneName = sceneName;
		scene.backgroundPath = scenePath + "bg.jpg";
		scene.mainGifPath = scenePath + "action_main.gif";
		scene.action11GifPath = scenePath + "action_11.gif";
		scene.action12GifPath = scenePath + "action_12.gif";
		scene.action13GifPath = scenePath + "action_13.gif";
		scene.action14GifPath = scenePath + "action_14.gif";
		scene.action15GifPath = scenePath + "action_15.gif";
		scene.fall1GifPath = scenePath + "fall_1.gif";
		scene.fall2GifPath = scenePath + "fall_2.gif";
		scene.fall3GifPath = scenePath + "fall_3.gif";
		scene.fallWithGifPath = scenePath + "fall_with.gif";
		return scene;
	}

	/**
	 * Local display model for the two bubbles: type 1 is text and type 3 is voice with a path. It
	 * is separate from the app.model2.ChatMessage sent over the network, where voice uses type 2.
	 * The setters return this, so calls can be chained.
	 */
	private class ChatMessage {

		private int type;
		private String path;
		private String text;

		/**
		 * @return the type
		 */
		public int getType() {
			return type;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public ChatMessage setType(int type) {
			this.type = type;
			return this;
		}

		/**
		 * @return the path
		 */
		public String getPath() {
			return path;
		}

		/**
		 * @param path
		 *            the path to set
		 */
		public ChatMessage setPath(String path) {
			this.path = path;
			return this;
		}

		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}

		/**
		 * @param text
		 *            the text to set
		 */
		public ChatMessage setText(String text) {
			this.text = text;
			return this;
		}
	}

	/**
	 * Absolute file paths for the current scene's images, rebuilt by buildSceneResources on every
	 * switch; the files they point to may not exist until the package is downloaded.
	 */
	private class SceneResources {
		String sceneName;
		String backgroundPath;
		String mainGifPath;
		String action11GifPath;
		String action12GifPath;
		String action13GifPath;
		String action14GifPath;
		String action15GifPath;
		String fall1GifPath;
		String fall2GifPath;
		String fall3GifPath;
		String fallWithGifPath;
	}

}
