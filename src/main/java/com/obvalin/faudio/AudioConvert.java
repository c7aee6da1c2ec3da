/*
 * Java wrapper over a native audio converter held as an int handle, where 0 means no native
 * object. The expected order is init with input and output paths, optional addEffect calls,
 * convert, then free; init and addEffect create the handle on first use, and each nonzero result
 * from init, addEffect or convert becomes a RuntimeException carrying the code.
 */
package com.obvalin.faudio;

import java.io.File;

public class AudioConvert {
	
	private static final int CHANNEL_COUNT = 2;
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64000;
	private static final int SAMPLE_FORMAT_S16 = 1;
	private static final int CHANNEL_LAYOUT_MONO = 0;
	private static final int CHANNEL_LAYOUT_STEREO = 1;
	
	
	private int mNativeClass = 0;
	
	/**
	 * Effect ids passed to addEffect.
	 */
	public static final int AUDIO_EFFECT_MALE = 0;
	public static final int AUDIO_EFFECT_FEMALE = 1;
	
	static {
		System.loadLibrary("faudio");
	}
	

	public void init(String inFilename, String outFilename)
	{
		if(!new File(inFilename).canRead())
			throw new RuntimeException("file '" + inFilename + "' can not read");

		File ofp = new File(outFilename);
		// Missing parent directories of the output file are created first; the mkdirs result is
		// not checked.
		File parent =  new File(ofp.getParent());
		if(!parent.exists())
			parent.mkdirs();

		if(mNativeClass == 0)
		{
			mNativeClass = nativeGetClass();
		}
		int ret = nativeInit(mNativeClass, inFilename, outFilename);
		if(ret != 0)
		{
			// A failed init frees the handle and resets it to 0, so the next init starts from a
			// fresh native object.
			nativeFree(mNativeClass);
			mNativeClass = 0;
			throw new RuntimeException("init error code " + ret);
		}
	}

	public void addEffect(int effect)
	{
		if(mNativeClass == 0)
		{
			mNativeClass = nativeGetClass();
		}
		int ret = nativeAddEffect(mNativeClass, effect);
		if(ret != 0)
		{
			throw new RuntimeException("add effect error code " + ret);
		}
	}

	public void convert()
	{
		// Uses the handle as it stands, so init must have succeeded first.
		int ret = nativeConvert(mNativeClass);
		if(ret != 0)
		{
			throw new RuntimeException("convert error code " + ret);
		}
	}

	/**
	 * A second call does nothing because the handle is already 0.
	 */
	public void free()
	{
		if(mNativeClass != 0)
		{
			nativeFree(mNativeClass);
			mNativeClass = 0;
		}
	}
	
	private static native int nativeGetClass();
	private static native int nativeInit(int p, String inFilename, String outFilename);
	private static native int nativeConvert(int p);
	private static native int nativeAddEffect(int p, int effect);
	private static native void nativeSetOutPutAudioFormat(int p, int out_sample_rate, int out_channel_layout, 
			int out_channel_count, int out_sample_format, int bitrate);
	private static native void nativeFree(int p);
	
	
}
