/*
 * Stand-in for the com.face video library's MediaSource (a media decoder that can't be had here):
 * reads the sound of a 16-bit WAV file in frames of 1024 samples.
 */
package com.face.video.lib.jni;

public class MediaSource {

    private static final int FRAME_SAMPLES = 1024;

    private String path;
    private Wav wav;
    private int position;
    private byte[] current = new byte[0];

    public void init(String path) {
        this.path = path;
    }

    /** 0 when the file could be opened. */
    public int open() {
        try {
            wav = Wav.read(path);
        } catch (Exception e) {
            wav = null;
        }
        position = 0;
        return wav == null ? -1 : 0;
    }

    /** Decodes the next frame; non-zero at the end (or when not open). */
    public int getFrame() {
        if (wav == null || position >= wav.pcm.length)
            return 1;
        int n = Math.min(FRAME_SAMPLES * 2 * wav.channels, wav.pcm.length - position);
        current = new byte[n];
        System.arraycopy(wav.pcm, position, current, 0, n);
        position += n;
        return 0;
    }

    /** The current frame's samples (16-bit little-endian). */
    public byte[] currentAudio() {
        return current;
    }

    /** The number of samples (per channel) in the current frame. */
    public int audioCurrentNumberOfSamples() {
        return wav == null ? 0 : current.length / (2 * wav.channels);
    }

    public void close() {
        wav = null;
    }
}
