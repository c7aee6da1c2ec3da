/*
 * Screen that adds a held-to-record voice note, a short text description, a private switch and an
 * optional paid subtitle to a recorded video, then publishes it. Touches on the record button
 * become handler messages, so recording, the one-second timer and playback all run in order on the
 * main queue. On confirm, the video, its first-frame image and the voice file go to MediaUploader,
 * which reports progress, addresses and failure back through the same handler. The three uploaded
 * flags are shared state: when the last one is set, submitVideo sends the addresses to
 * ServiceApi.uploadVideo. The subtitle input starts locked and is unlocked by a purchase check or
 * by an EventBus event.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.UserInfo;
import app.model3.AlbumRefreshEvent;
import app.model3.PlaybackOptions;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.recorder.AudioRecorder;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.MediaUploader;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;
import com.sina.weibo.sdk.utils.NetworkHelper;

import de.greenrobot.event.EventBus;

import exception.HttpException;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个界面用来添加录音，添加描述文字，同时可以设置是否私有。
 */
public class AddVideoDescripeActivity extends DravorioBaseActivity implements View.OnClickListener{

	/**
	 * Serves as the record button while audioFile is null and as the play or stop button once a
	 * recording is kept.
	 */
	ImageView audioRecordView;
	ImageView deleteView;
	
	TextView audioTimeView;
	
	/**
	 * A selected state means private; submitVideo passes the inverse as the public flag.
	 */
	ImageView privateSwitch;
	ImageView buySubtitleView;
	
	Button submitButton;
	EditText descriptionInput;
	EditText subtitleInput;
	
	private String videoPath; //--## 录制的视频生成文件的地址
	private String firstFrameImagePath; //--## 录制的视频截取的第一帧图片
	
	AudioRecorder audioRecorder;
	AnimationDrawable recordingAnim;
	
	/**
	 * One player is reused for every playback; it is reset after completion or stop so that
	 * setDataSource can be called again.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Null means no recording is kept; it is set when the finger lifts and cleared again if the
	 * clip is too short or is deleted.
	 */
	File audioFile;
	
	/**
	 * Counts whole seconds via timerRunnable; the finger-up handler rejects clips under 2.
	 */
	private int recordSeconds = 0;
	
	/**
	 * The touch listener posts these codes, so starting and stopping a recording are queued behind
	 * any pending timer tick.
	 */
	private final int fingerDownCode = 0x01;  //--## 手指按下
	private final int fingerUpCode = 0x02; //--## 手指离开
	
	//--## 用来保存上传之后的视频地址，音频地址，图片地址，视频大小，视频播放时间长度
	private String videoUrl = "", imageUrl = "", audioUrl = "";
	private int videoTimeLong = 0;
	/**
	 * Set from the file length in checkAndUpload, and only for the video.
	 */
	private long videoSize = 0;
	
	/**
	 * Submission waits for all three flags. A null path or a missing file sets its flag at once in
	 * checkAndUpload, so only uploads that actually start are waited on.
	 */
	private boolean imageUploaded = false, videoUploaded = false, audioUploaded = false;
	
