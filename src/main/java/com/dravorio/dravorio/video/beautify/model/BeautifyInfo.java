package com.dravorio.dravorio.video.beautify.model;

import android.graphics.Bitmap;

/** One filter of the beautify screen: its name and, when there is one, its sample picture. */
public class BeautifyInfo {

    private final String name;
    private final Bitmap thumbnail;

    public BeautifyInfo(String name, Bitmap thumbnail) {
        this.name = name;
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
