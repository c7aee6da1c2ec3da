/*
 * Plays one video in a screen-width square and scrolls viewer comments across it as danmaku.
 * onCreate reads the intent extras and wires the TextureVideoView click and state listeners, which
 * switch the play icon, the wait spinner and the progress bar. It also prepares an empty danmaku
 * view. When a video id is present, messageHandler fetches the comment list, then re-posts itself
 * every 800 ms to show one comment per tick, cycling through at most ten. Comments posted through
 * EventBus for the same video join that cycle, and when isAnnoy is set a confirm button sends the
 * clockId extra to the server.
 */
package com.dravorio.dravorio.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ServiceApi;
import app.model2.VideoReplyComment;
import app.model3.KeyValue;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.SubtitleTextView;
import com.dravorio.dravorio.widget.TextureVideoView;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import exception.HttpException;
import http.HttpProgress;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class VideoPlayActivity extends DravorioBaseActivity implements View.OnClickListener {
	private TextView backView;
	private String videoPath;
	private ImageView playIcon;
	private TextureVideoView videoView;
	ProgressBar waitProgress;
	private ImageView previewImage;
	private String firstFrameImagePath;
	ProgressBar progressBar;
	DisplayImageOptions displayOptions;
	boolean autoPlay = false;
	boolean autoFinish = false;

	SubtitleTextView subtitleView;
	private String subtitle;

	Button danmuControlButton;

	IDanmakuView danmakuView;// 弹幕控件
	private BaseDanmakuParser danmakuParser;
	private DanmakuContext danmakuContext;

	String clockId;
	String videoId;
	boolean isAnnoy = false;
	Button confirmButton;

	/**
	 * Null until the first comment load or EventBus comment arrives; trimDanmakuList keeps it at
	 * ten entries or fewer, and the 800 ms ticker on the main thread reads it.
	 */
	CopyOnWriteArrayList<VideoReplyComment> danmakuList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flags are added before super.onCreate and setContentView, so the activity opens full
		// screen, can show over the lock screen, turns the screen on and keeps it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_video_play);

		// The preview shows a black drawable while loading and on failure, uses the disk cache
		// only, and decodes to RGB_565 to halve bitmap memory; the displayer's fade is 0 because
		// FadeInImageListener runs the fade itself.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.black)
			.showImageOnFail(R.drawable.black).cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(0)).build();

		videoPath = getIntent().getStringExtra("video_path");
		videoId = getIntent().getStringExtra("video_id");
		firstFrameImagePath = getIntent().getStringExtra("first_frame_image_path");
		autoPlay = getIntent().getBooleanExtra("auto_play", false);
		autoFinish = getIntent().getBooleanExtra("auto_finish", false);
		subtitle = getIntent().getStringExtra("subtitle");
		isAnnoy = getIntent().getBooleanExtra("isAnnoy", false);

		backView = (TextView)findViewById(R.id.tv_back);
		backView.setOnClickListener(this);

		confirmButton = (Button)findViewById(R.id.btn_confirm);
		// The confirm button shows only for isAnnoy playback and is set to half the screen width,
		// e.g. 540 px on a 1080 px display; clockId is read only in this branch, so it stays null
		// otherwise.
		if (isAnnoy) {
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(this);
			int halfScreen = getResources().getDisplayMetrics().widthPixels / 2;
			confirmButton.getLayoutParams().width = halfScreen;

			clockId = getIntent().getStringExtra("clockId");
		} else { // 普通视频播放
			confirmButton.setVisibility(View.GONE);
		}

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		videoView = (TextureVideoView) findViewById(R.id.preview_video);
		videoView.setOnClickListener(videoClickListener);
		videoView.setOnStateChangeListener(videoStateListener);
		videoView.setOnStateChangeListener(videoStateListener);
		// The video container is made square at the screen width, so a 1080 px wide display gets a
		// 1080 x 1080 area.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.preview_video_parent)).getLayoutParams();
		layoutParams.width = metric.widthPixels;
		layoutParams.height = metric.widthPixels;
		findViewById(R.id.preview_video_parent).setLayoutParams(layoutParams);
		
		playIcon = (ImageView)findViewById(R.id.previre_play);

		previewImage = (ImageView)findViewById(R.id.imv_preview);
		ImageLoader.getInstance().displayImage(firstFrameImagePath, previewImage, displayOptions, new FadeInImageListener());

		waitProgress = (ProgressBar)findViewById(R.id.waitPlayPrograss);
		progressBar = (ProgressBar)findViewById(R.id.progress_progressbar);
		subtitleView = (SubtitleTextView)findViewById(R.id.textViewSubtitle);

		danmuControlButton = (Button)findViewById(R.id.btn_danmu_ctrl);
		danmuControlButton.setOnClickListener(this);
		// The danmaku preference defaults to true when it was never saved; the button's selected
		// state carries it, and message 6 later uses that state to show or hide the danmaku view.
		boolean show = getSharedPreferences("app_login_cache", Context.MODE_PRIVATE).getBoolean("danmu_show", true);
		if (show) {
			danmuControlButton.setSelected(true);
		} else {
			danmuControlButton.setSelected(false);
		}
		// Right-to-left scrolling comments are limited to five lines and may overlap.
		HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
		maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5);// 最大显示5行
		HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
		overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
		overlappingEnablePair.put(5, false);
		danmakuView = (IDanmakuView) findViewById(R.id.sv_danmaku);
		danmakuContext = DanmakuContext.create();
		// The stroke style is set here, but DanmakuBackgroundRenderer draws no stroke and paints a
		// rounded background instead.
		danmakuContext.setDanmakuStyle(IDisplayer.DANMAKU_STYLE_STROKEN, new float[]{3.0f}).setDuplicateMergingEnabled(false)
				.setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f).setCacheStuffer(new DanmakuBackgroundRenderer(),null)
				.setMaximumLines(maxLinesPair)
				.preventOverlapping(overlappingEnablePair);
		if (danmakuView != null) {
			// The parser starts empty, and showDanmaku later adds every comment one at a time.
			danmakuParser = createDanmakuParser(null);
			danmakuView.setCallback(new DrawHandler.Callback() {
				@Override
				public void prepared() {
					// Rendering starts once the view has prepared the empty parser.
					danmakuView.start();
				}
				@Override
				public void updateTimer(DanmakuTimer timer) {}
				@Override
				public void danmakuShown(BaseDanmaku danmaku) {}
				@Override
				public void drawingFinished() {}
			});
			danmakuView.prepare(danmakuParser, danmakuContext);
			danmakuView.showFPS(false);
			danmakuView.enableDanmakuDrawingCache(true);
		}
		MiscUtils.showSubtitle(subtitleView, subtitle);
		
		// Comments load only when a video id was passed, and message 6 handles them on the main
		// thread.
		if (!TextUtils.isEmpty(videoId)) {
			messageHandler.sendEmptyMessage(6);
		}
	}

	/**
	 * 修剪弹幕列表
	 */
	private void trimDanmakuList(CopyOnWriteArrayList<VideoReplyComment> list) {
		// Drops the oldest entry and recurses until ten remain, e.g. a 13-item list loses its
		// first three entries.
		if (list.size() > 10) {
			list.remove(0);
			trimDanmakuList(list);
		}
	}
	
	/**
	 * 创建弹幕解析器
	 */
	private BaseDanmakuParser createDanmakuParser(InputStream stream) {
        // A null stream yields a parser with an empty Danmakus set; onCreate always passes null.
        if (stream == null) {
             return new BaseDanmakuParser() {
                 @Override
                 protected Danmakus parse() {
                     return new Danmakus();
                 }
             };
        }

        // This is a Bilibili-format loader. On IllegalDataException the error is only printed, and
        // the parser still loads whatever data source the loader holds.
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
        try {
        	loader.load(stream);
        } catch (IllegalDataException e) {
        	e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        parser.load(loader.getDataSource());

        return parser;
    }
 
	/**
	 * Parses the response into danmakuList, keeps the newest ten and starts the ticker at index 0
	 * after 500 ms. Parse errors and request failures are ignored and leave the danmaku view
	 * empty.
	 */
	private HttpCallback danmakuLoadCallback = new HttpCallback() {

		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				danmakuList = VideoReplyComment.parseList(jsonObject);
				trimDanmakuList(danmakuList);
				Message message = Message.obtain();
				message.what = 7;
				message.arg2 = 0;
				messageHandler.sendMessageDelayed(message, 500);
			} catch (Exception e) {}
		}

		@Override
		public void onFailure(HttpException error, int statusCode, Exception exception) {

		}
	};

	/**
	 * Main-thread handler for comments: message 6 reloads the list, and message 7 is a
	 * self-reposting tick whose arg2 is the index of the comment to show.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6: // 加载弹幕
				// On reload, pending ticks are cancelled and the current comments cleared, so the
				// old cycle does not keep running beside the new one.
				if (danmakuList != null) {
					messageHandler.removeMessages(7);
					danmakuList.clear();
					danmakuView.removeAllDanmakus();
				}

				// videoId must be a decimal long, since Long.valueOf throws NumberFormatException
				// otherwise.
				ServiceApi.getUserVideoCommentList(VideoPlayActivity.this, Long.valueOf(videoId), danmakuLoadCallback);
				
				if (!danmuControlButton.isSelected()) {
					danmakuView.setVisibility(View.GONE);
				} else {
					danmakuView.setVisibility(View.VISIBLE);
				}
				break;
			case 7: // 定时器, 间隔显示弹幕
				// After onDestroy nulls danmakuView, the else branch cancels any remaining ticks
				// and the loop ends.
				if (danmakuList != null && danmakuView != null) {
					int index = msg.arg2;
					if (danmakuList.size() == 0) { // 无弹幕
						break;
					} else if (index < danmakuList.size()){
						showDanmaku(danmakuList.get(index).getCommentTitle());
						Message nextTick = Message.obtain();
						nextTick.what = 7;
						nextTick.arg2 = ++index;
						messageHandler.sendMessageDelayed(nextTick, 800);
					} else { //index >= danmakuList.size()
						showDanmaku(danmakuList.get(0).getCommentTitle());
						Message nextTick = Message.obtain();
						nextTick.what = 7;
						nextTick.arg2 = 1;
						messageHandler.sendMessageDelayed(nextTick, 800);
					}
				} else {
					messageHandler.removeMessages(7);
				}
				break;
			}
		}

	};

	// 点击视频切换播放状态
	private View.OnClickListener videoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextureVideoView view = (TextureVideoView) v;
			// A tap acts according to the player state: INIT or RELEASE starts playback of
			// videoPath and shows the wait spinner, PAUSE resumes, PLAYING pauses and PREPARING
			// stops. Any other state does nothing.
			if (view.getState() == TextureVideoView.PlayState.INIT || view.getState() == TextureVideoView.PlayState.RELEASE) {
				if (autoFinish) {
					view.play(videoPath, false);
				} else {
					view.play(videoPath);
				}
				waitProgress.setVisibility(View.VISIBLE);
				playIcon.setVisibility(View.GONE);
			} else if (view.getState() == TextureVideoView.PlayState.PAUSE) {
				view.resume();
				waitProgress.setVisibility(View.GONE);
				playIcon.setVisibility(View.GONE);
			} else
			if (view.getState() == TextureVideoView.PlayState.PLAYING) {
				view.pause();
				waitProgress.setVisibility(View.GONE);
				playIcon.setVisibility(View.VISIBLE);
			} else
			if (view.getState() == TextureVideoView.PlayState.PREPARING) {
				view.stop();
				waitProgress.setVisibility(View.GONE);
				playIcon.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Keeps the play icon, the wait spinner and the progress bar in step with the player's
	 * callbacks.
	 */
	TextureVideoView.VideoStateListener videoStateListener = new TextureVideoView.VideoStateListener() {

		@Override
		public void onVideoReset(SurfaceTexture surfaceTexture) {
			videoView.stop();
			waitProgress.setVisibility(View.GONE);
			playIcon.setVisibility(View.VISIBLE);
			// Resets the bar to empty after a reset.
			progressBar.setMax(1);
			progressBar.setProgress(0);
		}

		@Override
		public void onPlaying() {
			waitProgress.setVisibility(View.GONE);
			playIcon.setVisibility(View.GONE);
		}

		@Override
		public void onPreparing() {
			waitProgress.setVisibility(View.VISIBLE);
			playIcon.setVisibility(View.GONE);
		}

		@Override
		public void onProgressChanged(int max, int progress) {
			progressBar.setMax(max);
			progressBar.setProgress(progress);
		}

		@Override
		public void onVideoError() {
			// Any exception while resetting the views is swallowed.
			try {
				progressBar.setMax(1);
				progressBar.setProgress(0);
				waitProgress.setVisibility(View.GONE);
				playIcon.setVisibility(View.VISIBLE);
			} catch (Exception e) {}
		}

		@Override
		public void onAutoPlay() {
			if (autoPlay) {
				// This goes through videoClickListener, so autoplay starts playback only from the
				// INIT or RELEASE state.
				videoView.performClick();
			}
		}

		@Override
		public void onVideoCompleted() {
			// With autoFinish, the activity closes when the video ends.
			if (autoFinish) {
				finish();
			}
		}

		@Override
		public void onVideoRelease() {
			
		}

		@Override
		public void onPaused() {
			waitProgress.setVisibility(View.GONE);
			playIcon.setVisibility(View.VISIBLE);
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) 
		{
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.btn_confirm:
			// Nothing is sent when no clockId came with the intent.
			if (!TextUtils.isEmpty(clockId)) {
				ServiceApi.noticeGetClock(getApplicationContext(), clockId, sendFeedbackCallback);
			}
			break;
		case R.id.btn_danmu_ctrl:
			// Toggles the danmaku visibility and saves it under the preference key read in
			// onCreate; commit writes synchronously.
			danmuControlButton.setSelected(!danmuControlButton.isSelected());
			if (danmuControlButton.isSelected()) {
				danmakuView.setVisibility(View.VISIBLE);
			} else {
				danmakuView.setVisibility(View.GONE);
			}
			SharedPreferences sharedPreferences = getSharedPreferences("app_login_cache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("danmu_show", danmuControlButton.isSelected());
			editor.commit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The confirm button's listener is removed while the request runs (onProgress) and after
	 * success, so the notice goes out once. A failure re-attaches the listener so the user can tap
	 * again.
	 */
	HttpCallback sendFeedbackCallback = new HttpCallback() {

		@Override
		public void onFailure(HttpException error, int statusCode, Exception exception) {
			confirmButton.setOnClickListener(VideoPlayActivity.this);
			UiUtils.showToast(VideoPlayActivity.this, "正在发送反馈信息...");
		}

		@Override
		public void onSuccess(String response) {
			confirmButton.setOnClickListener(null);
			confirmButton.setText("已通知对方");
			confirmButton.setBackgroundColor(0);
		}
		
		@Override
		public void onProgress(HttpProgress data) {
			confirmButton.setOnClickListener(null);
		}
	};

	/**
	 * EventBus calls this on the main thread. The KeyValue key holds the comment text and the
	 * value holds its video id, and comments for another video, or sent while danmaku are off, are
	 * dropped.
	 */
	public void onEventMainThread(KeyValue keyValue) {
		String comment = keyValue.getKey(); //评论
		String videoId = keyValue.getValue(); //上下文视频ID
		if (comment != null && videoId != null && videoId.equals(this.videoId) && danmuControlButton.isSelected()) {
			VideoReplyComment videoReplyComment = new VideoReplyComment();
			videoReplyComment.setCommentTitle(comment);
			// If a cycle is running, the comment is appended, the list trimmed to ten and the
			// comment shown at once. Otherwise a one-item list is created and the ticker starts at
			// index 0 without delay.
			if (danmakuList != null && danmakuList.size() > 0) {
				danmakuList.add(videoReplyComment);
				trimDanmakuList(danmakuList);
				showDanmaku(comment);
			} else {
				danmakuList = new CopyOnWriteArrayList<VideoReplyComment>();
				danmakuList.add(videoReplyComment);
				messageHandler.sendEmptyMessage(7);
			}
		}
	}
	
	protected void showDanmaku(String comment) {
		// Builds one right-to-left danmaku and adds it to the view, returning quietly if the
		// factory gives null or the view was released.
		BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
		if (danmaku == null || danmakuView == null) {
			return;
		}
		danmaku.text = comment;// 弹幕内容
		// DanmakuBackgroundRenderer replaces this padding with 10 when it measures the danmaku.
		danmaku.padding = 25;
		danmaku.priority = 1;
		danmaku.isLive = false;
		// The danmaku is scheduled 3500 ms after the view's current time.
		danmaku.time = danmakuView.getCurrentTime() + 3500;
		// With getDensity() returning 1.0 this gives (1.0 - 0.6) * 20 = 8.
		danmaku.textSize = (danmakuParser.getDisplayer().getDensity() - 0.6f) * 20;
		danmaku.textColor = Color.WHITE;
		danmaku.textShadowColor = Color.WHITE;
		danmaku.borderColor = 0;
		danmakuView.addDanmaku(danmaku);
	}
	
	/**
	 * Cache renderer for every danmaku: it forces 10 px padding before measuring, draws no text
	 * stroke, and fills a rounded rectangle behind the text.
	 */
	private static class DanmakuBackgroundRenderer extends SpannedCacheStuffer {
		final Paint paint = new Paint();

		@Override
		public void measure(BaseDanmaku danmaku, TextPaint textPaint, boolean fromWorkerThread) {
			danmaku.padding = 10;
			super.measure(danmaku, textPaint, fromWorkerThread);
		}
		@Override
		public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint strokePaint) {
			
		}
		@Override
		public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
			paint.setColor(0x80666666);
			// The rectangle spans the measured width, is inset 2 px at top and bottom, and has a
			// corner radius of 50.
			canvas.drawRoundRect(new RectF(left, top + 2, left + danmaku.paintWidth , top + danmaku.paintHeight - 2), 50, 50, paint);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the danmaku only when they were prepared and then paused by onPause.
		if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
			danmakuView.resume();
		}
	}

	@Override
	public void onPause() {
		if (danmakuView != null && danmakuView.isPrepared()) {
			danmakuView.pause();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// EventBus is unregistered to match the registration in onCreate. Releasing and nulling
		// danmakuView makes messageHandler's ticker stop on its next tick.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		confirmButton.setOnClickListener(null);
		videoView.release();
		if (danmakuView != null) {
			danmakuView.release();
			danmakuView = null;
		}
	}
	
	/**
	 * Fades an image in only the first time its URL finishes loading in the process.
	 * shownImageUrls is static and synchronized, so every listener shares it, and it grows by one
	 * entry per new URL.
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {

		static final List<String> shownImageUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String url, View view, Bitmap loadedBitmap) {
			if (loadedBitmap != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !shownImageUrls.contains(url);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					shownImageUrls.add(url);
				}
			}
		}

	}
}
