/*
 * Plays a video into this view's SurfaceTexture through one MediaPlayer, which is made on the
 * first play() and reused until release(). The state field drives the control flow: play() sets
 * PREPARING, onPrepared sets PLAYING and pause() sets PAUSE. Completion, errors and stop() go back
 * to INIT, while release() sets RELEASE, which stop() leaves in place. The Surface comes and goes
 * with the SurfaceTexture callbacks and is given to the player whenever both exist, so play() may
 * run before the texture is available. While PLAYING, a main-looper Handler polls the position
 * every PROGRESS_INTERVAL ms.
 */
package com.dravorio.dravorio.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView that plays one video with MediaPlayer and reports each change of state to its
 * VideoStateListener. play() loads a source; start()/resume() go on after a pause, or load the
 * last source again after a stop, an error or the end.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayState {
		INIT, PREPARING, PLAYING, PAUSE, RELEASE
	}

	public interface VideoStateListener {
		/** A new surface is ready to show the video. */
		void onVideoReset(SurfaceTexture surface);

		void onPreparing();

		void onPlaying();

		/** Both in milliseconds. */
		void onProgressChanged(int duration, int currentPos);

		void onPaused();

		void onVideoCompleted();

		void onVideoError();

		void onVideoRelease();

		default void onVideoStopped() {
		}

		/** After onVideoReset: the host may start playing by itself. */
		default void onAutoPlay() {
		}
	}

	/**
	 * Milliseconds between progress reports; a ten-second clip gives about fifty onProgressChanged
	 * calls.
	 */
	private static final int PROGRESS_INTERVAL = 200;

	private MediaPlayer mediaPlayer;
	private Surface surface;
	private PlayState state = PlayState.INIT;
	private VideoStateListener listener;
	private String path;
	private boolean looping = true;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Re-posts itself only while PLAYING with a player, so pausing, stopping, completing or
	 * releasing ends the loop at its next run.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlayState.PLAYING && mediaPlayer != null) {
				if (listener != null) {
					listener.onProgressChanged(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
				}
				handler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public TextureVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	public void setOnStateChangeListener(VideoStateListener listener) {
		this.listener = listener;
	}

	public PlayState getState() {
		return state;
	}

	/** Plays the video at path over and over. */
	public void play(String path) {
		play(path, true);
	}

	public void play(String path, boolean looping) {
		this.path = path;
		this.looping = looping;
		// After release() the player is null, so the next play() builds a fresh one; otherwise the
		// existing player is reset and reused.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		try {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			// surface is still null before onSurfaceTextureAvailable; that callback then gives it
			// to the player.
			mediaPlayer.setSurface(surface);
			mediaPlayer.setLooping(looping);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("DravorioLog", "视频播放失败：" + e.getMessage());
			// A setup failure takes the same path as a player error: reset, INIT and onVideoError.
			// The return keeps the state from becoming PREPARING.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		state = PlayState.PREPARING;
		if (listener != null) {
			listener.onPreparing();
		}
	}

	/** Goes on after a pause; otherwise loads the last source again. */
	public void start() {
		// Resumes a paused player in place. From INIT or RELEASE it prepares the remembered path
		// again with the same looping flag. While PLAYING or PREPARING, or before any play(), it
		// does nothing.
		if (state == PlayState.PAUSE) {
			mediaPlayer.start();
			setPlaying();
		} else if (state != PlayState.PLAYING && state != PlayState.PREPARING && path != null) {
			play(path, looping);
		}
	}

	public void resume() {
		start();
	}

	public void pause() {
		if (state == PlayState.PLAYING) {
			mediaPlayer.pause();
			state = PlayState.PAUSE;
			if (listener != null) {
				listener.onPaused();
			}
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		if (state != PlayState.RELEASE) {
			state = PlayState.INIT;
		}
		if (listener != null) {
			listener.onVideoStopped();
		}
	}

	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = PlayState.RELEASE;
		if (listener != null) {
			listener.onVideoRelease();
		}
	}

	private void setPlaying() {
		state = PlayState.PLAYING;
		if (listener != null) {
			listener.onPlaying();
		}
		// Removing first keeps a single polling loop when setPlaying is reached more than once,
		// for example pause and then start.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// reset() leaves the player idle, which is why start() prepares the path again instead of
		// calling mediaPlayer.start().
		mp.reset();
		state = PlayState.INIT;
		if (listener != null) {
			listener.onVideoCompleted();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();
		state = PlayState.INIT;
		if (listener != null) {
			listener.onVideoError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
		if (listener != null) {
			listener.onVideoReset(surfaceTexture);
			listener.onAutoPlay();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// A released player has nothing to reset; otherwise stop() resets it and sends
		// onVideoStopped.
		if (state != PlayState.RELEASE) {
			stop();
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		// True lets TextureView release the SurfaceTexture, now that the Surface built on it is
		// gone.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
