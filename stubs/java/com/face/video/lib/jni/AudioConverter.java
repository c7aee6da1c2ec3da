/*
 * Stand-in for the com.face video library's AudioConverter (an audio transcoder that can't be had
 * here). It reads 16-bit WAV sources only: it writes the part from startMs lasting durationMs (0 or
 * less: to the end) as mono 44.1 kHz WAV. A source it can't read gives durationMs of silence.
 */
package com.face.video.lib.jni;

import java.io.RandomAccessFile;

public class AudioConverter {

    /** 0 on success, -1 when the output can't be written. */
    public static int convert(String src, String dst, int startMs, int durationMs) {
        try {
            Wav in = Wav.read(src);
            RandomAccessFile out = Wav.create(dst);
            if (in == null) {
                out.write(new byte[(int) ((long) Math.max(durationMs, 0) * Wav.RATE / 1000) * 2]);
            } else {
                int frames = in.pcm.length / (2 * in.channels);
                long from = (long) startMs * in.rate / 1000;
                long to = durationMs > 0 ? Math.min(frames, from + (long) durationMs * in.rate / 1000) : frames;
                long outFrames = Math.max(0, (to - from) * Wav.RATE / in.rate);
                byte[] mono = new byte[(int) outFrames * 2];
                for (int i = 0; i < outFrames; i++) {
                    int frame = (int) (from + (long) i * in.rate / Wav.RATE);
                    int sum = 0;
                    for (int c = 0; c < in.channels; c++) {
                        int at = (frame * in.channels + c) * 2;
                        sum += (short) ((in.pcm[at] & 0xff) | (in.pcm[at + 1] << 8));
                    }
                    int v = sum / in.channels;
                    mono[2 * i] = (byte) v;
                    mono[2 * i + 1] = (byte) (v >> 8);
                }
                out.write(mono);
            }
            Wav.finish(out, 1, Wav.RATE);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