	/**
	 * subtitleInput must be found before updateSubtitleState runs, and the EventBus registration
	 * is what lets onEventMainThread receive purchase events until onDestroy unregisters it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_video_descripe);
		
		audioRecorder = new AudioRecorder();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				mediaPlayer.reset();
				audioRecordView.setImageResource(R.drawable.play);
			}
		});
		
		((TextView) findViewById(R.id.tv_back)).setOnClickListener(this);
		audioRecordView = (ImageView) findViewById(R.id.imv_audio_record);
		audioRecordView.setOnTouchListener(touchListener);
		
		deleteView = (ImageView) findViewById(R.id.imv_delete);
		deleteView.setOnClickListener(this);
		deleteView.setVisibility(View.GONE);
		
		audioTimeView = (TextView) findViewById(R.id.tv_audio_time);
		
		privateSwitch = (ImageView) findViewById(R.id.imv_private_switch);
		privateSwitch.setOnClickListener(this);
		buySubtitleView = (ImageView) findViewById(R.id.imgViewBuySubtitle);
		buySubtitleView.setOnClickListener(this);
		
		submitButton = (Button) findViewById(R.id.btn_submit_ensure);
		submitButton.setOnClickListener(this);
		
		descriptionInput = (EditText) findViewById(R.id.input_video_description);
		descriptionInput.setOnClickListener(this);
		
		subtitleInput = (EditText) findViewById(R.id.inputVideoSubtitle);
		// subtitleLocked starts true, so the input is non-focusable until a purchase is found.
		updateSubtitleState(subtitleLocked);
		
		// A null video path makes submit abort with a toast; a null image path means no image is
		// uploaded.
		videoPath = getIntent().getStringExtra("video_path");
		firstFrameImagePath = getIntent().getStringExtra("first_frame_image_path");
		videoTimeLong = getIntent().getIntExtra("video_time_long", 0);
		
		// Runs asynchronously and may unlock the subtitle input later.
		loadUserInfo();
		EventBus.getDefault().register(this);
	}
	
	//--## 停止动画
	private void stopAnimation()
	{
		// The null check lets this run even when no animation is active.
		if(recordingAnim != null)
		{
			recordingAnim.stop();
			recordingAnim = null;
		}
	}
	
	//--## 开始动画
	private void startAnimation()
	{
		audioRecordView.setImageResource(R.drawable.recording_anim);
		// Reads back the drawable just set so the same instance can be started and later stopped.
		recordingAnim = (AnimationDrawable) audioRecordView.getDrawable();
		recordingAnim.start();
	}
	
	//--## 删除音频文件
	private boolean deleteAudioFile()
	{
		// Returns true only if an existing file was removed; the delete button uses this to decide
		// whether to reset the UI.
		boolean isDeleted = false;
		if(audioFile != null && audioFile.exists())
		{
			audioFile.delete();
			audioFile = null;
			isDeleted = true;
		}
		return isDeleted;
	}
	
	//--## 确认发布
	private void submit()
	{
		// Checks run in order: non-blank text, a width of at most 30 by UiUtils.getByteWidth, then
		// network; only if all pass is the confirm dialog shown.
		String desc = descriptionInput.getText().toString();
		if(desc.trim().length() == 0)
		{
			//--## 判断文本框是否不为空或者空格
			UiUtils.showToast(AddVideoDescripeActivity.this, "请输入视频文字描述");
		}
		else if(UiUtils.getByteWidth(desc) > 30)
		{
			//--## 判断文本框的长度是否过长
			UiUtils.showToast(AddVideoDescripeActivity.this, "视频文字描述字数太多了");
		}
		else if(!NetworkHelper.isNetworkAvailable(this))
		{
			//--## 如果没有网络，提示用户进行网络检查
			UiUtils.showToast(this, "当前无网络可用，请检查网络连接~");
		}
		else
		{
			//--## 弹出确认对话框，确认后开始上传
			UiUtils.showConfirmDialog(AddVideoDescripeActivity.this, "发布视频之前请确认您的操作", new ConfirmDialog.OnConfirmListener() {
				@Override
				public void onConfirm() {
					// Each confirm waits for its own uploads and sends only their addresses.
					imageUploaded = videoUploaded = audioUploaded = false;
					imageUrl = audioUrl = "";
					// The video is required; a null path or missing file returns false and stops
					// here, before the progress dialog appears.
					if(!checkAndUpload(videoPath, MediaUploader.MediaType.Video))
					{
						UiUtils.showToast(AddVideoDescripeActivity.this, "视频文件无法获取~");
						return;
					}
					// The image and voice note are optional; if absent, their flags are set at
					// once and their addresses stay empty.
					checkAndUpload(firstFrameImagePath, MediaUploader.MediaType.Picture);
					checkAndUpload(audioFile == null ? null : audioFile.getAbsolutePath(), MediaUploader.MediaType.Audio);
					// Dismissed by the upload callbacks in submitVideo or by the failure message
					// in the handler.
					UiUtils.showProgressDialog(AddVideoDescripeActivity.this, "正在上传");
				}
			});
		}
	}
	
	/**
	 * Called from the handler by whichever upload finishes last. On success it clears the activity
	 * stack, opens HomeActivity in its mine mode and posts AlbumRefreshEvent so album views
	 * reload.
	 */
	public void submitVideo()
	{
		String subtitle = subtitleInput.getText().toString();
		ServiceApi.uploadVideo(this, descriptionInput.getText().toString(),subtitle, !privateSwitch.isSelected(), videoUrl, imageUrl, audioUrl, videoSize, videoTimeLong, new HttpCallback() {
				@Override
				public void onSuccess(String response) {
					UiUtils.dismissProgressDialog();
					UiUtils.showToast(AddVideoDescripeActivity.this, "上传完成");
					ActivityStack.finishAll();
					Intent intent = new Intent(AddVideoDescripeActivity.this, HomeActivity.class);
					intent.putExtra("start_home_mode", "start_home_mode_mine");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
					EventBus.getDefault().post(new AlbumRefreshEvent());
				}
				
				@Override
				public void onFailure(HttpException error, int httpStatus, Exception exception) {
					UiUtils.dismissProgressDialog();
					// A 401 triggers AutoLogin instead of the failure toast.
					if(httpStatus == 401)
					{
						AutoLogin.autoLogin(AddVideoDescripeActivity.this);
					}
					else
					{
						UiUtils.showToast(AddVideoDescripeActivity.this, "上传失败");
					}
				}
			});
	}
	
