/*
 * Queries the media store's external audio table for entries flagged as music, ordered by title.
 * Each row becomes a LocalMusic holding the title, artist, file path and duration as text. Each
 * call builds a new list, and a null cursor gives an empty list.
 */
package com.dravorio.dravorio.video.beautify.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The music on the device that a video can be given, as the media store lists it. */
public class LocalMusicLoader {

    public static List<LocalMusic> load(Context context) {
        List<LocalMusic> list = new ArrayList<LocalMusic>();
        // The projection order fixes the column indices read below: 0 title, 1 artist, 2 data
        // path, 3 duration.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // query can return null. The caller then gets an empty list rather than null.
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(new LocalMusic(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        } finally {
            // Closed in finally, so a failure while reading rows does not leak the cursor.
            cursor.close();
        }
        return list;
    }

    public static class LocalMusic {
        private final String name;
        /**
         * Holds the artist column when built by load.
         */
        private final String introduction;
        private final String path;
        /** Milliseconds, as text. */
        private final String duration;

        public LocalMusic(String name, String introduction, String path, String duration) {
            this.name = name;
            this.introduction = introduction;
            this.path = path;
            this.duration = duration;
        }

        public String getName() {
            return name;
        }

        public String getIntroduction() {
            return introduction;
        }

        public String getPath() {
            return path;
        }

        public String getDuration() {
            return duration;
        }
    }
}
