/*
 * Stand-in for the com.face video library's MediaTarget (a video encoder that can't be had here).
 * The "video" it writes is the sound track as a mono 44.1 kHz WAV file: frames pushed are checked
 * against the set size and counted, not stored.
 */
package com.face.video.lib.jni;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaTarget {

    private String path;
    private int width;
    private int height;
    private RandomAccessFile file;
    private int frames;

    public void init(String path) {
        this.path = path;
    }

    public void setVideoWidth(int width) {
        this.width = width;
    }

    public void setVideoHeight(int height) {
        this.height = height;
    }

    /** 0 when the output file could be created. */
    public int open() {
        try {
            file = Wav.create(path);
            frames = 0;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** 0 when the frame was taken (open, and of the set size). */
    public int pushFrame(Bitmap frame) {
        if (file == null || frame == null || frame.getWidth() != width || frame.getHeight() != height)
            return -1;
        frames++;
        return 0;
    }

    /** Appends that many mono samples of the buffer. */
    public int pushAudio(byte[] samples, int count) {
        if (file == null || samples == null)
            return -1;
        try {
            file.write(samples, 0, Math.min(samples.length, count * 2));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Completes the file; 0 when frames were written. */
    public int close() {
        if (file == null)
            return -1;
        try {
            Wav.finish(file, 1, Wav.RATE);
        } catch (IOException e) {
            return -1;
        } finally {
            file = null;
        }
        return frames > 0 ? 0 : -2;
    }
}
