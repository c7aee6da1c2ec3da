/*
 * Stand-in for the share SDK's start-up call (an outside share service that can't be had here).
 * The share SDK needs no start-up here, so it only records the call.
 */
package cz;

import android.content.Context;

public class ShareInitializer {

    private static boolean initialized;

    public static void init(Context context, String appKey, boolean debug) {
        initialized = true;
    }
}
