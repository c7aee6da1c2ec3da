/*
 * Plays one audio URL on a loop over a square background image, with an animation while playing,
 * and can show itself over the lock screen. The audio and image come from intent extras in
 * onCreate, or later from onNewIntent, which hands the new URL to playAudio. Each path ends in
 * prepareAsync, and playback starts in onPrepared unless back has set released. When isAnnoy is
 * true a confirm button sends noticeGetClock for clockId, and feedbackCallback updates the button
 * from the result.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ServiceApi;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;

import exception.HttpException;

public class AudioPlayActivity extends DravorioBaseActivity implements View.OnClickListener {

	TextView backView;
	Button confirmButton;
	
	/**
	 * Read only when isAnnoy is true; a null or empty id makes the confirm button send nothing.
	 */
	String clockId;
	
	ImageView backgroundView;
	ImageView animView;
	AnimationDrawable animation;
	TextView timeView;
	
	private MediaPlayer mediaPlayer;
	
	String audioPath = null;
	String imagePath = null;
	
	/**
	 * Taken from the isAnnoy extra; decides whether the confirm button is shown and whether
	 * clockId is read.
	 */
	boolean annoy = false;
	
	DisplayImageOptions displayOptions;
	
	/**
	 * Set by onBackPressed so that a preparation finishing after back does not start playback.
	 */
	private boolean released = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before content is created: lets the screen show over the lock screen, turn the
		// display on, stay on, dismiss the keyguard and go full screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_play);
		
		// Loading and failed images both use the default backdrop; images are cached on disk but
		// not in memory, decoded as RGB_565 and drawn with 15 px rounded corners.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.audio_anoy_default_back)
				.showImageOnFail(R.drawable.audio_anoy_default_back)
				.cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(15)).build();
		
		annoy = getIntent().getBooleanExtra("isAnnoy", false);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		if (annoy) {
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setOnClickListener(this);
			clockId = getIntent().getStringExtra("clockId");
		} else {
			confirmButton.setVisibility(View.GONE);
		}
		
		audioPath = getIntent().getStringExtra("audio_path");
		imagePath = getIntent().getStringExtra("image_path");
		
		animView = (ImageView) findViewById(R.id.imv_audio_anim);
		timeView = (TextView) findViewById(R.id.tv_audio_time);
		backgroundView = (ImageView) findViewById(R.id.imv_play_back_image);
		 
		int margin = UiUtils.dpToPx(this, 10);
		// The image is a square filling the width minus both margins, e.g. 1080 px wide with 10 dp
		// equal to 30 px gives 1020 by 1020, placed below the head layout.
		int side = getResources().getDisplayMetrics().widthPixels - 2 * margin;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(side, side);
		params.addRule(RelativeLayout.BELOW, R.id.rl_head_layout);
		params.setMargins(margin, margin, margin, margin);
		backgroundView.setLayoutParams(params);
		
		// Only URLs starting with http are loaded; any other or null path leaves the view as the
		// layout defines it.
		if (imagePath != null && imagePath.startsWith("http")) {
			ImageLoader.getInstance().displayImage(imagePath, backgroundView, displayOptions, new ImageLoadListener());
		}
		
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(this);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mediaplayer) {
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mediaplayer) {
				// After back, a late preparation leaves the player prepared but silent.
				if (!released) {
					mediaplayer.start();
					// Duration in milliseconds is divided with integer division, e.g. 7500 ms
					// shows as 7''.
					timeView.setText(mediaplayer.getDuration() / 1000 + "''");
					startAnimation();
				}
			}
		});
		// Any exception while setting up the source is logged and closes the screen, unlike in
		// playAudio.
		try {
			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("DravorioLog", "音频播放失败：" + e.getMessage());
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new audio arrives on this same instance; intents without audio_path are ignored. Its
		// clock, if any, replaces the earlier one, as in onCreate. The image is replaced only by a
		// new http URL.
		if (intent != null) {
			String path = intent.getStringExtra("audio_path");
			String imageUrl = intent.getStringExtra("image_path");
			if (path != null) {
				audioPath = path;
				imagePath = imageUrl;
				annoy = intent.getBooleanExtra("isAnnoy", false);
				clockId = annoy ? intent.getStringExtra("clockId") : null;
				confirmButton.setVisibility(annoy ? View.VISIBLE : View.GONE);
				confirmButton.setOnClickListener(annoy ? this : null);
				playAudio(path);
				if (imageUrl != null && imageUrl.startsWith("http")) {
					ImageLoader.getInstance().displayImage(imageUrl, backgroundView, displayOptions, new ImageLoadListener());
				}
			}
		}
	}
	
	/**
	 * 播放动画
	 */
	private void startAnimation() {
		// The drawable is read back after setting the resource so the AnimationDrawable can be
		// started; stopAnimation later stops this same instance.
		animView.setImageResource(R.drawable.audio_paly_anim);
		animation = (AnimationDrawable) animView.getDrawable();
		animation.start();
	}
	
	/**
	 * 停止动画
	 */
	private void stopAnimation() {
		// The null check lets this run when no animation was started.
		if (animation != null) {
			animation.stop();
			animation = null;
		}
	}

	@Override
	public void onBackPressed() {
		// The player is stopped and reset only if playing; released is set either way so a pending
		// onPrepared will not start it.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		released = true;
		finish();
	}
	
	HttpCallback feedbackCallback = new HttpCallback() {
		
		@Override
		public void onFinish() {
			UiUtils.showToast(AudioPlayActivity.this, "正在发送反馈信息...");
			confirmButton.setOnClickListener(null);
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			// On failure the button listens again so the user can retry.
			confirmButton.setOnClickListener(AudioPlayActivity.this);
		}

		@Override
		public void onSuccess(String result) {
			// After success the button stops responding, is relabelled as notified and loses its
			// background.
			confirmButton.setOnClickListener(null);
			confirmButton.setText("已通知对方");
			confirmButton.setBackgroundColor(Color.TRANSPARENT);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.btn_confirm:
			if (!TextUtils.isEmpty(clockId)) {
				ServiceApi.noticeGetClock(getApplicationContext(), clockId, feedbackCallback);
			}
			break;
		case R.id.btn_audio_ctrl:
			// Stopping also resets, because MediaPlayer accepts setDataSource only from the idle
			// state that reset returns it to.
			if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
                mediaPlayer.reset();
                stopAnimation();
            }else{
            	try {
            		mediaPlayer.setDataSource(audioPath);
    				mediaPlayer.setLooping(true);
    				mediaPlayer.prepareAsync();
    			} catch (Exception e) {
    				Log.e("DravorioLog", "音频播放失败：" + e.getMessage());
    			}
            }
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		confirmButton.setOnClickListener(null);
		// Releasing the player here ends its use; no player call may follow.
		mediaPlayer.release();
	}
	
	/**
	 * 播放音频
	 * @param url
	 */
	private void playAudio(String url){
        // Stops any playback and its animation, then always resets so setDataSource is valid from
        // any state; setup errors are only logged and the screen stays open.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            mediaPlayer.reset();
            stopAnimation();
        }
        try{
        	mediaPlayer.reset();
        }catch(Exception e){
        	System.out.println("Reset Error");
        }
        try {
			mediaPlayer.setDataSource(url);
	        mediaPlayer.setLooping(true);
	        mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("DravorioLog", "音频播放失败：" + e.getMessage());
		}
    }
}
