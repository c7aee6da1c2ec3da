/*
 * Plays a video from a file path or URL given in the intent inside a square TextureView as wide as
 * the screen, showing a first-frame image until playback starts. Once the texture is available a
 * Surface is created; the first play tap, or a simulated tap when auto_play is set, runs
 * startPlayback, which resets and configures the MediaPlayer and prepares it asynchronously.
 * preparedListener then starts playback and sets ready, while prepared only records that setup got
 * through. A Handler polls the playback position every 200 ms into the progress bar. With
 * auto_finish, looping is off and completion leaves the screen.
 */
package com.dravorio.dravorio.view;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 *播放视频的Activity，先显示视频首帧作为预览
 */
public class CopyOfVideoPlayActivity extends DravorioBaseActivity implements MediaPlayer.OnCompletionListener,TextureView.SurfaceTextureListener, View.OnClickListener{
	private String videoPath;
	private String firstFramePath;

	private TextView backButton;
	private MediaPlayer mediaPlayer;
	private TextureView textureView;
	private ImageView playButton;
	private ImageView previewImage;
	private Surface previewSurface;
	DisplayImageOptions imageOptions;
	ProgressBar loadingBar,progressBar;
	/**
	 * True once startPlayback has got through its setup without an exception; it does not mean the
	 * player has finished preparing.
	 */
	private boolean prepared = false;
	/** Set once onPrepared has run; until then start() would put the player in its error state. */
	private boolean ready = false;
	boolean autoPlay = false,autoFinish = false;
	Handler handler = new Handler();
	/**
	 * Reposts itself every 200 ms; onDestroy does not null progressBar or mediaPlayer, so
	 * removeCallbacks there is what ends the loop.
	 */
	Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if(progressBar==null||mediaPlayer==null)
				return;
			progressBar.setProgress(mediaPlayer.getCurrentPosition());
			handler.postDelayed(progressUpdater, 200);
		}
	};
	
	/**
	 * The window flags are set before super.onCreate and setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 全屏、屏幕常亮、锁屏时显示并点亮屏幕、解除锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_play);
		
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.black)
		.showImageOnFail(R.drawable.black).cacheInMemory(false)
		.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(0)).build();
		
		videoPath = getIntent().getStringExtra("video_path");
		firstFramePath = getIntent().getStringExtra("first_frame_image_path");
		autoPlay = getIntent().getBooleanExtra("auto_play", false);
		autoFinish = getIntent().getBooleanExtra("auto_finish", false);
		
		backButton = (TextView)findViewById(R.id.tv_back);
		backButton.setOnClickListener(this);
		
		//视频预览组件设置宽高为屏幕宽
        DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		textureView = (TextureView) findViewById(R.id.preview_video);
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.preview_video_parent);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) parent.getLayoutParams();
		// Width and height are both the screen width, so a 1080-pixel-wide screen gives a 1080 x
		// 1080 area.
		lp.width = outMetrics.widthPixels;
		lp.height = outMetrics.widthPixels;
		parent.setLayoutParams(lp);
		textureView.setSurfaceTextureListener(this);
		textureView.setOnClickListener(this);
        
		playButton = (ImageView) findViewById(R.id.previre_play);
		playButton.setOnClickListener(this);
		previewImage = (ImageView) findViewById(R.id.imv_preview);
		//显示首帧图片
		ImageLoader.getInstance().displayImage(firstFramePath, previewImage, imageOptions,new FirstDisplayListener());

		loadingBar = (ProgressBar) findViewById(R.id.waitPlayPrograss);
		progressBar = (ProgressBar) findViewById(R.id.progress_progressbar);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		// Any info event sets the bar's maximum to the duration and schedules progressUpdater; the
		// spinner ends up hidden unless the event is MEDIA_INFO_BUFFERING_START.
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				progressBar.setMax(mp.getDuration());
				handler.postDelayed(progressUpdater, 0);
				loadingBar.setVisibility(View.GONE);
				if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START){
					loadingBar.setVisibility(View.VISIBLE);
				}else if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END){
					loadingBar.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
	}
	

	/**
	 * 界面不可见时暂停播放
	 */
	@Override
	protected void onStop() {
		// Pausing shows the play button; playback resumes only when the user taps it or the video.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			playButton.setVisibility(View.VISIBLE);
		}
		super.onStop();
	}


	/**
	 * The order is reset, data source, surface, prepareAsync, as MediaPlayer's state machine
	 * requires. Any exception here is swallowed and leaves prepared false.
	 */
	private void startPlayback(Surface surface) {
		try {
			playButton.setVisibility(View.GONE);
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(videoPath);	
			mediaPlayer.setSurface(surface);
			// Looping must be off for onCompletion to fire, which auto_finish relies on.
			if(autoFinish){
				mediaPlayer.setLooping(false);
			}else{
				mediaPlayer.setLooping(true);
			}
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(preparedListener);
			prepared = true;
		} catch (Exception e) {
		}
	}

	/**
	 *  画面可用时创建Surface，需要自动播放时模拟点击播放按钮
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,int width, int height) {
		previewSurface = new Surface(surfaceTexture);
		if(autoPlay){
			mediaPlayer.setLooping(true);
			playButton.performClick();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning false means the TextureView does not release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			ready = true;
			mediaPlayer.start();
			playButton.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.preview_video:
			// Until preparation has finished, a tap on the video does nothing.
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
				playButton.setVisibility(View.VISIBLE);
				
			}else{
				if(ready){
					mediaPlayer.start();
					playButton.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.previre_play:
			// The first tap runs setup and shows the spinner until onPrepared; a failed setup
			// leaves the play button up for another try. Later taps only resume playback.
			if(!prepared){
				startPlayback(previewSurface);
				// The spinner is shown only if setup succeeded; preparedListener hides it again.
				loadingBar.setVisibility(prepared ? View.VISIBLE : View.GONE);
			}else if(!mediaPlayer.isPlaying()){
				mediaPlayer.start();
			}
			playButton.setVisibility(prepared ? View.GONE : View.VISIBLE);
			break;
		}
	}

	/**
	 * 返回时停止播放
	 */
	@Override
	public void onBackPressed() {
		try{
				// stop() throws IllegalStateException in states such as idle, which happens when
				// the video was never started, so it is caught and only logged.
				mediaPlayer.stop();
		}catch(Exception e){
			Log.e("DravorioLog","MediaPlayer 释放资源错误："+e.getMessage());
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(progressUpdater);
		// Removing the updater first keeps it from calling getCurrentPosition on a released
		// player.
		mediaPlayer.release();
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		// With auto_finish, completion goes through onBackPressed, which stops the player and
		// finishes the activity.
		if(autoFinish){
			onBackPressed();
		}
	}
	
	private static class FirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every instance for the life of the process and grows by one
		 * entry per distinct URL; the fade plays only the first time a URL is shown.
		 */
		static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean isFirstDisplay = !loadedUrls.contains(imageUri);
				if (isFirstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					loadedUrls.add(imageUri);
				}
			}
		}
	}
}
