package com.dravorio.dravorio.recorder;

import android.os.SystemClock;

import com.dravorio.dravorio.DravorioApplication;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Press-and-hold voice recorder: each recording goes through the faudio recorder into a new WAV
 * file in the app's "audio" folder, and its length is measured from start to stop.
 */
public class AudioRecorder {

	/** Recordings shorter than this are too short to send. */
	private static final long MIN_DURATION_MILLIS = 1000;

	private com.obvalin.faudio.AudioRecorder recorder;
	private CountDownLatch completed;
	private File file;
	private long startMillis;
	private long durationMillis;

	public void startRecording() {
		file = new File(RecordStorage.getBaseDir(DravorioApplication.getInstance()) + "/audio",
				System.currentTimeMillis() + ".wav");
		final CountDownLatch done = new CountDownLatch(1);
		completed = done;
		recorder = new com.obvalin.faudio.AudioRecorder();
		recorder.start(file.getAbsolutePath(), true, new com.obvalin.faudio.AudioRecorder.RecordEvent() {
			@Override
			public void onRecordTime(long timeInMillis) {
			}

			@Override
			public void onRecordCompleted() {
				done.countDown();
			}
		});
		startMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Stops the running recording and waits until its file is closed. Returns the file of the
	 * last recording, also when called again after it stopped.
	 */
	public File stopRecording() {
		if (recorder != null) {
			durationMillis = SystemClock.elapsedRealtime() - startMillis;
			recorder.stop();
			recorder = null;
			try {
				completed.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return file;
	}

	public boolean isRecording() {
		return recorder != null;
	}

	public boolean isLongRecording() {
		return durationMillis >= MIN_DURATION_MILLIS;
	}

	/** Whole seconds of the last recording, e.g. "3". */
	public String getDurationText() {
		return String.valueOf(durationMillis / 1000);
	}
}
