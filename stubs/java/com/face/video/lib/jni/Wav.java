/*
 * Part of the stand-in for the com.face video library (a renderer that can't be had here): the
 * 16-bit PCM WAV files its stand-in calls read and write in place of compressed audio and video.
 */
package com.face.video.lib.jni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class Wav {

    public static final int RATE = 44100;

    public int channels;
    public int rate;
    /** Little-endian 16-bit samples, channels interleaved. */
    public byte[] pcm;

    /** Reads a 16-bit PCM WAV file; null when the file is no such file. */
    public static Wav read(String path) throws IOException {
        if (path == null || !new File(path).isFile())
            return null;
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        in.close();
        byte[] f = buf.toByteArray();
        if (f.length < 12 || !new String(f, 0, 4, "US-ASCII").equals("RIFF")
                || !new String(f, 8, 4, "US-ASCII").equals("WAVE"))
            return null;
        Wav w = new Wav();
        for (int pos = 12; pos + 8 <= f.length; ) {
            String id = new String(f, pos, 4, "US-ASCII");
            int size = (int) Math.min(le(f, pos + 4, 4), f.length - pos - 8);
            if (id.equals("fmt ")) {
                if (le(f, pos + 8, 2) != 1 || le(f, pos + 22, 2) != 16)
                    return null;
                w.channels = (int) le(f, pos + 10, 2);
                w.rate = (int) le(f, pos + 12, 4);
            } else if (id.equals("data") && w.channels > 0) {
                w.pcm = new byte[size & ~1];
                System.arraycopy(f, pos + 8, w.pcm, 0, w.pcm.length);
                return w;
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    private static long le(byte[] b, int at, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--)
            v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }

    /** Opens path for writing with a header for an empty sound; finish() completes it. */
    public static RandomAccessFile create(String path) throws IOException {
        RandomAccessFile f = new RandomAccessFile(path, "rw");
        f.setLength(0);
        f.write(new byte[44]);
        return f;
    }

    /** Writes the header for the samples written after it, and closes the file. */
    public static void finish(RandomAccessFile f, int channels, int rate) throws IOException {
        long data = f.length() - 44;
        f.seek(0);
        f.writeBytes("RIFF");
        f.writeInt(Integer.reverseBytes((int) (36 + data)));
        f.writeBytes("WAVEfmt ");
        f.writeInt(Integer.reverseBytes(16));
        f.writeShort(Short.reverseBytes((short) 1));
        f.writeShort(Short.reverseBytes((short) channels));
        f.writeInt(Integer.reverseBytes(rate));
        f.writeInt(Integer.reverseBytes(rate * channels * 2));
        f.writeShort(Short.reverseBytes((short) (channels * 2)));
        f.writeShort(Short.reverseBytes((short) 16));
        f.writeBytes("data");
        f.writeInt(Integer.reverseBytes((int) data));
        f.close();
    }
}
