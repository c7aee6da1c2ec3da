package app.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folder "com.dravorio" on external storage, or in its private files when no storage is
 * mounted, and the folders under it.
 */
public class StorageUtil {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        getCacheDirPath();
    }

    public static String getRootPath() {
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || appContext == null
                ? Environment.getExternalStorageDirectory() : appContext.getFilesDir();
        return makeDirs(new File(base, "com.dravorio"));
    }

    /** Disk cache of the image loader. */
    public static String getCacheDirPath() {
        return makeDirs(new File(getRootPath(), "cache"));
    }

    /** The root folder, ending with a separator so that a file name can be appended. */
    public static String getDirectoryPath() {
        return getRootPath() + File.separator;
    }

    private static String makeDirs(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
