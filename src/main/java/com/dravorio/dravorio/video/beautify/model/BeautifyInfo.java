package com.dravorio.dravorio.video.beautify.model;

import android.graphics.Bitmap;

/** One filter of the beautify screen: its name and, when there is one, its sample picture. */
public class BeautifyInfo {

    private final String path;
    private final Bitmap thumbnail;

    public BeautifyInfo(String path, Bitmap thumbnail) {
        this.path = path;
        this.thumbnail = thumbnail;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
