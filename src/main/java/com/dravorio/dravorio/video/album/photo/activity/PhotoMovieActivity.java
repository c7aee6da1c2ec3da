/*
 * Shows the picked pictures in a GL view under the chosen template while the template's sound
 * plays through VideoConvert, then renders them to an mp4 and opens the result. onCreate gives the
 * view the file names and paths, loads the pictures into VideoConvert's scene and selects the
 * first template. onDataLoaded loads the pictures again and starts playback once the view is
 * ready. onPause only halts sound and rendering; the scene and audio set up here live until
 * onDestroy tears them down. Generation reports back through onProgress, which acts only on a
 * value of 100 or more.
 */
package com.dravorio.dravorio.video.album.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.dorlenor.DorleNorManager;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.album.photo.view.PhotoItem;
import com.dravorio.dravorio.video.album.photo.view.VideoGLSurfaceView;
import com.dravorio.dravorio.video.common.view.LoadingDialog;
import com.dravorio.dravorio.view.VideoBeautifiedActivity;
import com.renrelor.video.jniinterface.VideoConvert;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the chosen pictures (Bundle "paths") as a movie in one of the photomovie templates (the
 * template's music plays along) and makes the movie, which goes on to VideoBeautifiedActivity.
 */
public class PhotoMovieActivity extends Activity implements View.OnClickListener,
        VideoGLSurfaceView.DataLoadListener, VideoConvert.PhotoMovieListener {

    /**
     * The picture files from the "paths" extra. This order is the order they are added to the
     * scene and joined for generation.
     */
    private ArrayList<String> paths;
    private VideoGLSurfaceView glView;
    private VideoConvert convert;
    /**
     * Templates in list order. A list position is used both as the scene index for the view and to
     * find the template's sound file.
     */
    private List<PhotoItem> templates;
    /**
     * Set anew by each makeMovie and read back on the UI thread once generation reaches 100.
     */
    private String outputPath;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_movie);
        paths = getIntent().getStringArrayListExtra("paths");
        convert = VideoConvert.getInstance(getApplicationContext());
        // Audio is initialised before any chooseScene call, since chooseScene plays sound right
        // away.
        convert.audioInit();

        ArrayList<String> names = new ArrayList<String>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        glView = (VideoGLSurfaceView) findViewById(R.id.video_gl_view);
        glView.setMediaLists(names, paths);
        glView.setDataLoadListener(this);

        templates = DorleNorManager.getInstance(getApplicationContext()).getTemplates();
        // With no templates the list is empty and no template sound is started.
        if (templates == null) {
            templates = new ArrayList<PhotoItem>();
        }
        List<String> sceneNames = new ArrayList<String>();
        for (PhotoItem item : templates) {
            sceneNames.add(item.getDisplayName());
        }
        ListView sceneList = (ListView) findViewById(R.id.lv_scene);
        sceneList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sceneNames));
        sceneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseScene(position);
            }
        });

        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        setupScene();
        // chooseScene(0) would fail on an empty list, so the first template is only selected when
        // one exists.
        if (!templates.isEmpty()) {
            chooseScene(0);
        }
    }

    private void setupScene() {
        // The scene is set up fresh before the pictures are added. They are decoded at full size
        // one by one, in the order of paths.
        convert.pictureMovieSetupScene();
        for (String path : paths) {
            convert.pictureMovieAddPic(BitmapFactory.decodeFile(path));
        }
    }

    private void chooseScene(int index) {
        glView.setScene(index);
        // Stopping first keeps the old template's sound from playing under the new one.
        convert.audioStop();
        convert.audioPlay(getAssets(), templates.get(index).getCacheFilePath());
    }

    /** The GL surface is ready: the pictures are given to the scene again and the movie plays. */
    @Override
    public void onDataLoaded() {
        // setupScene runs twice in all: once in onCreate and once here, after the view has loaded.
        setupScene();
        glView.startPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
        glView.onAppActive();
    }

    @Override
    protected void onPause() {
        // The view is marked inactive before its own pause, the reverse of onResume. Sound stops
        // too, but the scene lives on until onDestroy.
        glView.onAppInactive();
        glView.onPause();
        convert.audioStop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        convert.pictureMovieDestroyScene();
        convert.audioRelease();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.tv_next) {
            makeMovie();
        }
    }

    private void makeMovie() {
        // Output goes to a hidden .video folder on external storage; mkdirs does nothing when the
        // folder already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), "com.dravorio/tmp/.video");
        dir.mkdirs();
        // Named after the current time in milliseconds, so each run gets a new file name.
        outputPath = new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        // One dialog is made on first use and reused by later runs.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
        // Preview playback stops before the view starts generating the movie.
        glView.stopPlayback();
        // The paths go over as one string separated by semicolons, e.g. a.jpg and b.jpg become
        // "a.jpg;b.jpg". This activity is the listener that receives onProgress.
        glView.generateScene(TextUtils.join(";", paths), outputPath, this);
    }

    /** Generation progress in percent, on the generating thread. */
    @Override
    public void onProgress(int percent) {
        // Progress below 100 is ignored, so the dialog stays up until generation reports it is
        // done.
        if (percent < 100) {
            return;
        }
        // Closing the dialog and calling startActivity must happen on the UI thread, hence the hop
        // from the generating thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                // If no file was written, the dialog just closes and the user stays on this
                // screen.
                if (new File(outputPath).exists()) {
                    startActivity(new Intent(PhotoMovieActivity.this, VideoBeautifiedActivity.class)
                            .putExtra("video_path", outputPath));
                }
            }
        });
    }
}