	//--## 检查媒体文件是否存在并上传(文件是否存在，存在就上传)
	private boolean checkAndUpload(String path, MediaUploader.MediaType type)
	{
		// Returns true only when an upload was started. A missing file is skipped like a null
		// path: its flag is set, so submission does not wait for it.
		boolean needUpload = true;
		if(path != null)
		{
			File file = new File(path);
			if(file.exists())
			{
				//--## 只记录视频文件的大小
				if(type == MediaUploader.MediaType.Video)
				{
					// The size is captured before the upload starts so that submitVideo can send
					// it.
					try { videoSize = file.length(); } catch (Exception e) {
						Log.e("DravorioLog", "获取视频文件大小失败：" + e.getMessage());
					}
				}
				// Progress, the resulting address and failure arrive later as handler messages.
				new MediaUploader(handler, type).startUpload(path);
			}
			else
			{
				UiUtils.showToast(AddVideoDescripeActivity.this, "找不到对应的视频文件");
				// Re-enters with a null path so the flag is set and false is returned.
				return checkAndUpload(null, type);
			}
		}
		else
		{
			switch (type) {
			case Video:
				videoUploaded = true;
				break;
			case Audio:
				audioUploaded = true;
				break;
			case Picture:
				imageUploaded = true;
				break;
			default:
				break;
			}
			needUpload = false;
		}
		return needUpload;
	}
	
