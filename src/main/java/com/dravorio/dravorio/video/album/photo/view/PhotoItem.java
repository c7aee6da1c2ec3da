/*
 * Holds one photo's folder, display name, thumbnail and file name, and builds two path strings
 * from the folder and file name. The bitmap is transient, so a serialized copy comes back with a
 * null thumbnail.
 */
package com.dravorio.dravorio.video.album.photo.view;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.dorlenor.DorleNorManager;

import java.io.Serializable;

public class PhotoItem implements Serializable {

    private String folderName;

    private String displayName;

    /**
     * Left out of Java serialization because of transient; after deserializing this is null until
     * set again.
     */
    private transient Bitmap thumbnail;

    private String thumbnailPath;

    private String fileName;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns null when fileName is null or empty. No separator is inserted between the base path
     * and the folder; for folder "a" and file "b.jpg" the result is basePath + "a/b.jpg".
     */
    public String getFullFilePath() {
        if (!TextUtils.isEmpty(fileName)) {
            return DorleNorManager.getBasePath() + folderName + "/" + fileName;
        } else {
            return null;
        }
    }

    /**
     * Same null rule as getFullFilePath, but here a "/" is placed between the template directory
     * name and the folder.
     */
    public String getCacheFilePath() {
        if (!TextUtils.isEmpty(fileName)) {
            return DorleNorManager.getTemplateDirName() + "/" + folderName + "/" + fileName;
        } else {
            return null;
        }
    }
}
