/*
 * Stand-in for the Aliyun OSS Android SDK's Part (one numbered piece of a multipart upload),
 * used with the stand-in tasks in package oss.
 */
package com.aliyun.android.oss.model;

public class Part {

    private final int partNumber;
    private byte[] data;
    private String etag;

    public Part(int partNumber) {
        this.partNumber = partNumber;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
