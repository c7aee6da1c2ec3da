/*
 * Host fix for SDK 34 and up: Robolectric returns every file below an asset folder, so each path
 * is cut to its first segment and duplicates are merged in first-seen order, as a device lists
 * entries; for example "a/x.png" and "a/b/y.png" give just "a".
 */
package com.dravorio.dravorio;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/** Host fix: Robolectric lists an asset folder's files at every depth; a device lists its entries. */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetDirs extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null)
            return null;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String name : all)
            names.add(name.split("/")[0]);
        return names.toArray(new String[0]);
    }
}
