/*
 * Stand-in for the com.face video library's FaceVideoLib (a video merger that can't be had here).
 * Its videos are the WAV files of the other stand-ins (com.face.video.lib.jni.Wav, Recorder's
 * native stand-in): mergeVideo joins their sound, in order, into one file of the first's format.
 */
package com.face.facevideolib;

import com.face.video.lib.jni.Wav;

import java.io.RandomAccessFile;

public class FaceVideoLib {

    /** 0 on success, -1 with no inputs, -2 when an input can't be read, -3 when out can't be written. */
    public static int mergeVideo(String[] inputs, String out) {
        if (inputs == null || inputs.length == 0)
            return -1;
        Wav[] wavs = new Wav[inputs.length];
        try {
            for (int i = 0; i < inputs.length; i++)
                if ((wavs[i] = Wav.read(inputs[i])) == null || wavs[i].channels != wavs[0].channels
                        || wavs[i].rate != wavs[0].rate)
                    return -2;
        } catch (Exception e) {
            return -2;
        }
        try {
            RandomAccessFile f = Wav.create(out);
            for (Wav w : wavs)
                f.write(w.pcm);
            Wav.finish(f, wavs[0].channels, wavs[0].rate);
            return 0;
        } catch (Exception e) {
            return -3;
        }
    }
}
