/*
 * Shows the videos of one folder in a grid, using the shared MediaLibrary's folder map keyed by
 * the path passed in the intent. A square video, where the width and height text are equal, opens
 * VideoBeautifyActivity directly. Any other video, or one with no resolution, is first converted
 * by VideoProcessor into a resource/video directory behind a loading dialog, and the converted
 * file is then opened. When the beautify screen returns RESULT_OK, the converted copy is deleted
 * on a background thread, provided it is not the selected file itself. A screen-bright wake lock
 * is held from onResume until onStop.
 */
package com.dravorio.dravorio.video.album.video.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import app.album.LocalVideoAdapter;
import app.effect.EffectConfig;
import app.media.MediaLibrary;
import app.media2.MediaItem;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.beautify.activity.VideoBeautifyActivity;
import com.dravorio.dravorio.video.common.view.CommonTitleView;
import com.dravorio.dravorio.video.common.view.LoadingDialog;

import processor.VideoProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoChooseActivity extends Activity implements AdapterView.OnItemClickListener,
        CommonTitleView.OnTitleClickListener {

    private String albumName;

    private GridView gridView;

    private TextView countView;
    /**
     * Path of the most recently tapped video; read by handler message 1 and compared in message 2.
     */
    private String selectedPath;

    private int videoCount = 0;

    private LocalVideoAdapter gridAdapter;
    private List<MediaItem> videos = new ArrayList<MediaItem>();

    private String albumPath;
    private MediaLibrary scanner;
    private CommonTitleView titleView;
    private PowerManager.WakeLock wakeLock;

    String packageName;
    private LoadingDialog loadingDialog;
    private Context appContext;
    /**
     * Base for getVideoDir, chosen in initPaths from the storage state.
     */
    private File resourceDir;
    /**
     * Output of the last successful conversion; the cleanup message deletes it.
     */
    private String convertedPath;

    /**
     * 1 converts the selected video, 2 deletes the converted copy in the background.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The dialog is created on the first conversion and reused after that.
                    if (loadingDialog == null) {
                        createLoadingDialog(VideoChooseActivity.this);
                    }
                    if (!loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    convertVideo(selectedPath);
                    break;
                case 2:
                    // Skipped when no conversion happened, or when the conversion returned the
                    // selected path itself, so the selected file is not deleted here.
                    if (!TextUtils.isEmpty(convertedPath)
                            && !convertedPath.equals(selectedPath)) {
                        final File file = new File(convertedPath);
                        if (file.exists()) {
                            // The file is deleted off the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    VideoChooseActivity.deleteVideoFile(convertedPath);
                                }
                            }).start();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * A null path is ignored, and the result of delete is not checked.
     */
    public static void deleteVideoFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            file.delete();
        }
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // readIntentExtras also sets the content view, so it must run before initViews looks up
        // views.
        readIntentExtras();
        initPaths();
        initViews();
        loadVideos();
    }

    /**
     * With external storage mounted, resources go under <external storage>/<packageName>/resource;
     * otherwise under <filesDir>/draft/resource.
     */
    private void initPaths() {
        appContext = this;
        packageName = EffectConfig.packageName;
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            File externalFile = new File(
                    Environment.getExternalStorageDirectory(), packageName);
            resourceDir = new File(externalFile, "resource");
            appContext.getExternalCacheDir();
        } else {
            File internalFile = appContext.getFilesDir();
            File draftDir = new File(internalFile, "draft");
            resourceDir = new File(draftDir, "resource");
        }

    }

    /**
     * 读取外部数据
     */
    protected void readIntentExtras() {
        setContentView(R.layout.album_video_album_listview);
        if (getIntent() != null) {
            albumName = getIntent().getStringExtra("video_album_name");
            albumPath = getIntent().getStringExtra("video_album_path");
        }
    }

    protected void initViews() {
        scanner = MediaLibrary.getInstance();
        titleView = (CommonTitleView) findViewById(R.id.common_title_view);
        titleView.setTitleClickListener(this);
        // Shows the album name from the intent, which is null if the extra was absent.
        titleView.setTitleName(albumName);
        gridView = (GridView) findViewById(R.id.local_video_gridview);
        countView = (TextView) findViewById(R.id.textview_activity_video_listview_tv);
        gridView.setOnItemClickListener(this);
        gridAdapter = new LocalVideoAdapter(this);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Show the videos of the chosen album.
     */
    protected void loadVideos() {
        // Reads data already loaded into the shared MediaLibrary; no scan happens on this screen.
        LinkedHashMap<String, LinkedHashMap<String, MediaItem>> folders = scanner.getVideosByFolder();

        LinkedHashMap<String, MediaItem> folderVideos = folders.get(albumPath);

        videos.clear();
        // For an unknown folder the grid stays empty and the count text keeps its layout default.
        if (folderVideos != null && folderVideos.entrySet() != null) {
            for (Map.Entry<String, MediaItem> entry : folderVideos.entrySet()) {
                videos.add(entry.getValue());
            }
            gridAdapter.setVideos(videos);
            videoCount = videos.size();

            if (videoCount > 0) {
                // The video count fills %1$s; with 5 videos the text starts with "5".
                String html = String.format(
                        "%1$s个视频，支持美化小于1分钟的视频", videoCount);
                countView.setText(Html.fromHtml(html));
            } else {
                countView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Acquired at most once. onStop releases it and sets it to null, so the next resume
        // acquires a new one; a resume after only onPause keeps the existing lock.
        if (this.wakeLock == null) {
            @SuppressWarnings("deprecation")
            PowerManager powerManager = (PowerManager) getSystemService(
                    POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                    "VideoChooseActivity");
            this.wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops cached thumbnails while the screen is not in front.
        gridAdapter.clearImageCache();
    }

    @Override
    protected void onStop() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing when the activity is destroyed would leak its window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (gridAdapter != null) {
            gridAdapter.reset();
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MediaItem item = (MediaItem) gridAdapter.getItem(position);
        // Here getPath supplies the file path and getResolution a resolution string.
        selectedPath = item.getPath();
        String resolution = item.getResolution();

        // Resolution "1280x720" splits at the last 'x' into "1280" and "720", which differ, so the
        // video is converted; "720x720" opens directly. The comparison is between strings, so
        // "0720" and "720" count as different.
        if (!TextUtils.isEmpty(resolution)) {
            int index = resolution.lastIndexOf("x");
            String width = resolution.substring(0, index);
            String height = resolution.substring(index + 1, resolution.length());
            if (width.equals(height)) {
                openBeautify(selectedPath);
            } else {
                // Conversion is posted to the handler, so it starts on a later pass of the main
                // loop.
                handler.sendEmptyMessage(1);
            }
        } else {
            handler.sendEmptyMessage(1);
        }

    }

    /**
     * Request code 1 is the one onActivityResult checks before cleaning up.
     */
    private void openBeautify(String path) {
        Intent intent = new Intent(VideoChooseActivity.this,
                VideoBeautifyActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onTitleButtonClick(int id) {
        if (id == 0) {
            finish();
        }
    }

    /**
     * Stores the new dialog in loadingDialog as well as returning it.
     */
    private Dialog createLoadingDialog(Context context) {
        loadingDialog = new LoadingDialog(this);
        return loadingDialog;
    }


    /**
     * Creates the video directory if needed, plus an empty .nomedia file so Android's media
     * scanner skips it. A failure to create that file is only printed.
     */
    public String getVideoDir() {
        File videoDir = new File(resourceDir, "video");
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }
        File noMedia = new File(videoDir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return videoDir.toString();
    }

    /**
     * Appends "/" so callers get a directory path that ends with a separator.
     */
    private String getOutputDir() {
        StringBuilder outputDir = new StringBuilder();
        outputDir.append(getVideoDir());
        outputDir.append("/");

        File file = new File(outputDir.toString());
        if (!file.exists()) {
            file.mkdir();
        }

        return outputDir.toString();
    }

    /**
     * An empty path starts no conversion.
     */
    private void convertVideo(String path) {
        if (!TextUtils.isEmpty(path)) {
            VideoProcessor.convertVideo(this, path, getOutputDir(),
                    false, new VideoProcessor.ProcessCallback() {
                        @Override
                        public void onConverted(String path) {
                            // The dialog is dismissed first. A null or empty result leaves
                            // convertedPath unchanged and opens nothing.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            if (!TextUtils.isEmpty(path)) {
                                convertedPath = path;
                                openBeautify(path);
                            }
                        }
                    });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return triggers cleanup; any other result leaves the converted file on
        // disk.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            handler.sendEmptyMessage(2);
        }
    }
}
