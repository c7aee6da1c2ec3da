/*
 * Lets the user record a voice clip for each photo in a list passed in through the intent, play or
 * delete that clip, and finally combine all photos and clips into one video. onCreate binds the
 * views and registers with EventBus, and setupViews builds one PhotoItem per path together with
 * the gallery adapter. ListPosition events from the gallery set currentIndex, and showPhoto
 * refreshes the image and chooses which buttons are shown. Holding btnRecord runs a
 * RecordingThread that writes PCM to a file and stores its path and duration on the current
 * PhotoItem. Submit runs a background thread that feeds each photo's frame and clip to a Recorder,
 * then opens VideoBeautifiedActivity with the resulting file. photos and currentIndex are read and
 * written both by the UI thread and by these worker threads.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.PhotoPickerAdapter;

import app.model3.ListPosition;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.photomovie.lib.Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class TalkPictureActivity extends DravorioBaseActivity {

    @Bind(R.id.btnPlay)
    Button btnPlay;
    @Bind(R.id.tv_back)
    TextView btnBack;
    @Bind(R.id.btnDelete)
    Button btnDelete;
    @Bind(R.id.imgPhoto)
    ImageView imgPhoto;
    @Bind(R.id.btnSave)
    Button btnSave;
    @Bind(R.id.btnSubmit)
    Button btnSubmit;
    @Bind(R.id.btnRecord)
    Button btnRecord;
    @Bind(R.id.rv_gallery)
    RecyclerView recyclerView;

    PhotoPickerAdapter adapter;

    DisplayImageOptions displayOptions;

    /**
     * Index into photos of the photo on screen. ListPosition events set it, the button handlers
     * read it, and RecordingThread reads it when it finishes.
     */
    private int currentIndex = 0;

    /**
     * One entry per intent path, in the same order as the adapter's list, so index i names the
     * same photo in both. A null audioPath means no clip has been recorded yet.
     */
    private ArrayList<PhotoItem> photos = new ArrayList<>();

    private com.dravorio.dravorio.video.common.view.LoadingDialog progressDialog;
    private com.dravorio.dravorio.widget.LoadingDialog recordingDialog;

    /**
     * Set to true before a RecordingThread starts and cleared when the record button is released.
     * The thread checks it once per read.
     */
    private volatile AtomicBoolean recording = new AtomicBoolean(false);

    private RecordingThread recordingThread;

    private long recordStartTime = 0L;
    private long lastDuration = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_picture);

        if (!MiscUtils.isMicrophoneAvailable(this)) {
            Toast.makeText(this, "请打开录音权限", Toast.LENGTH_LONG).show();
            finish();
        }
        // Pairs with the unregister call in onDestroy. While registered, onEventMainThread
        // receives the gallery's ListPosition events.
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);
        setupViews();
    }

    private void setupViews() {
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        // The "paths" extra must be present and non-empty: the loop iterates it and showPhoto(0)
        // reads the first entry.
        ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
        for (String s : paths) {
            photos.add(new PhotoItem(s, null));
        }
        // The adapter gets the same list that built photos, which keeps the positions of the two
        // aligned.
        adapter = new PhotoPickerAdapter(this, paths);
        showPhoto(0);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Streams a raw PCM file as 44100 Hz, mono, 16-bit. RecordingThread writes files in exactly
     * this format, so the bytes are played as they are, with no header. The method is synchronized
     * on the activity.
     */
    private synchronized void playAudio(String path) {
        int minBufferSize = AudioTrack.getMinBufferSize( 44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
           44100 , AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);

        // A read buffer of minBufferSize bytes means each write hands the track at most one
        // minimum buffer's worth of data.
        byte [] tempBuffer = new byte[minBufferSize];
        audioTrack.play();
        FileInputStream audio = null;
        try {
            audio = new FileInputStream(path);
            int read;
            // In stream mode, write blocks until the data is queued. The loop therefore runs for
            // about the length of the clip on the caller's thread, which is not the UI thread; clips
            // play one after another. A null path throws inside the try and is only logged.
            while ( -1 != (read = audio.read(tempBuffer))){
                audioTrack.write ( tempBuffer , 0 , read ) ;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (audio != null) {
            try {
                audio.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The track is stopped and released even after a read error, because the loop's exceptions
        // are caught above.
        audioTrack.stop();
        audioTrack.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread. The position is passed straight to photos.get, so
     * it must be a valid index.
     */
    public void onEventMainThread(ListPosition event) {
        currentIndex = event.getPosition();
        showPhoto(currentIndex);
    }

    private void showPhoto(int index) {
        final String uri = photos.get(index).getUri();
        // Posting defers the image load until imgPhoto's message queue runs it. FadeInListener
        // decides whether the image fades in.
        imgPhoto.post(new Runnable() {
            @Override
            public void run() {
               ImageLoader.getInstance().displayImage(uri, imgPhoto, displayOptions,
                            new FadeInListener());
            }
        });
        // Submit is shown only when every photo has a clip. For example, with three photos and
        // clips on photos 0 and 2, the loop stops at photo 1 and Submit is hidden.
        boolean allHaveAudio = true;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).audioPath == null) {
                allHaveAudio = false;
                break;
            }
        }
        if (allHaveAudio) {
            btnSubmit.setVisibility(View.VISIBLE);
        }else{
            btnSubmit.setVisibility(View.GONE);
        }
        adapter.setCurrentPosition(index);
        // The adapter's checked state for this index, not audioPath, decides whether play and
        // delete are shown or record is shown.
        if (adapter.getCheckedStates().get(index)) {
            btnPlay.setVisibility(View.VISIBLE);
            btnRecord.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
        }else{
            btnPlay.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
            btnRecord.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.tv_back)
    public void onBackClick() {
        finish();
    }

    @OnClick(R.id.btnSubmit)
    public void onBtnSubmitClick() {
        // Stops at the first photo with no clip, scrolls the gallery to it, selects it, and starts
        // no video work.
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).audioPath == null) {
                UiUtils.showToast(this, "这张照片还没配音哦");
                recyclerView.scrollToPosition(i);
                adapter.setSelectedPosition(i);
                return;
            }
        }
        // Parent directories are created before init, because newVideoPath points inside
        // tmp/.video, which may not exist yet.
        final Recorder recorder = new Recorder();
        final String path = newVideoPath();
        new File(path).getParentFile().mkdirs();
        recorder.init(path);
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each frame's timestamp is the sum of durationMillis over the photos before
                    // it. With durations of 2000 and 3500, the frames are written at 0 and 2000.
                    long currentTime = 0;
                    for (PhotoItem photo : photos) {
                        Bitmap bitmap = BitmapFactory.decodeFile(photo.path);
                        // The buffer holds 4 bytes per pixel. A 1080x1920 bitmap, for example,
                        // needs 8,294,400 bytes.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
                        bitmap.copyPixelsToBuffer(byteBuffer);
                        recorder.writeVFrame(currentTime, byteBuffer.array());
                        currentTime += photo.durationMillis;
                        recorder.writeAudioPcmSource(photo.audioPath);
                    }
                    recorder.close();

                    dismissProgressDialog();
                    Intent intent = new Intent(TalkPictureActivity.this, VideoBeautifiedActivity.class);
                    intent.putExtra("video_path", path);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    recorder.close();
                }
            }
        }).start();
    }

    @OnClick(R.id.btnDelete)
    public void onBtnDeleteClick() {
        // Clears the checked state, queues the file deletion, and resets audioPath and
        // durationMillis. showPhoto then hides Submit and brings back the record button.
        adapter.getCheckedStates().put(currentIndex, false);
        deleteAudioFile(photos.get(currentIndex).audioPath);
        photos.get(currentIndex).audioPath = null;
        photos.get(currentIndex).durationMillis = 0;
        showPhoto(currentIndex);
    }

    /**
     * A null or empty path returns without starting a thread. Otherwise the file is deleted on a
     * new thread, and the result of delete is ignored.
     */
    public void deleteAudioFile(final String path){
        if (TextUtils.isEmpty(path)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    File file = new File(path);
                    file.delete();
                }
            }
        }).start();
    }

    @OnClick(R.id.btnPlay)
    public void onBtnPlayClick() {
        // The path is read on the UI thread before the thread starts, so a later change of
        // selection does not change which clip plays.
        final String path = photos.get(currentIndex).audioPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                playAudio(path);
            }
        }).start();
    }

    @OnTouch(R.id.btnRecord)
    public boolean onBtnRecordTouch(View v, MotionEvent event) {
        // DOWN starts recording, and UP or a cancelled gesture stops it. Returning true claims the
        // gesture so that UP is delivered here.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On press, the gallery is disabled, the adapter's current item is selected, and
                // recording starts.
                showRecordingDialog();
                recyclerView.setEnabled(false);
                adapter.selectCurrent();
                startRecordingThread();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dismissRecordingDialog();
                recyclerView.setEnabled(true);
                // stopRecordingThread joins the thread, so audioPath and durationMillis are set
                // before showPhoto reads them to choose the buttons.
                stopRecordingThread();
                showPhoto(currentIndex);
                break;
            default:
                break;
        }
        return true;
    }

    private void showRecordingDialog() {
        // The dialog is created on first use and reused for later presses.
        if (recordingDialog == null) {
            recordingDialog = new com.dravorio.dravorio.widget.LoadingDialog(this);
        }
        recordingDialog.show();
    }

    private void dismissRecordingDialog() {
        if (recordingDialog != null && recordingDialog.isShowing()) {
            recordingDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new com.dravorio.dravorio.video.common.view.LoadingDialog(this);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds <external storage>/com.dravorio/tmp/.audio/<current millis>.pcm. RecordingThread
     * creates the directory before opening the file.
     */
    private String newAudioPath() {
        StringBuilder builder = new StringBuilder();
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        builder.append(sdCard).append("/com.dravorio/tmp/.audio").append("/").append(System.currentTimeMillis()).append(".pcm");
        return builder.toString();
    }

    /**
     * Same scheme as newAudioPath, but under tmp/.video with an .mp4 extension.
     */
    private String newVideoPath() {
        StringBuilder builder = new StringBuilder();
        String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        builder.append(sdCard).append("/com.dravorio/tmp/.video").append("/").append(System.currentTimeMillis()).append(".mp4");
        return builder.toString();
    }

    private void startRecordingThread() {
        // The flag is set before start, so the loop sees true on its first check.
        recording.set(true);
        recordingThread = new RecordingThread();
        recordingThread.start();
    }

    private void stopRecordingThread() {
        // Clearing the flag ends the loop after the current read. join then blocks the UI thread
        // until the file is closed and the photo's fields are set.
        recording.set(false);
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Records raw 16-bit mono PCM for the current photo until recording is cleared.
    class RecordingThread extends Thread {

        @Override
        public void run() {
            // The start time is taken before the file and AudioRecord are set up, so
            // durationMillis also covers that setup time.
            recordStartTime = System.currentTimeMillis();
            File file = new File(newAudioPath());
            FileOutputStream out = null;
            try {
                // If the file can't be opened, the thread returns without setting audioPath for
                // the photo.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // 44100 Hz mono 16-bit audio is 88,200 bytes per second. A 2048-byte read holds 1024
            // samples, which is about 23 ms of sound.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 4096);
            ByteBuffer byteBuffer = ByteBuffer.allocate(2 * 1024 * 1);
            int read;
            audioRecord.startRecording();
            while (recording.get()) {
                byteBuffer.position(0).limit(0);
                // Each read fills at most the buffer's 2048 bytes. A zero or negative result is
                // logged, and the loop tries again while recording is still set.
                read = audioRecord.read(byteBuffer.array(), 0, byteBuffer.capacity());
                if (read > 0) {
                    Log.d("AudioThread ", "AudioThread read rst= " + read);
                    try {
                        byteBuffer.limit(read);
                        long startTimeStamp = System.currentTimeMillis();
                        out.write(byteBuffer.array(), 0, read);

                        long duration = System.currentTimeMillis() - startTimeStamp;
                        Log.d("====write-A-frame time use= ", duration + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("AudioThread ", "AudioThread read error , rst= " + read);
                }
            }
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The duration runs from the start of the thread to after the file is closed, in
            // milliseconds. The clip is attached to the photo at currentIndex as it reads at this
            // moment.
            long durationMillis = System.currentTimeMillis() - recordStartTime;
            photos.get(currentIndex).audioPath = file.getAbsolutePath();
            photos.get(currentIndex).durationMillis = durationMillis;
        }
    }

    // Fades an image in only the first time its URI is displayed.
    private static class FadeInListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by all listeners and threads. It grows by one
         * entry for each distinct URI and is never cleared here.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    // The first time a URI is displayed, the image fades in over 500 ms. Later
                    // loads of the same URI appear without the fade.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }

    /**
     * Holds one photo's file path, its clip path (null until recorded) and its clip length in
     * milliseconds (0 until recorded). Submit uses that length as the time the photo stays on
     * screen in the video.
     */
    public static class PhotoItem {
        public String path;
        public String audioPath;
        public long durationMillis;

        public String getUri() {
            return "file://" + path;
        }

        public PhotoItem(String path, String audioPath) {
            this.path = path;
            this.audioPath = audioPath;
        }
    }
}
