/*
 * Wraps a native video encoder from DravorioPhotoMovieLib through an int handle. Either init
 * stores the handle that initVideo returns. Every write and close first requires a nonzero handle
 * and throws otherwise. close resets the handle to 0, so init must be called again before more
 * writes. The setters only change the defaults read by init(String).
 */
package com.dravorio.photomovie.lib;

import android.content.Context;
import android.util.Log;

public class Recorder {
    /**
     * 0 means not initialized, already closed, or initVideo returned 0.
     */
    private int nativeObj = 0;
    private int sampleRate = 44100;
    private int channel = 1;
    private int fps = 25;
    private int bitrate = 5000;
    private int width = 480;
    private int height = 480;

    static {
        System.loadLibrary("DravorioPhotoMovieLib");
    }

    private native int initVideo(String outputPath, int width, int height, int fps, int bitrate, int channelCount,
                                 int sampleRate);

    private native int writeVFrame(int nativeObj, long frameDelta, byte[] data, int length);

    private native int writeAFrame(int nativeObj, long frameDelta, byte[] data, int length);

    private native int writeAudioPcmSource(int nativeObj, String filePath);

    private native int close(int nativeObj);

    private native void nativeFinalize(int nativeObj);

    public native int verify(Context context);

    public void init(String file, int videoWidth, int videoHeight, int videoFps, int videoRate, int audioChannel,
                     int audioSampleRate) {
        // This overload ignores the stored fields and does not update them, so the getters still
        // report the defaults.
        nativeObj = initVideo(file, videoWidth, videoHeight, videoFps, videoRate, audioChannel, audioSampleRate);
    }

    public void init(String file) {
        nativeObj = initVideo(file, width, height, fps, bitrate, channel, sampleRate);
    }

    public int writeVFrame(long frameDelta, byte[] data) {
        if (nativeObj == 0) {
            throw new RuntimeException("not inited or init failed");
        }
        // The full array length is passed, so the whole buffer is written as one frame; a null
        // array throws NullPointerException.
        return writeVFrame(nativeObj, frameDelta, data, data.length);
    }

    public int writeAFrame(long frameDelta, byte[] data) {
        if (nativeObj == 0) {
            throw new RuntimeException("not inited or init failed");
        }
        return writeAFrame(nativeObj, frameDelta, data, data.length);
    }

    public int writeAudioPcmSource(String filePath) {
        if (nativeObj == 0) {
            throw new RuntimeException("not inited or init failed");
        }
        return writeAudioPcmSource(nativeObj, filePath);
    }

    public int close() {
        if (nativeObj == 0) {
            throw new RuntimeException("not inited or init failed");
        }
        int res = close(nativeObj);
        // Zeroing the handle makes a second close(), or any later write, throw instead of reaching
        // native code with a stale handle.
        nativeObj = 0;
        return res;
    }

    /**
     * Runs when the object is garbage-collected and passes the current handle, which is 0 after
     * close().
     */
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("Recorder================", "Recorder finalize()");
        nativeFinalize(nativeObj);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * This and the other setters take effect only at the next init(String) call.
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
