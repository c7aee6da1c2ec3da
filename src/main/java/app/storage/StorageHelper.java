/*
 * Checks whether external storage can be used, with writing also requiring a writable DCIM folder.
 */
package app.storage;

import android.os.Environment;

import java.io.File;

public class StorageHelper {

    /**
     * With need true, storage must be mounted and DCIM writable. With need false, mounted or
     * read-only mounted storage is enough. Any other state returns false.
     */
    public static boolean isStorageWritable(boolean need) {
        boolean write = true;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (need) {
                write = isDcimWritable();
            }
        } else if (!need && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // read-only storage is enough when writing is not needed
        } else {
            write = false;
        }
        return write;
    }

    /**
     * Creates DCIM under the external storage root if it is missing; returns false when it is
     * neither a directory nor creatable.
     */
    private static boolean isDcimWritable() {
        File dcimDir = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM");
        if (dcimDir.isDirectory() || dcimDir.mkdirs()) {
            return dcimDir.canWrite();
        }
        return false;
    }
}