	@Override
	public void onBackPressed() {
		// Removes an unsent recording before leaving.
		deleteAudioFile();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// A recording still running is stopped first, so its file is the one deleted.
		handler.removeCallbacks(timerRunnable);
		audioFile = audioRecorder.stopRecording();
		deleteAudioFile();
		// Frees the player's native resources; it is not used after this.
		mediaPlayer.release();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.tv_back:
			onBackPressed();
			break;
		
		case R.id.imv_delete: {
			// Playback is stopped first so the file being played is not deleted under it.
			if(mediaPlayer != null && mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			boolean deleted = deleteAudioFile();
			if(deleted)
			{
				deleteView.setVisibility(View.GONE);
				audioRecordView.setImageResource(R.drawable.audio_record_unpress);
				audioTimeView.setText("添加语音描述");
			}
		} break;
		
		case R.id.imv_private_switch: {
			// Toggling selection is the only state change; the value is read when submitting.
			privateSwitch.setSelected(!privateSwitch.isSelected());
		} break;
		
		case R.id.btn_submit_ensure: {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(descriptionInput.getWindowToken(), 0);
			submit();
		} break;

		// When locked, a tap on the buy icon starts the purchase and, by falling into the next
		// case, also shows the toast; when unlocked, neither id does anything.
		case R.id.imgViewBuySubtitle:
			if(subtitleLocked)
			{
				buySubtitle();
			}
			//--## 继续执行下面的提示
		case R.id.inputVideoSubtitle:
			if(subtitleLocked)
			{
				Toast.makeText(this, "请先购买字幕", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * productType "3" is the same value that loadUserInfo and onEventMainThread look for when
	 * unlocking the subtitle input.
	 */
	private void buySubtitle() {
		Bundle b = new Bundle();
		b.putString("logo", "drawable://2130837956");
		b.putString("productType", "3");
		b.putString("productId", productId + "");
		b.putString("title", "字幕轮播");
		b.putString("price", price);
		b.putLong("payUser", userInfo.getUserId());
		b.putLong("buyUser", userInfo.getUserId());
		PayActivity.start2(this, b);
	}

	//--## 用来让不同线程之间可以进行消息通信
	Handler handler = new Handler() {
		
		// The handler is created on the main thread, so these cases run there and can touch views
		// directly.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// With no recording, a press starts the recorder, the animation and the first timer
			// tick; with a recording, a press toggles playback.
			case fingerDownCode: {
				//--## 检查录音文件是否存在，已存在录音文件，点击播放音频
				if(audioFile == null)
				{
					//--## (音频文件不存在)
					recordSeconds = 0;
					startAnimation();  //--## 开始录音动画
					audioRecorder.startRecording(); //--## 开始录音
					handler.postDelayed(timerRunnable, 1000);
				}
				else
				{
					//--## 点击播放音频，从音频文件开始
					try
					{
						if(mediaPlayer.isPlaying())
						{
							stopAnimation();
							mediaPlayer.stop();
							mediaPlayer.reset();
							audioRecordView.setImageResource(R.drawable.play);
						}
						else
						{
							mediaPlayer.setDataSource(audioFile.getAbsolutePath());
							mediaPlayer.prepare();
							mediaPlayer.start();
							startAnimation();
						}
					}
					catch(Exception e)
					{
						Log.e("DravorioLog", "音频播放异常：" + e.getMessage());
					}
				}
				break;
			}
			
			case fingerUpCode: { //--## 录音记录相关
				// Ignored while playing, so lifting the finger after a tap to play does not stop
				// playback. For example, a release after 1.5 s leaves recordSeconds at 1 and the
				// clip is discarded, while a release after 2.3 s leaves it at 2 and the clip is
				// kept.
				if(!mediaPlayer.isPlaying())
				{
					handler.removeCallbacks(timerRunnable);
					stopAnimation();
					//--## 录音结束
					audioFile = audioRecorder.stopRecording();
					if(recordSeconds < 2)
					{
						UiUtils.showToast(AddVideoDescripeActivity.this, "录音时间太短~");
						audioRecordView.setImageResource(R.drawable.audio_record_unpress);
						deleteAudioFile();
						audioFile = null;
						recordSeconds = 0;
						audioTimeView.setText("添加语音描述");
					}
					else
					{
						audioRecordView.setImageResource(R.drawable.play);
						deleteView.setVisibility(View.VISIBLE);
					}
				}
				
				break;
			}
			
			// Progress messages are only logged.
			case 103: {
				Log.i("DravorioLog", "视频上传进度：" + msg.arg1);
				break;
			}
			
			case 105: {
				Log.i("DravorioLog", "音频上传进度：" + msg.arg1);
				break;
			}
			
			case 107: {
				Log.i("DravorioLog", "图片上传进度：" + msg.arg1);
				break;
			}
			
			// msg.obj carries the uploaded address; submission starts only once all three flags
			// are true.
			case 104: {
				videoUrl = (String) msg.obj;
				Log.i("DravorioLog", "视频上传完成," + "视频地址：" + videoUrl);
				videoUploaded = true;
				if(imageUploaded && videoUploaded && audioUploaded)
				{
					submitVideo();
				}
				break;
			}
			
			case 106: {
				audioUrl = (String) msg.obj;
				Log.i("DravorioLog", "音频上传完成，" + "地址：" + audioUrl);
				audioUploaded = true;
				if(imageUploaded && videoUploaded && audioUploaded)
				{
					submitVideo();
				}
				break;
			}
			
			// An upload failure ends the wait; the other flags keep their values until the next
			// confirm resets them.
			case 109: {
				UiUtils.dismissProgressDialog();
				UiUtils.showToast(AddVideoDescripeActivity.this, "上传失败");
				break;
			}

			case 108: {
				imageUrl = (String) msg.obj;
				Log.i("DravorioLog", "图片上传完成，" + "地址：" + imageUrl);
				imageUploaded = true;
				if(imageUploaded && videoUploaded && audioUploaded)
				{
					submitVideo();
				}
				break;
			}
				
			}
		};
	};
	
	//--## 用主线程的消息队列来实现计时的循环
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			recordSeconds += 1;
			audioTimeView.setText(recordSeconds + "'");
			handler.postDelayed(timerRunnable, 1000);
		}
	};

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					handler.sendEmptyMessage(fingerDownCode);
					
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					handler.sendEmptyMessage(fingerUpCode);
					
