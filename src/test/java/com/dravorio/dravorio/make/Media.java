/*
 * Acts as a media store for tests. install registers this provider under the media authority with
 * no rows, row adds entries to a named table, and query answers with the requested columns of
 * every row in the table that the URI's second path segment names. file writes real files on
 * external storage that rows can point to. The table map is static, so rows added in a test stay
 * visible to every screen until install runs again.
 */
package com.dravorio.dravorio.make;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Test media: files on external storage and their rows in a media store answered by this provider. */
public class Media extends ContentProvider {

    /**
     * Maps a table name to its rows, each row a map from column to value; it is static so the
     * provider instance Robolectric creates and the static helpers share it.
     */
    static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();

    /** Registers this provider as the media store, empty. */
    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** A file of that many pseudo-random bytes under external storage. */
    public static File file(String name, int size) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes the content deterministic: two files of the same size hold
        // the same bytes.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** Adds a row to the table ("video", "images" or "audio") of the media store. */
    public static void row(String table, Object... keyValues) {
        Map<String, Object> r = new HashMap<>();
        // Arguments alternate column name and value, so "_data", path, "mime_type", "image/png"
        // gives a row with two columns.
        for (int i = 0; i < keyValues.length; i += 2)
            r.put((String) keyValues[i], keyValues[i + 1]);
        r.putIfAbsent("_id", (long) rows.size() + 1);
        rows.computeIfAbsent(table, k -> new ArrayList<>()).add(r);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = uri.getPathSegments().get(1);
        MatrixCursor c = new MatrixCursor(projection);
        // A table with no rows yields an empty cursor that still has the requested columns.
        for (Map<String, Object> r : rows.getOrDefault(table, new ArrayList<>())) {
            Object[] values = new Object[projection.length];
            // A column that the row lacks comes back as null.
            for (int i = 0; i < projection.length; i++)
                values[i] = r.get(projection[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
