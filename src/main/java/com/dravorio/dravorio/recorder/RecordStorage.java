package com.dravorio.dravorio.recorder;

import android.content.Context;

import java.io.File;

/**
 * The folder of the app's recordings; callers use its "video", "image" and "audio" folders, and
 * "music/" for picked music.
 */
public class RecordStorage {

    public static String getBaseDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Ends with "/", so a file name can be appended. */
    public static String getMusicDir(Context context) {
        return getBaseDir(context) + "/music/";
    }
}