					break;
				}
			}
			
			// Consuming ACTION_DOWN is what makes ACTION_UP or ACTION_CANCEL reach this listener.
			return true;
		}
	};

	/**
	 * productId is sent to PayActivity as a string; price is filled from the purchase list.
	 */
	int productId = 1;
	String price;
	UserInfo userInfo;
	boolean subtitleLocked = true;
	
	/**
	 * Unlocks the subtitle input when an auto-play event carries the title "3", which matches the
	 * subtitle product type.
	 */
	public void onEventMainThread(PlaybackOptions options) {
		if (options.isAutoPlay()
				&& options.getTitle().equals(String.valueOf(3))) {
			subtitleLocked = false;
			updateSubtitleState(subtitleLocked);
		}
	}

	private void loadUserInfo() {
		// Without a stored user no request is made, and the subtitle input stays locked.
		userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(this,	"login_userInfo.dat");
		if (userInfo != null) {
			ServiceApi.getMyPurchases(this, userInfo.getUserId(), new HttpCallback() {
						@Override
						public void onSuccess(String response) {
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONArray array = new JSONArray(response);
									if (array != null) {
										// price is overwritten on every item, so it ends up
										// holding the last entry's price; any entry of type "3"
										// unlocks the input.
										for (int i = 0; i < array.length(); i++) {
											JSONObject object = (JSONObject) array.get(i);
											String productType = object.optString("productType");
											price = object.optString("productPrice");
											if(productType.equals("3")){
												subtitleLocked = false;
											}
										}
										// Applied once after the loop, whatever was found.
										updateSubtitleState(subtitleLocked);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, int statusCode,	Exception exception) {
							// The input's state is updated here, in onSuccess and in
							// onEventMainThread.
							updateSubtitleState(subtitleLocked);
						}
					});
		}
	}

	/**
	 * A locked input is made non-focusable so taps reach onClick and show the purchase toast;
	 * unlocking makes it focusable and enabled, and onClick then does nothing for it.
	 */
	private void updateSubtitleState(boolean newState) {
		if(newState){
			subtitleInput.setFocusable(false);
			subtitleInput.setOnClickListener(this);
		}else{
			subtitleInput.setFocusable(true);
			subtitleInput.setEnabled(true);
		}
	}

}
