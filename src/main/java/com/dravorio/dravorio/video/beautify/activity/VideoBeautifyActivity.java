/*
 * Lists filters and device music. On next, it converts the input video on a worker thread with
 * VideoConvert.cropIn and, if a file comes out, opens it in VideoBeautifiedActivity. Position 0 of
 * the music list is a placeholder entry. selectedMusic only decides whether cropIn keeps the
 * original sound: position 0 keeps it, and any other position leaves it out. The spinner covers
 * the screen from the tap until the worker's result is back on the UI thread.
 */
package com.dravorio.dravorio.video.beautify.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import app.beautify.FilterAdapter;
import app.beautify.LocalMusicAdapter;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.beautify.model.BeautifyInfo;
import com.dravorio.dravorio.video.beautify.model.LocalMusicLoader;
import com.dravorio.dravorio.video.common.view.LoadingDialog;
import com.dravorio.dravorio.view.VideoBeautifiedActivity;
import com.renrelor.video.jniinterface.VideoConvert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Beautifies the square video in extra "path": a filter and a music are chosen, then the video is
 * made through VideoConvert and shown by VideoBeautifiedActivity. The first music entry keeps the
 * video's own sound; choosing a music leaves it out.
 */
public class VideoBeautifyActivity extends Activity implements View.OnClickListener {

    /**
     * Input video from the "path" extra, passed unchanged to cropIn.
     */
    private String path;
    private FilterAdapter filterAdapter;
    private LocalMusicAdapter musicAdapter;
    /**
     * Index 0 is the placeholder entry added in onCreate and device music follows it, so list
     * positions and selectedMusic line up.
     */
    private final List<LocalMusicLoader.LocalMusic> musics = new ArrayList<LocalMusicLoader.LocalMusic>();
    /**
     * Position in musics. 0, the default, means the video keeps its own sound.
     */
    private int selectedMusic = 0;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_beautify);
        path = getIntent().getStringExtra("path");
        // Answers OK, so a chooser that converted the video deletes its copy when this screen closes.
        setResult(RESULT_OK);

        List<BeautifyInfo> filters = new ArrayList<BeautifyInfo>();
        // The grid gets one entry, with no thumbnail.
        filters.add(new BeautifyInfo("原片", null));
        filterAdapter = new FilterAdapter(this, filters);
        GridView filterGrid = (GridView) findViewById(R.id.grid_filter);
        filterGrid.setAdapter(filterAdapter);
        filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filterAdapter.setSelectedPosition(position);
                filterAdapter.notifyDataSetChanged();
            }
        });

        // The placeholder comes first, with no artist, path or duration, so that position 0 stands
        // for keeping the original sound.
        musics.add(new LocalMusicLoader.LocalMusic("原声", null, null, null));
        musics.addAll(LocalMusicLoader.load(this));
        musicAdapter = new LocalMusicAdapter(this, musics);
        ListView musicList = (ListView) findViewById(R.id.lv_music);
        musicList.setAdapter(musicAdapter);
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedMusic = position;
                musicAdapter.setSelectedPosition(position);
                musicAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.tv_next) {
            makeVideo();
        }
    }

    private void makeVideo() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        final File outDir = new File(Environment.getExternalStorageDirectory(), "com.dravorio/tmp/.video");
        outDir.mkdirs();
        // Read into a final local on the UI thread before the worker starts, so later taps on the
        // music list do not change this run.
        final boolean ownSound = selectedMusic == 0;
        // cropIn runs on its own thread so that the UI thread, and with it the spinner, stays
        // responsive while it works.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String made = VideoConvert.getInstance(getApplicationContext())
                        .cropIn(path, outDir.getAbsolutePath() + "/", ownSound);
                // Back on the UI thread for the dialog and the next screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // With a null result or no file, the spinner closes and the screen stays
                        // as it was.
                        if (made != null && new File(made).exists()) {
                            startActivity(new Intent(VideoBeautifyActivity.this, VideoBeautifiedActivity.class)
                                    .putExtra("video_path", made));
                        }
                    }
                });
            }
        }).start();
    }
}
