/*
 * Process-wide setup plus a shared in-memory key-value store. onCreate initializes the HTTP client
 * factory and storage first, then the image loader, push and share libraries, and records the
 * singleton only at the end, so getInstance returns null until onCreate has finished.
 */
package com.dravorio.dravorio;

import android.app.Application;
import android.content.Context;

import app.dorlenor.ImageLoaderConfig;

import app.storage.StorageUtil;

import httpclient.HttpClientFactory;

import cn.jpush.android.api.JPushInterface;

import cz.ShareInitializer;

import java.util.HashMap;
import java.util.Map;

public class DravorioApplication extends Application {

    /**
     * Held only in memory, so values are lost when the process ends; the HashMap is not
     * synchronized.
     */
    private Map<String, Object> extras = new HashMap<String, Object>();

    private static DravorioApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化 HttpClientFactory
        HttpClientFactory.init(getApplicationContext());
        // 初始化 StorageUtil
        StorageUtil.init(getApplicationContext());
        initLibraries(getApplicationContext());
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        ShareInitializer.init(getApplicationContext(), "", false);

        instance = this;
    }

    /**
     * Static so code holding only a Context can set up the image loader without the application
     * instance.
     */
    public static void initLibraries(Context context) {
        ImageLoaderConfig.init(context);
    }

    public static DravorioApplication getInstance() {
        return instance;
    }

    public <T> void putExtra(String key, T value) {
        extras.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key, T defValue) {
        // A missing key and a stored null both give defValue; the cast is unchecked, so a value of
        // another type fails with ClassCastException where the caller uses it.
        return extras.get(key) != null ? (T) extras.get(key) : defValue;
    }

}
