/*
 * Records mono 16-bit microphone audio at 44100 Hz on a background thread and hands it to a native
 * encoder that writes the given file. start creates the parent directory and a new RecordThread;
 * pause, resume and stop only change that thread's state, which its loop checks before each read.
 * Paused audio is still read but dropped, and stop releases the recorder and native handle before
 * calling onRecordCompleted. RecordEvent callbacks run on the recording thread.
 */
package com.obvalin.faudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class AudioRecorder {

	private static final String TAG = "FAudio";
	private static final int CHANNEL_COUNT = 1;
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64000;
	private static final int SAMPLE_FORMAT_S16 = 1;
	private static final int CHANNEL_LAYOUT_MONO = 0;
	private static final int MILLI_SECONDS	= 1000;

	private RecordThread mRecordThread;

	public interface RecordEvent
	{
		public void onRecordTime(long timeInMillis);
		public void onRecordCompleted();
	}

	class RecordThread implements Runnable 
	{

		AudioRecord mRecordInstance;
		short[] mTempBuffer;
		String mFilename;
		Boolean mDenoise;
		RecordEvent mRecordEvent;
		private int mNativeClass;

		private static final int STATE_RECORDING = 0;
		private static final int STATE_PAUSE = 1;
		private static final int STATE_STOP = 2;

		/**
		 * Starts as recording, so audio is kept from the first read; written from the caller's
		 * thread and read by the loop.
		 */
		private volatile int mRecordState = STATE_RECORDING;
		private final Object mMutex = new Object();

		
		public RecordThread(String filename, Boolean denoise, RecordEvent evt) {

			mRecordEvent = evt;
			mTempBuffer = null;
			mFilename = filename;
			mDenoise = denoise;
			mNativeClass = 0;
		}

		/**
		 * Sets up the native encoder, then the AudioRecord. A nonzero native result throws after
		 * freeing the handle, and a null denoise fails on unboxing; an uninitialized recorder or
		 * one that is not mono 16-bit returns -1, which run treats as failure.
		 */
		public int init() {
			int retStatus = 0;
			if(mNativeClass == 0)
			{
				mNativeClass = nativeGetClass();
			}
			int ret = nativeInit(mNativeClass, mFilename, SAMPLE_RATE, CHANNEL_LAYOUT_MONO, 
					CHANNEL_COUNT, SAMPLE_FORMAT_S16, BIT_RATE, mDenoise?1:0);
			if(ret != 0)
			{
				nativeFree(mNativeClass);
				throw new RuntimeException("audio reoder init error code " + ret);
			}
			int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

			// getMinBufferSize returns a negative error code on failure; the 1024 floor covers
			// that and small sizes.
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfiguration, audioFormat);
			if (bufferSize < 1024) {
				bufferSize = 1024;
			}
			mRecordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
					SAMPLE_RATE,
					channelConfiguration,
					audioFormat,
					bufferSize);
			// The size is in bytes but is used as a count of shorts, so each read asks for up to
			// bufferSize samples.
			mTempBuffer = new short[bufferSize];
			if (mRecordInstance.getState() == AudioRecord.STATE_UNINITIALIZED) {
				Log.e(TAG, "AudioRecord.STATE_UNINITIALIZED");
				return -1;
			}
			if (mRecordInstance.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
				Log.i(TAG, "Audio data format: PCM 16 bit per sample ");
			} else {
				Log.e(TAG, "unsupported Audio Format " + mRecordInstance.getAudioFormat());
				return -1;
			}

			if (mRecordInstance.getChannelConfiguration() == AudioFormat.CHANNEL_IN_MONO) {
				Log.i(TAG, "CHANNEL_IN_MONO ");
			} else {
				Log.e(TAG, "unsupported Channel Configuration "+ mRecordInstance.getChannelConfiguration());
				return -1;
			}

			Log.i(TAG, "sample rate " + mRecordInstance.getSampleRate() + " bufferSize " + bufferSize);
			return retStatus;
		}

		@Override
		public void run() {
			// On failure the recorder and native handle are released and the thread ends without
			// calling onRecordCompleted.
			if (init() != 0) {
				mRecordInstance.release();
				nativeFree(mNativeClass);
				mNativeClass = 0;
				return;
			}
			mRecordInstance.startRecording();
			int bufsize = mTempBuffer.length;

			long totalSamples = 0;
			long lastTick = 0;

			// The state is read once per pass, so a stop set during a read takes effect on the
			// next pass, after that buffer has still been encoded.
			for (;;) {
				int state;
				synchronized (mMutex) {
					state = mRecordState;
				}

				if(state == STATE_STOP)
				{
					mRecordInstance.stop();
					mRecordInstance.release();

					if(mNativeClass != 0)
					{
						nativeFree(mNativeClass);
						mNativeClass = 0;
					}
					if (mRecordEvent != null) {
						mRecordEvent.onRecordCompleted();
					}
					return;
				}
				// In pause the samples are still read but not encoded.
				int bufferReadResult = mRecordInstance.read(mTempBuffer, 0, bufsize);
				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
				}
				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
				}
				if(state == STATE_RECORDING){
					// The third argument is the number of samples actually read.
					int ret = nativePutData(mNativeClass, mTempBuffer, bufferReadResult);
					if(ret != 0)
					{
						throw new RuntimeException("audio encode error code " + ret);
					}
					if (mRecordEvent != null) {
						// Time counts only encoded samples, so paused spans are left out: 24000
						// samples give 24000 * 1000 / 44100 = 544 ms with integer division, and a
						// report fires only when more than 500 ms have passed since the previous
						// one.
						totalSamples += bufferReadResult;
						long ticks = totalSamples * MILLI_SECONDS / SAMPLE_RATE;
						if (ticks - lastTick > 500) {
							mRecordEvent.onRecordTime(ticks);
							lastTick = ticks;
						}
					}
				} else {
					try {
						// Paused passes sleep 20 ms after the read before checking the state
						// again.
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		public void pause() {
			synchronized (mMutex) {
				mRecordState = STATE_PAUSE;
			}
		}
		
		public void resume() {
			synchronized (mMutex) {
				mRecordState = STATE_RECORDING;
			}
		}
		
		public void stop() {
			synchronized (mMutex) {
				mRecordState = STATE_STOP;
			}
		}

	}

	static {
		System.loadLibrary("faudio");
	}
	
	/**
	 * Each call makes a new RecordThread and replaces the reference, so pause, resume and stop act
	 * on the latest one only; calling them before start throws NullPointerException.
	 */
	public void start(String filename, Boolean denoise, RecordEvent evt) 
	{
		File ofp = new File(filename);
		File parent =  new File(ofp.getParent());
		if(!parent.exists())
			parent.mkdirs();

		mRecordThread = new RecordThread(filename, denoise, evt);
		new Thread(mRecordThread).start();
	}

	public void pause() {
		mRecordThread.pause();
	}

	public void resume() {
		mRecordThread.resume();
	}

	public void stop() {
		mRecordThread.stop();
	}

	private static native int nativeInit(int p, String filename, 
			int sampleRate, int channelLayout, int channel, int sampleFormat, 
			int bitRate, int denoise);

	private static native int nativePutData(int p, short[] data, int offset);

	private static native int nativeGetClass();
	private static native void nativeFree(int p);
}
