/*
 * Plays the video named by the video_path extra on a square TextureView with a progress bar, while
 * a worker thread writes a JPEG thumbnail next to the video. Playback is prepared once the
 * texture's surface exists. Play, pause and completion toggle a play-button overlay, and a
 * Handler-posted runnable moves the progress bar every 200 ms. Choosing the video forwards its
 * path, thumbnail path and rounded length in seconds, while going back deletes both files.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Previews a recorded video and passes it on, together with its first frame,
 * to the description screen.
 */
public class VideoBeautifiedActivity extends DravorioBaseActivity implements
		MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener,
		View.OnClickListener {

	private String videoPath;

	private String thumbnailPath;

	private MediaPlayer mediaPlayer;

	private TextView backView;
	private TextView useVideoView;

	/**
	 * Rounded length in seconds, set when the player is prepared; it stays 0 until then.
	 */
	private int videoTimeSeconds = 0;

	private ProgressBar progressBar;
	private TextureView textureView;
	private ImageView playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffmpeg_preview);
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(this);

		useVideoView = (TextView) findViewById(R.id.use_video);
		useVideoView.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progress_progressbar);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

		textureView = (TextureView) findViewById(R.id.preview_video);
		RelativeLayout previewTextureLayout = (RelativeLayout) findViewById(R.id.preview_video_parent);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewTextureLayout
				.getLayoutParams();
		// The preview's parent is made square at the screen width, e.g. 1080 by 1080 pixels on a
		// 1080-pixel-wide display.
		params.width = outMetrics.widthPixels;
		params.height = outMetrics.widthPixels;
		previewTextureLayout.setLayoutParams(params);
		textureView.setSurfaceTextureListener(VideoBeautifiedActivity.this);
		textureView.setOnClickListener(this);

		Intent intent = getIntent();
		videoPath = intent.getStringExtra("video_path");
		// Extraction runs off the UI thread and only for paths ending in mp4; thumbnailPath stays
		// null until it succeeds.
		if (videoPath != null && videoPath.endsWith("mp4")) {
			ThumbnailExtractor extr = new ThumbnailExtractor(videoPath);
			new Thread(extr).start();
		}

		playButton = (ImageView) findViewById(R.id.previre_play);
		playButton.setOnClickListener(this);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(VideoBeautifiedActivity.this);
		// Every info event resets the bar's maximum to the duration and restarts the progress
		// updates.
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				progressBar.setMax(mp.getDuration());
				handler.postDelayed(progressUpdater, 0);
				return false;
			}
		});

	}

	@Override
	protected void onStop() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playButton.setVisibility(View.VISIBLE);
		}
		super.onStop();
	}

	/**
	 * will get the first image from video clips
	 * 
	 */
	class ThumbnailExtractor implements Runnable {

		String path = "";

		public ThumbnailExtractor(String path) {
			this.path = path;
		}

		@Override
		public void run() {

			File videoFile = new File(path);

			if (videoFile.exists() && videoFile.isFile()) {
				// The image path swaps the extension, so /x/clip.mp4 becomes /x/clip.jpg. The
				// index check requires at least one character after the last dot.
				int index = path.lastIndexOf('.');
				if (index != -1 && index < path.length() - 1) {
					String imagePath = path.substring(0, index + 1) + "jpg";
					File imageFile = new File(imagePath);
					// An existing image is left untouched, and in that case thumbnailPath is not
					// set.
					if (!imageFile.exists()) {
						try {
							imageFile.createNewFile();

							FileOutputStream fos = new FileOutputStream(
									imageFile);
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							mmr.setDataSource(path);
							Bitmap bitmap = mmr.getFrameAtTime();
							// Writes JPEG at quality 100; thumbnailPath is set only when compress
							// reports success.
							boolean success = bitmap.compress(
									Bitmap.CompressFormat.JPEG, 100, fos);
							if (success) {
								thumbnailPath = imagePath;
								Log.i("DravorioLog", "extract thumb image success,path=" + imagePath);
							}
							fos.flush();
							fos.close();
							bitmap.recycle();
							mmr.release();

						} catch (Exception e) {
							Log.e("DravorioLog", "extract thumb image error :" + e.getMessage());
						}
					}
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Exceptions from a player in an unexpected state are ignored, so the updater is still
		// removed and super.onDestroy still runs.
		try {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		} catch (Exception e) {
		}

		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Leaving by back discards the recording: the thumbnail and the source video are both
		// deleted before finishing.
		if (thumbnailPath != null) {
			File thumb = new File(thumbnailPath);
			if (thumb.exists()) {
				thumb.delete();
			}
		}
		if (videoPath != null) {
			File vidSourceFile = new File(videoPath);
			if (vidSourceFile.exists()) {
				vidSourceFile.delete();
			}
		}
		finish();
	}

	Handler handler = new Handler();
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Reposts itself every 200 ms while both the bar and the player exist; onDestroy nulls
			// the player and removes the callback.
			if (progressBar != null && mediaPlayer != null) {
				progressBar.setProgress(mediaPlayer.getCurrentPosition());
				handler.postDelayed(progressUpdater, 200);
			}
		}
	};

	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();
			progressBar.setMax(mp.getDuration());
			handler.postDelayed(progressUpdater, 0);
			playButton.setVisibility(View.GONE);
			// The duration is rounded to the nearest second. For example, 12,400 ms gives 12.4 +
			// 0.5 = 12.9, which truncates to 12, and 12,600 ms gives 13.1, which truncates to 13.
			videoTimeSeconds = (int) (mp.getDuration() / 1000f + 0.5f);
		}
	};

	/**
	 * Resets the player, points it at videoPath and the given surface, and prepares it
	 * synchronously on the calling thread.
	 */
	private void preparePlayer(Surface surface) {
		try {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.setSurface(surface);
			mediaPlayer.setLooping(false);
			// 准备播放
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(preparedListener);
		} catch (Exception e) {
			// A player that failed to prepare cannot start, so the play button goes.
			Log.e("DravorioLog", "视频准备失败：" + e.getMessage());
			playButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		// The SurfaceTexture is wrapped in a Surface for the player; preparation happens only here
		// because the player needs a surface to render to.
		Surface previewSurface = new Surface(surface);
		preparePlayer(previewSurface);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			VideoBeautifiedActivity.this.onBackPressed();
			break;
		case R.id.previre_play:
			// Resumes from the current position; the overlay is hidden even if playback was
			// already running.
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
			playButton.setVisibility(View.GONE);
			break;
		case R.id.preview_video:
			// Tapping the video pauses it only while it is playing, and brings the play overlay
			// back.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playButton.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.use_video:
			Intent intent = new Intent();
			intent.putExtra("video_path", videoPath);
			// thumbnailPath is null if extraction failed or has not finished yet, and
			// videoTimeSeconds is 0 if the player never prepared. This screen is not finished, so
			// it stays in the back stack.
			intent.putExtra("first_frame_image_path", thumbnailPath);
			intent.putExtra("video_time_long", videoTimeSeconds);
			intent.setClass(this, AddVideoDescripeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
