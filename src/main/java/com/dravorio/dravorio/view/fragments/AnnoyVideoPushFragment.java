/*
 * A screen for scheduling a push to chosen friends at a picked day, hour and minute, either as a
 * selected video or as audio (a voice clip recorded by press-and-hold, or a copied local music
 * file, with an optional cropped cover picture). Taps, picker changes, touch events and data
 * coming back from picker screens all become messages to messageHandler, which the host activity
 * also receives in onAttach. For audio, submitPush starts the uploads and resets audioUploaded and
 * coverUploaded. Whichever upload-complete case in the handler runs last sees both flags true and
 * calls ServiceApi.addClockOfVoice. Temporary media files are held in audioRecordFile and
 * localMusicFile and are deleted when the view is destroyed.
 */
package com.dravorio.dravorio.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.model2.AlbumVideo;
import app.model2.UserInfo;
import app.model3.SessionToken;
import app.api.AutoLogin;
import app.api.ServiceApi;
import http.HttpCallback;
import exception.HttpException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import de.greenrobot.event.EventBus;
import android.util.Pair;

import com.dravorio.dravorio.BaseFragment;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.recorder.AudioRecorder;
import com.dravorio.dravorio.recorder.RecordStorage;
import com.dravorio.dravorio.util.GuideQueue;
import com.dravorio.dravorio.util.ImageUtil;
import com.dravorio.dravorio.util.MediaUploader;
import com.dravorio.dravorio.util.MusicLoader;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.AnnoyFriendSelectActivity;
import com.dravorio.dravorio.view.AnnoyListActivity;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.LocalAnnoyMusicActivity;
import com.dravorio.dravorio.view.VideoPushActivity;
import com.dravorio.dravorio.view.VideoSelectActivity;
import com.dravorio.dravorio.widget.ConfirmDialog;
import com.sina.weibo.sdk.utils.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AnnoyVideoPushFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Local message codes 1 to 5. Other cases in handleMessage use literal codes, so those
	 * literals must not reuse these values.
	 */
	private final int MSG_DAY_CHANGED = 1;
	private final int MSG_HOUR_CHANGED = 2;
	private final int MSG_RECORD_PRESSED = 3;
	private final int MSG_RECORD_STOPPED = 4;
	private final int MSG_UPLOAD_FAILED = 5;
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	TextView timeSetText;
	private Button videoTabButton;
	private Button audioTabButton;
	private TextView audioTimeText;
	Button submitButton;
	private View friendSelectLayout;
	private View selectVideoLayout;
	private View selectAudioLayout;
	private View selectPictureLayout;
	private View selectMusicLayout;
	private TextView videoTitleText;
	private ImageView videoPreviewView;
	private TextView selectedUsernameText;
	private TextView listAnnoyText;
	private ImageView undisturbRedFlagView;
	private Activity activity;
	private TextView backText;
	private MediaPlayer mediaPlayer;
	private View localMusicLayout;
	private TextView musicTitleText;
	private ImageView deleteMusicView;
	/**
	 * Private copy of the picked music in the music directory. It is deleted on destroy-view or on
	 * the delete tap, and submitPush rejects having both this and a recording.
	 */
	private File localMusicFile;
	private ImageView selectedImageView;
	// 录制相关
	AudioRecorder audioRecorder;
	/**
	 * Null while no recording exists. When it is non-null, pressing the record button plays the
	 * clip back instead of recording.
	 */
	private File audioRecordFile;
	private ImageView audioRecordView;
	private ImageView deleteRecordView;
	private AnimationDrawable recordingAnimation;
	/**
	 * Counted up by recordTimerTask while recording, or set from a picked track's duration. It is
	 * sent as the audio length when submitting.
	 */
	private int recordedSeconds = 0;
	/**
	 * An empty value means no cover was cropped. submitPush then marks coverUploaded true without
	 * uploading anything.
	 */
	private String coverImagePath="";
	/**
	 * Both flags must be true before addClockOfVoice is called. They are cleared at the start of
	 * each audio submit and after a successful one.
	 */
	private boolean audioUploaded=false;
	private boolean coverUploaded=false;
	private String audioUrl="";
	private String coverImageUrl="";
	private AlbumVideo selectedVideoPush;
	private List<UserInfo> selectedFriends;
	DisplayImageOptions displayImageOptions;
	/**
	 * Static, so the crop output path is computed once and shared by every instance of this
	 * fragment.
	 */
	private static String cropOutputPath = null;
	/**
	 * ACTION_DOWN maps to a press and ACTION_UP to a stop. Returning true consumes the gesture,
	 * which is what lets the ACTION_UP event reach this listener at all.
	 */
	View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				messageHandler.sendEmptyMessage(MSG_RECORD_PRESSED);
				break;
			case MotionEvent.ACTION_UP:
				messageHandler.sendEmptyMessage(MSG_RECORD_STOPPED);
				break;
			}
			return true;
		}
	};

	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DAY_CHANGED:
				// The day picker value: 0 is today and 1 is tomorrow.
				int dayIndex = msg.arg1;
				updateHourPicker(dayIndex);

				break;
			case MSG_HOUR_CHANGED:
				int hour = msg.arg1;
				updateMinutePicker(hour);
				break;
			case MSG_RECORD_PRESSED:
				// If a finished recording exists, a press toggles playback. Otherwise it toggles
				// recording.
				if (audioRecordFile != null) {
					try {
						if (mediaPlayer.isPlaying()) {
							stopRecordingAnimation();
							mediaPlayer.stop();
							// reset puts the player back to idle, which setDataSource needs on the
							// next press.
							mediaPlayer.reset();
							audioRecordView.setImageResource(R.drawable.play);
							
						} else {
							mediaPlayer.setDataSource(audioRecordFile.getAbsolutePath());
							mediaPlayer.prepare();
							mediaPlayer.start();
							startRecordingAnimation();
							
						}
					} catch (Exception ex) {
						Log.e("DravorioLog", "音频播放异常：" + ex.getMessage());
					}

				} else {
					// A press while already recording is treated as a stop, for example when an
					// earlier ACTION_UP was not handled.
					if (audioRecorder.isRecording()) {
						messageHandler.sendEmptyMessage(MSG_RECORD_STOPPED);
					}else{
						recordedSeconds=0;
						//再次开始录音
						startRecordingAnimation();
						audioRecorder.startRecording();
						// Starts the one-second tick that drives recordedSeconds and the time
						// label.
						messageHandler.postDelayed(recordTimerTask, 1000);
					}
				}

				break;
			case MSG_RECORD_STOPPED:
				// ACTION_UP also arrives after a tap that only toggled playback, so the stop runs
				// only while recording and not playing.
				if (!mediaPlayer.isPlaying() && audioRecorder.isRecording()) {
					//停止音频计时器
					messageHandler.removeCallbacks(recordTimerTask);
					//停止录音动画
					stopRecordingAnimation();
					audioRecordFile = audioRecorder.stopRecording();

					// The count comes from timer ticks. A press released after 1.5 s gets one
					// tick, so recordedSeconds is 1 and the clip is discarded.
					if (recordedSeconds < 2) {
						UiUtils.showToast(activity, "录音时间太短~");
						audioRecordView.setImageResource(R.drawable.audio_record_unpress);
						deleteRecordedAudio();
						// Cleared again here because deleteRecordedAudio nulls the field only when
						// the file exists. This way the next press always records anew.
						audioRecordFile=null;
						recordedSeconds=0;
						audioTimeText.setText("按住录音");
						
					} else {
						audioRecordView.setImageResource(R.drawable.play);
						deleteRecordView.setVisibility(View.VISIBLE);
					}

				}
				break;
			case 1014:
				// The obj is assigned even when it is null, which clears the selection. The
				// preview and title are only refreshed for a non-null video.
				selectedVideoPush = (AlbumVideo) msg.obj;
				if (selectedVideoPush != null) {
					ImageLoader.getInstance().displayImage(
							selectedVideoPush.getVideo().getImageUrl(),
							videoPreviewView, displayImageOptions,
							new FadeInImageListener());
					videoTitleText.setText(selectedVideoPush.getForwardTitle());
				}
				break;
			case 1010:
				// Nicknames are joined with commas and the trailing comma is cut, so [A, B] gives
				// "A,B". An empty list leaves the label as it was.
				selectedFriends = (List<UserInfo>) msg.obj;
				if (selectedFriends != null) {
					if (selectedFriends != null
							&& selectedFriends.size() > 0) {
						String usernames = "";
						for (UserInfo friend : selectedFriends) {
							usernames += friend.getNickName() + ",";
						}
						selectedUsernameText.setText(usernames.substring(0,
								usernames.length() - 1));
					}

				}
				break;
			case 1015:
				// Same code as the gallery request in onClick. The picked image's Uri goes
				// straight to cropping.
				Intent galleryData=(Intent)msg.obj;
				if (galleryData != null) {
					Uri uri = galleryData.getData();
					startCropImage(uri);
				}
				break;
			case 1020:
				// Same code as the crop request. The result is read from the file at
				// cropOutputPath rather than from the intent, because the crop is asked to write a
				// file.
				Intent cropData = (Intent) msg.obj;
				if (cropData != null) {
					if (cropOutputPath != null) {
						File file = new File(cropOutputPath);
						if (file.exists()) {
							try {
								Bitmap bitmap = ImageUtil.decodeSampledBitmap(cropOutputPath);
								// 压缩图片备用
								coverImagePath = ImageUtil.saveCompressed(bitmap, 200,activity);
								Bitmap smallBmp = ImageUtil.compressToLimit(bitmap, 20);
								Message.obtain(messageHandler,
										1017, smallBmp)
										.sendToTarget();

								// The full bitmap is recycled only after both derived results have
								// been made from it.
								bitmap.recycle();

							} catch (Exception ex) {
								UiUtils.showToast(activity,
										"Failed select picture");
							}
						}

					}
				}
				break;
			case 1017:
				try {
					// Shows the small preview bitmap. Any failure here is ignored and the old
					// image stays.
					Bitmap bitmap = (Bitmap) msg.obj;
					selectedImageView.setImageBitmap(bitmap);
				} catch (Exception e) {
				}

				break;
			case 1018:
				// Same code as the local music request in onClick. The chosen track arrives as a
				// parcelable MusicInfo under "selected_music".
				Intent musicData=(Intent) msg.obj;
				if (musicData != null) {
					MusicLoader.MusicInfo musicInfo = musicData
							.getParcelableExtra("selected_music");
					File file = new File(musicInfo.getPath());
					if (file.exists()) {
						//先确认SD卡目录存在
						String storagePath = RecordStorage.getMusicDir(activity);
						File dirFile = new File(storagePath);
						if (!dirFile.exists()) {
							dirFile.mkdir();
						}
						String fileName = file.getName();
						String suffix = fileName.substring(fileName.lastIndexOf("."));
						// The name is rebuilt with a timestamp and the original suffix, so
						// "song.mp3" becomes "music_<millis>.mp3".
						fileName = "music_"
								+ Calendar.getInstance().getTimeInMillis()
								+ suffix;
						// The file name is appended directly to the directory string, so that
						// string must end with a separator.
						storagePath += fileName;
						localMusicFile = new File(storagePath);
						//拷贝音频到SD卡保存
						copyFile(file, localMusicFile);
						if (localMusicFile.exists()) {
							// Duration in milliseconds becomes whole seconds, so 185400 gives 185.
							recordedSeconds=musicInfo.getDuration()/1000;
							musicTitleText.setText(musicInfo.getTitle());
							deleteMusicView.setVisibility(View.VISIBLE);
						} else {
							UiUtils.showToast(activity, "咦~找不到文件！被谁偷走啦？");
						}
					} else {
						UiUtils.showToast(activity, "咦~找不到文件！被谁偷走啦？");
					}
				}
				break;
			case 105:
				// Progress only; it is logged and nothing changes.
				Log.i("DravorioLog", "闹你音频上传进度：" + msg.arg1);
				break;

			case 106:
				Log.i("DravorioLog", "闹你音频上传完成：" + msg.arg1);
				// Audio is done and its URL is in obj. The push is submitted here only if the
				// cover is also done; otherwise case 108 will do it.
				audioUploaded=true;
				audioUrl = (String) msg.obj;
				if(coverUploaded&&audioUploaded){
					//提交闹你
					UiUtils.showProgressDialog(activity, "正在提交~");
					// The recording is checked first. submitPush refuses to start when both a
					// recording and a music file are present.
					if(audioRecordFile!=null){
						ServiceApi.addClockOfVoice(activity, getSelectedFriendIds(), audioUrl, audioRecordFile.length(),
								coverImageUrl, recordedSeconds, buildPushTime(), submitCallback);
					}else if(localMusicFile!=null){
						ServiceApi.addClockOfVoice(activity, getSelectedFriendIds(), audioUrl, localMusicFile.length(),
								coverImageUrl, recordedSeconds, buildPushTime(), submitCallback);
					}
					
				}
				
				break;

			case 107:
				Log.i("DravorioLog", "闹你图片上传进度：" + msg.arg1);
				break;

			case 108:
				// Mirrors case 106 for the cover. Whichever of the two arrives second triggers the
				// single submit.
				Log.i("DravorioLog", "闹你图片上传完成：" + msg.arg1);
				coverUploaded=true;
				coverImageUrl=(String)msg.obj;
				if(coverUploaded&&audioUploaded){
					//提交闹你
					UiUtils.showProgressDialog(activity, "正在提交~");
					if(audioRecordFile!=null){
						ServiceApi.addClockOfVoice(activity, getSelectedFriendIds(), audioUrl, audioRecordFile.length(),
								coverImageUrl, recordedSeconds, buildPushTime(), submitCallback);
					}else if(localMusicFile!=null){
						ServiceApi.addClockOfVoice(activity, getSelectedFriendIds(), audioUrl, localMusicFile.length(),
								coverImageUrl, recordedSeconds, buildPushTime(), submitCallback);
					}
					
				}
				
				break;

			case 109:
				 // Closes the upload progress dialog that submitPush opened before showing the
				 // error.
				 UiUtils.dismissProgressDialog();
				 UiUtils.showToast(activity, "抱歉，上传出错了~");

				break;
			// Posted by submitPush when an uploader fails to start. No progress dialog is open yet
			// at that point, so only a toast is shown.
			case MSG_UPLOAD_FAILED:
				UiUtils.showToast(activity, "抱歉，上传出错了~");
			}
		}
	};
	/**
	 * Re-posts itself every second until the stop case removes it with removeCallbacks.
	 */
	Runnable recordTimerTask = new Runnable() {

		@Override
		public void run() {
			recordedSeconds++;
			audioTimeText.setText(recordedSeconds + "'");
			messageHandler.postDelayed(recordTimerTask, 1000);

		}
	};

	@Override
	public int getPageType() {
		    return 5;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The recorder and player belong to the fragment instance, not the view, so they survive
		// view recreation.
		audioRecorder = new AudioRecorder();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resetting on completion leaves the player idle, so the next press can set the
				// data source again.
				mediaPlayer.reset();
				audioRecordView.setImageResource(R.drawable.play);
			}
		});

		// Images are cached on disk only and decoded as RGB_565. The built-in fade is set to 0 ms
		// so that FadeInImageListener controls the fade instead.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.black).showImageOnFail(R.drawable.black)
				.cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(0)).build();
		// Optional arguments can preselect a video. onCreateView then fills in its preview.
		Bundle bundle = getArguments();
		if (bundle != null) {
			selectedVideoPush=(AlbumVideo)bundle.getSerializable("bundle_video_push");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_annoy, container,
				false);
		friendSelectLayout = contentView.findViewById(R.id.rl_friend_select);
		friendSelectLayout.setOnClickListener(this);
		backText=(TextView)contentView.findViewById(R.id.tv_back);
		 Bundle bundle=getArguments();
		 // The back label appears only when the fragment was opened with "is_push_video" true.
		 if(bundle!=null&&bundle.getBoolean("is_push_video", false)){
		 	backText.setVisibility(View.VISIBLE);
		 	backText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(activity!=null){
						activity.finish();
					}
				}
			});
		 }else{
		 	backText.setVisibility(View.GONE);
		 }
		selectPictureLayout=contentView.findViewById(R.id.rl_picture_select);
		selectPictureLayout.setOnClickListener(this);
		// The picture, audio and music sections stay hidden until the audio tab is chosen.
		selectPictureLayout.setVisibility(View.GONE);
		selectedImageView=(ImageView)contentView.findViewById(R.id.imv_selected);
		selectVideoLayout = contentView
				.findViewById(R.id.rl_select_video_layout);
		selectVideoLayout.setVisibility(View.VISIBLE);
		selectAudioLayout = contentView
				.findViewById(R.id.rl_select_audio_layout);
		selectAudioLayout.setVisibility(View.GONE);
		selectMusicLayout = contentView
				.findViewById(R.id.rl_select_music_layout);
		selectMusicLayout.setVisibility(View.GONE);
		listAnnoyText = (TextView) contentView
				.findViewById(R.id.tv_list_annony);
		listAnnoyText.setOnClickListener(this);
		audioRecordView = (ImageView) contentView
				.findViewById(R.id.imv_audio_record);
		audioRecordView.setOnTouchListener(recordTouchListener);
		deleteRecordView = (ImageView) contentView
				.findViewById(R.id.imv_delete);
		deleteRecordView.setOnClickListener(this);
		deleteRecordView.setVisibility(View.GONE);
		audioTimeText = (TextView) contentView.findViewById(R.id.tv_audio_time);
		videoTitleText = (TextView) contentView
				.findViewById(R.id.tv_video_title);
		videoPreviewView = (ImageView) contentView
				.findViewById(R.id.imv_video_preview);
		//如果是视频推送则默认选择一个视频
		if (selectedVideoPush != null) {
			ImageLoader.getInstance().displayImage(
					selectedVideoPush.getVideo().getImageUrl(),
					videoPreviewView, displayImageOptions,
					new FadeInImageListener());
			videoTitleText.setText(selectedVideoPush.getForwardTitle());
		}
		selectVideoLayout.setOnClickListener(this);
		deleteMusicView = (ImageView) contentView
				.findViewById(R.id.imv_delete_music);
		deleteMusicView.setVisibility(View.GONE);
		localMusicLayout = contentView.findViewById(R.id.rl_local_music);
		musicTitleText = (TextView) contentView
				.findViewById(R.id.tv_add_music);
		localMusicLayout.setOnClickListener(this);
		deleteMusicView.setOnClickListener(this);
		undisturbRedFlagView = (ImageView) contentView
				.findViewById(R.id.imv_red_flag_annoy_fragment);
		selectedUsernameText = (TextView) contentView
				.findViewById(R.id.tv_selected_username);
		selectedUsernameText.setText("");
		timeSetText = (TextView) contentView.findViewById(R.id.tv_time_set);
		dayPicker = (NumberPicker) contentView
				.findViewById(R.id.number_picker_day);
		hourPicker = (NumberPicker) contentView
				.findViewById(R.id.number_picker_hour);
		minutePicker = (NumberPicker) contentView
				.findViewById(R.id.number_picker_minute);
		// Each picker gets the custom divider through reflection; see applyDividerDrawable.
		applyDividerDrawable(dayPicker);
		applyDividerDrawable(hourPicker);
		applyDividerDrawable(minutePicker);
		// Two entries, index 0 and 1, which buildPushTime and updateMinutePicker read as today and
		// tomorrow.
		String[] dayDisplayArray = new String[] { "今天", "明天" };
		dayPicker.setDisplayedValues(dayDisplayArray);
		dayPicker.setMaxValue(1);
		dayPicker.setMinValue(0);
		dayPicker.setFocusable(true);
		dayPicker.setFocusableInTouchMode(true);
		dayPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {
						Message msg = new Message();
						msg.what = MSG_DAY_CHANGED;
						msg.arg1 = newVal;
						messageHandler.sendMessage(msg);
					}
				});
		// Captured once as a final value so the hour listener below can turn a picker index back
		// into an hour.
		final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The list runs from the current hour to 23, so at 21:xx it holds three entries: 21, 22
		// and 23.
		String[] hourDisplayArray = new String[24 - hour];
		for (int i = 0; i < hourDisplayArray.length; i++) {
			hourDisplayArray[i] = (hour + i) + "时";
		}
		hourPicker.setDisplayedValues(hourDisplayArray);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(hourDisplayArray.length - 1);
		hourPicker.setFocusable(true);
		hourPicker.setFocusableInTouchMode(true);
		hourPicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker,
							int oldVal, int newVal) {
						// the hour list starts at the hour the view was created
						int selectedHour = hour + newVal;
						Message msg = new Message();
						msg.what = MSG_HOUR_CHANGED;
						msg.arg1 = selectedHour;
						messageHandler.sendMessage(msg);

					}
				});

		int minute = Calendar.getInstance().get(Calendar.MINUTE);
		// The list runs from the current minute to 59, so at minute 45 it has 59 - 45 + 1 = 15
		// entries.
		String[] minuteDisplayArray = new String[59 - minute + 1];
		for (int i = 0; i < minuteDisplayArray.length; i++) {
			minuteDisplayArray[i] = (minute + i) + "分";
		}
		minutePicker.setDisplayedValues(minuteDisplayArray);
		minutePicker.setMaxValue(minuteDisplayArray.length - 1);
		minutePicker.setMinValue(0);
		minutePicker.setFocusable(true);
		minutePicker.setFocusableInTouchMode(true);
		// Blocking focus for child views keeps the picker's text field from taking focus, so
		// values change only by scrolling.
		dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		videoTabButton = (Button) contentView
				.findViewById(R.id.btn_tab_video_record);
		// The video tab starts selected. submitPush chooses its path from this button's selected
		// state.
		videoTabButton.setSelected(true);
		videoTabButton.setOnClickListener(this);
		audioTabButton = (Button) contentView
				.findViewById(R.id.btn_tab_audio_record);
		audioTabButton.setOnClickListener(this);
		submitButton = (Button) contentView.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		return contentView;
	}
	
	/**
	 * Shows the red flag when the stored undisturb set exists and is non-empty, and hides it
	 * otherwise.
	 */
	private void updateUndisturbBadge(){
		SharedPreferences sharedPreferences = activity
				.getSharedPreferences("dravorio_local_data",
						Context.MODE_PRIVATE);
		Set<String> undisturbCache = sharedPreferences
				.getStringSet("annoy_undisturb_cache",
						null);
		if (undisturbCache != null && undisturbCache.size() > 0) {
			undisturbRedFlagView.setVisibility(View.VISIBLE);
		}else{
			undisturbRedFlagView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * EventBus delivers SessionToken events here on the main thread while the fragment is
	 * registered, which lasts from onResume to onPause.
	 */
	public void onEventMainThread(SessionToken event) {
		updateUndisturbBadge();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The guard stops a double registration, because EventBus rejects registering the same
		// subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		updateUndisturbBadge();
		new GuideQueue(getActivity()).addStep(new Pair<String, Integer>("guide_8",R.drawable.guide_8)).start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Looks up NumberPicker's private divider field by name and swaps in the app's drawable. If no
	 * such field exists, the loop ends and the picker keeps its default.
	 */
	private void applyDividerDrawable(NumberPicker picker) {
		java.lang.reflect.Field[] pickerFields = NumberPicker.class
				.getDeclaredFields();
		for (java.lang.reflect.Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(picker, getResources()
							.getDrawable(R.drawable.numberpicker_divier));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Today's list starts at the current hour, while tomorrow's is the full 0 to 23. A
	 * MSG_HOUR_CHANGED message is then posted with the first hour shown so that the minutes are
	 * rebuilt as well.
	 */
	private void updateHourPicker(int dayIndex) {
		Message msg = new Message();
		msg.what = MSG_HOUR_CHANGED;
		String[] hourDisplayArray = null;
		int hour = 0;
		if (dayIndex == 0) {
			hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			hourDisplayArray = new String[24 - hour];
			for (int i = 0; i < hourDisplayArray.length; i++) {
				hourDisplayArray[i] = (hour + i) + "时";
			}
			msg.arg1 = hour;
		} else {
			hourDisplayArray = new String[24];
			for (int i = 0; i < hourDisplayArray.length; i++) {
				hourDisplayArray[i] = i + "时";
			}
			msg.arg1 = 0;
		}
		int maxValue = hourPicker.getMaxValue();
		// NumberPicker requires the displayed array to cover min..max. When the list grows (for
		// example from 3 to 24 entries) the array is set before the max; when it shrinks, the max
		// is lowered first.
		if (hourDisplayArray.length > maxValue) {
			hourPicker.setMinValue(0);
			// The value is reset to 0 before the range changes, so it can never fall outside the
			// new range.
			hourPicker.setValue(0);
			hourPicker.setDisplayedValues(hourDisplayArray);
			hourPicker.setMaxValue(hourDisplayArray.length - 1);
		} else {
			hourPicker.setMinValue(0);
			hourPicker.setValue(0);
			hourPicker.setMaxValue(hourDisplayArray.length - 1);
			hourPicker.setDisplayedValues(hourDisplayArray);

		}

		messageHandler.sendMessage(msg);

	}

	/**
	 * Builds the full 0 to 59 list unless the day is today and the given hour is not later than
	 * the current hour.
	 */
	private void updateMinutePicker(int hour) {

		int day = dayPicker.getValue();

		int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String[] minuteDisplayArray = null;
		// At 14:37 today, hour 14 gives 23 entries (37 to 59), while hour 15 gives all 60.
		if (day != 1 && currentHour >= hour) {
			int minute = Calendar.getInstance().get(Calendar.MINUTE);
			minuteDisplayArray = new String[60 - minute];

			for (int i = 0; i < minuteDisplayArray.length; i++) {
				minuteDisplayArray[i] = (minute + i) + "分";
			}
		} else {
			minuteDisplayArray = new String[60];
			for (int i = 0; i < minuteDisplayArray.length; i++) {
				minuteDisplayArray[i] = i + "分";
			}
		}

		// Same ordering rule as in updateHourPicker, so the displayed array always covers the
		// range.
		int maxValue = minutePicker.getMaxValue();
		if (minuteDisplayArray.length > maxValue) {
			minutePicker.setMinValue(0);
			minutePicker.setValue(0);
			minutePicker.setDisplayedValues(minuteDisplayArray);
			minutePicker.setMaxValue(minuteDisplayArray.length - 1);
		} else {
			minutePicker.setMinValue(0);
			minutePicker.setValue(0);
			minutePicker.setMaxValue(minuteDisplayArray.length - 1);
			minutePicker.setDisplayedValues(minuteDisplayArray);

		}
	}

	/**
	 * Nulling the field makes repeated stops do nothing.
	 */
	private void stopRecordingAnimation() {
		if (recordingAnimation != null) {
			recordingAnimation.stop();
			recordingAnimation = null;
		}
	}

	/**
	 * The cast requires the recording_anim drawable to be an AnimationDrawable, or this throws.
	 */
	private void startRecordingAnimation() {
		 audioRecordView.setImageResource(R.drawable.recording_anim);
		 recordingAnimation = (AnimationDrawable) audioRecordView.getDrawable();
		 recordingAnimation.start();
	}

	/**
	 * Stops any playback before deleting. It returns true whenever an existing recording was
	 * found, and clears the field in that case only.
	 */
	private boolean deleteRecordedAudio() {
		boolean deleted=false;
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		if (audioRecordFile != null&&audioRecordFile.exists()) {
			deleted=audioRecordFile.delete();
			audioRecordFile = null;
			deleted=true;
		}
		return deleted;
	}
	
	/**
	 * Returns true and clears the field only when the copied music file existed.
	 */
	private boolean deleteLocalMusic() {
		boolean deleted=false;
		if (localMusicFile != null && localMusicFile.exists()) {
			localMusicFile.delete();
			localMusicFile = null;
			deleted=true;
		}
		return deleted;
	}
	
	/**
	 * Results for startActivityForResult calls made on the activity go to the activity, not here.
	 * The handler cases keyed by those request codes are where picked data is used.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * Copies the whole source in one channel transfer from offset 0. I/O errors are only printed,
	 * so callers must check the target afterwards.
	 */
	public void copyFile(File sourceFile,File targetFile){
	        FileInputStream input=null;
	        FileOutputStream output=null;
	        FileChannel inputChannel = null;
	        FileChannel outputChannel =null;
	        try {
	            input=new FileInputStream(sourceFile);
	            output=new FileOutputStream(targetFile);
	            inputChannel = input.getChannel();
	            outputChannel = output.getChannel();
	            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }finally{
	            try {
	                if (input != null) input.close();
	                if (inputChannel != null) inputChannel.close();
	                if (output != null) output.close();
	                if (outputChannel != null) outputChannel.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }

	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		if (activity instanceof HomeActivity) {
			((HomeActivity) activity).setResultHandler(messageHandler);
		}else if(activity instanceof VideoPushActivity){
			((VideoPushActivity) activity).setHandler(messageHandler);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 销毁录制的音频文件
		this.deleteRecordedAudio();
		//删除音频文件
		this.deleteLocalMusic();
	}

	/**
	 * Shows only the video section. Its selected state sends submitPush down the video path.
	 */
	private void selectVideoTab() {
		videoTabButton.setSelected(true);
		audioTabButton.setSelected(false);
		selectAudioLayout.setVisibility(View.GONE);
		selectVideoLayout.setVisibility(View.VISIBLE);
		selectPictureLayout.setVisibility(View.GONE);
		selectMusicLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the recording, picture and music sections together and hides the video section.
	 */
	private void selectAudioTab() {
		videoTabButton.setSelected(false);
		audioTabButton.setSelected(true);
		selectAudioLayout.setVisibility(View.VISIBLE);
		selectVideoLayout.setVisibility(View.GONE);
		selectPictureLayout.setVisibility(View.VISIBLE);
		selectMusicLayout.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Joins user ids with commas and cuts the trailing one, so ids 3 and 8 give "3,8". No friends
	 * gives an empty string.
	 */
	private String getSelectedFriendIds() {
		StringBuffer sb = new StringBuffer();
		if(selectedFriends!=null&&selectedFriends.size()>0){
			for (UserInfo friend : selectedFriends) {
				sb.append(friend.getUserId() + ",");
			}
		}
		String ids = sb.toString();
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		return ids;
	}

	/**
	 * The date comes from the calendar, plus one day for tomorrow. The hour and minute come from
	 * the pickers' displayed text with the unit characters stripped.
	 */
	private String buildPushTime() {
		Calendar calendar = Calendar.getInstance();
		int dayIndex = dayPicker.getValue();
		// Day index 1 is tomorrow, which may be in the next month or year.
		if (dayIndex == 1) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The picker values are indexes into lists that may start at the current hour or minute,
		// so the displayed text is read instead of the index.
		String hour = hourPicker.getDisplayedValues()[hourPicker.getValue()];
		String minute = minutePicker.getDisplayedValues()[minutePicker
				.getValue()];
		hour = hour.replace("时", "");
		minute = minute.replace("分", "");

		// Fields are not zero-padded, so hour 9 and minute 5 give " 9:5:00" after the date.
		return year + "-" + month + "-" + day + " " + hour + ":" + minute
				+ ":00";
	}
	
	private void submitPush(){
		// The video path submits right away, while the audio path first uploads its files.
		if(videoTabButton.isSelected()){
			if(selectedFriends==null||selectedFriends.size()==0){
				UiUtils.showAlertDialog(activity, "您还没有选择好友哦~",
						"请选择好友");
				return;
			}
			if(selectedVideoPush==null){
				UiUtils.showAlertDialog(activity, "您还没有选择视频哦~",
						"请选择视频");
				return;
			}
			String pushTime=buildPushTime();
			// The network is checked only on this path. The audio path relies on the uploaders to
			// report failures.
			if(NetworkHelper.isNetworkAvailable(activity)){
				UiUtils.showProgressDialog(activity, "正在提交~");
				ServiceApi.addClockOfVideo(activity, getSelectedFriendIds(),
						selectedVideoPush.getId(), pushTime, submitCallback);
			}else {
				UiUtils.showToast(activity, "当前无网络可用，请检查网络连接");
			}
		}else {
			if(selectedFriends==null||selectedFriends.size()==0){
				UiUtils.showAlertDialog(activity, "您还没有选择好友哦~",
						"请选择好友");
				return;
			}
			
			// Exactly one audio source must be present: neither or both is rejected.
			if(audioRecordFile==null&&localMusicFile==null){
				UiUtils.showAlertDialog(activity, "您还没有录制音频或者选择音频文件哦~",
						"温馨提示");
				return;
			}
			
			if(audioRecordFile!=null&&localMusicFile!=null){
				//只能选择一个
				UiUtils.showAlertDialog(activity, "录制音频和本地音乐只能选择一个哦~",
						"温馨提示");
				return;
			}
			if(audioRecordFile!=null){
				//检测录制文件
				if(!audioRecordFile.exists()){
					UiUtils.showAlertDialog(activity, "音频文件读取失败，请重新录制~",
							"温馨提示");
					return;
				}
			}
			
			if(localMusicFile!=null){
				//检测文件
				if(!localMusicFile.exists()){
					UiUtils.showAlertDialog(activity, "本地音频文件读取失败，请重新选择~",
							"温馨提示");
					return;
				}
			}
			
			// A new submit waits for its own uploads, whatever an earlier failed one left.
			audioUploaded=false;
			coverUploaded=false;
			// Each uploader is given messageHandler. The actual submit happens later in the
			// handler, once both upload flags are true.
			if(audioRecordFile!=null){
				try {
					MediaUploader uploader=new MediaUploader(messageHandler, MediaUploader.MediaType.Audio);
					uploader.startUpload(audioRecordFile.getAbsolutePath());
				} catch (Exception e) {
					Log.e("DravorioLog", e.getMessage(), e);
					messageHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
					return;
				}
			}
			
			if(localMusicFile!=null){
				try {
					MediaUploader uploader=new MediaUploader(messageHandler, MediaUploader.MediaType.Audio);
					uploader.startUpload(localMusicFile.getAbsolutePath());
				} catch (Exception e) {
					Log.e("DravorioLog", e.getMessage(), e);
					messageHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
					return;
				}
			}
			
			if(coverImagePath != null && coverImagePath.trim().length() > 0){
				try {
					MediaUploader uploader=new MediaUploader(messageHandler, MediaUploader.MediaType.Picture);
					uploader.startUpload(coverImagePath);
				} catch (Exception e) {
					Log.e("DravorioLog", e.getMessage(), e);
					messageHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
					return;
				}	
			}else{
				// With no cover, the flag is set directly, so audio completion alone triggers the
				// submit with coverImageUrl as it stands.
				this.coverUploaded = true;
			}
			// Dismissed either by submitCallback or by the handler's error case.
			UiUtils.showProgressDialog(activity, "正在上传音频文件");
			
		}
	}
	
	/**
	 * Shared by the video submit and both voice submit calls.
	 */
	private HttpCallback submitCallback=new HttpCallback() {

		@Override
		public void onFailure(HttpException exception, int errCode, Exception e) {
			UiUtils.dismissProgressDialog();
			UiUtils.showToast(activity, "提交失败:"+e.getMessage());
			// A 401 response starts an automatic login after the failure toast.
			if (errCode == 401) {
				AutoLogin.autoLogin(activity);
			}
		}

		@Override
		public void onSuccess(String response) {
			UiUtils.dismissProgressDialog();
			UiUtils.showToast(activity, "提交成功");
			// Simulates a tap on the list label, which opens the list screen.
			listAnnoyText.performClick();
			// Both flags are reset on success and again when the next audio submit starts its
			// uploads, so that push waits for fresh uploads before submitting.
			audioUploaded=false;
			coverUploaded=false;
		}
	}; 
	
	/**
	 * The 1:1, 680x680 crop is written to a fixed temp file. The result comes back under request
	 * code 1020.
	 */
	private void startCropImage(Uri uri) {
		// The output directory is created once and the path is cached in the static field.
		if (cropOutputPath == null) {
			String path = RecordStorage.getBaseDir(activity);
			path += "/image/";
			File pathFile = new File(path);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			cropOutputPath = path + "dravorio_crop_tmp.jpg";
		}
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(uri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("outputX", 680);
		cropIntent.putExtra("outputY", 680);
		cropIntent.putExtra("return-data", true);
		cropIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		cropIntent.putExtra("noFaceDetection", true);

		File cropFile = new File(cropOutputPath);
		// The old temp file is deleted so that the existence check in case 1020 reflects only this
		// crop.
		if (cropFile.exists()) {
			cropFile.delete();
		}
		cropIntent
				.putExtra("output", Uri.fromFile(cropFile));
		// This overwrites the earlier "return-data" value, so the crop result comes back as a
		// file, not as intent data.
		cropIntent.putExtra("return-data", false);
		activity.startActivityForResult(cropIntent, 1020);
	}

	/**
	 * The URI list is static, so an image fades in only the first time its URI is loaded anywhere
	 * in the process.
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {

		final static List<String> displayedImageUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImageUris.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImageUris.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_picture_select:
			// A gallery pick whose result is handled by the handler case keyed 1015.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_PICK); 
			  //开启Pictures画面Type设定为image
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
            //取得相片后返回本画面
			activity.startActivityForResult(intent, 1015);
			break;
		case R.id.imv_delete:
			// deleteRecordedAudio returns false when the file is already gone. The second branch
			// still resets the button for that case.
			if (this.deleteRecordedAudio()) {
				deleteRecordView.setVisibility(View.GONE);
				audioRecordView.setImageResource(R.drawable.audio_record_unpress);
				audioTimeText.setText("按住录音");
			} else if (audioRecordFile != null
					&& !audioRecordFile.exists()) {
				deleteRecordView.setVisibility(View.GONE);
				audioRecordView.setImageResource(R.drawable.audio_record_unpress);
				audioTimeText.setText("按住录音");
				audioRecordFile = null;
			}
			break;
		case R.id.rl_friend_select:
			Intent friendSelectIntent=new Intent();
			friendSelectIntent.setClass(activity, AnnoyFriendSelectActivity.class);
			if (selectedFriends != null) {
				// The current selection is passed so the selection screen can show it. The extra
				// key is used exactly as written.
				friendSelectIntent.putExtra("selefcted_user", (Serializable) selectedFriends);
			}
			if(activity!=null){
				activity.startActivityForResult(friendSelectIntent, 1007);
			}
			break;
		case R.id.btn_tab_video_record:
			// Playback is stopped before leaving the audio tab so it cannot keep running while
			// hidden.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				audioRecordView.setImageResource(R.drawable.play);
			}
			selectVideoTab();
			break;
		case R.id.btn_tab_audio_record:
			selectAudioTab();
			break;
		case R.id.tv_list_annony:
			Intent annoyListIntent = new Intent(activity, AnnoyListActivity.class);
			this.startActivity(annoyListIntent);
			break;

		case R.id.rl_local_music:
			activity.startActivityForResult(new Intent(activity,LocalAnnoyMusicActivity.class), 1018);
			break;
		case R.id.imv_delete_music:
			deleteLocalMusic();
			musicTitleText.setText("添加音乐");
			deleteMusicView.setVisibility(View.GONE);
			// Cleared explicitly because deleteLocalMusic leaves the field set when the file no
			// longer exists.
			localMusicFile = null;
			break;
		case R.id.rl_select_video_layout:
			Intent intentSelectVideo=new Intent();
			intentSelectVideo.setClass(activity, VideoSelectActivity.class);
			activity.startActivityForResult(intentSelectVideo, 1011);
			break;
		case R.id.btn_submit:
			// submitPush runs only after the user confirms in the dialog.
			UiUtils.showConfirmDialog(activity, "请确认您的操作~",new ConfirmDialog.OnConfirmListener() {
				@Override
				public void onConfirm() {
					submitPush();
				}
			});
			
			break;

		default:
			break;
		}
	}

}
