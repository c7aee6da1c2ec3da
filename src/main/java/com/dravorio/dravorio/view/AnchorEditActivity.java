/*
 * Records a video by press-and-hold: while the record button is held, a looping image sequence
 * from the app's assets is drawn to a SurfaceView and fed as frames to a Recorder, together with
 * microphone audio. Each hold makes one mp4 segment, and its path is appended to videoPaths. A
 * progress view tracks the total length across segments; it shows the submit button from 10 s on,
 * and at 300 s it ends recording and submits. Submit merges the segments on a background thread
 * and opens VideoBeautifiedActivity with the result. The two capture threads share the recording
 * flag, recorder and recordStartTime, which startRecording sets before starting them and
 * stopRecording clears after joining them.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.face.facevideolib.FaceVideoLib;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.video.common.view.LoadingDialog;
import com.dravorio.dravorio.widget.VideoProgressView;
import com.dravorio.photomovie.lib.Recorder;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnchorEditActivity extends DravorioBaseActivity implements SurfaceHolder.Callback  {
    /**
     * Read by both capture threads as their loop condition; stopRecording clears it and then joins
     * them.
     */
    private volatile AtomicBoolean recording = new AtomicBoolean(false);
    private SurfaceHolder surfaceHolder;
    private VideoFrameThread videoThread;
    private AudioRecordThread audioThread;
    private Recorder recorder;
    private String outputPath ;
    @Bind(R.id.recorderProgress)  VideoProgressView recorderProgress;
    @Bind(R.id.btnRecord)  Button btnRecord;
    @Bind(R.id.tv_back)   TextView btnBack;
    @Bind(R.id.btnDelete)  Button btnDelete;
    @Bind(R.id.imgPhoto)  SurfaceView imgPhoto;
    @Bind(R.id.btnSubmit) Button btnSubmit;

    /**
     * One mp4 path per finished segment, in recording order; delete removes the newest and submit
     * merges them all.
     */
    List<String> videoPaths = new ArrayList<>();
    /**
     * Asset paths of the frame images, filled once in onCreate and used in a loop by the video
     * thread.
     */
    List<String> imagePaths = new ArrayList<>();

    int anchorIndex = -1;
    String anchorFolder = null;
    boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_edit);
        if (!MiscUtils.isMicrophoneAvailable(this)){
            Toast.makeText(this, "请打开录音权限", Toast.LENGTH_LONG).show();
            finish();
        }

        ButterKnife.bind(this);
        // The intent must carry a non-negative "anchor" index; anchorFolder picks the asset
        // subfolder whose frames are loaded.
        anchorIndex =  getIntent().getIntExtra("anchor", -1);
        anchorFolder = getIntent().getStringExtra("anchorFolder");
        if (anchorIndex < 0){
            finish();
        }
        loadSequence(anchorFolder, imagePaths);

        setupProgressListener();

        // Restores the segment list saved by onSaveInstanceState under "videos".
        if (savedInstanceState != null) {
            videoPaths = savedInstanceState.getStringArrayList("videos");
        }
    }

    /**
     * Reads the comma-separated "seq" property from anchor/<folder>/conf.properties and appends
     * one .jpg path per name; for folder f and seq "1,2" it adds anchor/f/seq/1.jpg and
     * anchor/f/seq/2.jpg. An IOException is printed and the list keeps what was added before it.
     */
    private void loadSequence(String anchorFolder, List<String> images)  {
        AssetManager mngr = getAssets();
        try {
            String paths[] = mngr.list("anchor");
            for (int i = 0; i < paths.length; i++) {
                String pathAnchor = "anchor" + "/" + anchorFolder;
                String confPath = pathAnchor + "/" + "conf.properties";
                String seqPath = pathAnchor + "/" + "seq";
                Properties properties = new Properties();
                properties.load(mngr.open(confPath
                ));
                String seq = properties.getProperty("seq");
                for (String s : seq.split(",")) {
                    String path = seqPath + "/" + s + ".jpg";
                    images.add(path);
                }
            }
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cast holds because videoPaths starts as an ArrayList and is only replaced by the
        // ArrayList from the saved bundle.
        outState.putStringArrayList("videos", (ArrayList<String>)videoPaths);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("trace_surface", "surfaceCreated");
        surfaceHolder = holder;
        // Shows the first frame as soon as the surface exists, so imagePaths needs at least one
        // entry here.
        drawFrame(MiscUtils.loadAssetBitmap(getApplicationContext(), imagePaths.get(0)));

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("trace_surface", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("trace_surface", "surfaceDestroyed");
    }
    private long recordStartTime = 0;

    private void setupProgressListener() {
        // Registering here makes surfaceCreated draw the first frame.
        imgPhoto.getHolder().addCallback(this);

        recorderProgress.setTimeUpdateListener(new VideoProgressView.TimeUpdateListener() {
            // Belongs to this listener instance, so the 300 s stop and submit run once even though
            // updates keep arriving.
            boolean reachedLimit = false;

            @Override
            public void onTimeUpdate(long time) {
                // Under 10 s the submit button is hidden and from 10 s it is shown; e.g. 12000 ms
                // shows it. The UI changes are posted with runOnUiThread because the update may
                // come from another thread.
                if (time < 10 * 1000 && btnSubmit.getVisibility() == View.VISIBLE){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSubmit.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                if (time >= 10 * 1000 && btnSubmit.getVisibility() != View.VISIBLE){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnSubmit.setVisibility(View.VISIBLE);
                        }
                    });
                }

                if (time >= 300 * 1000 && !reachedLimit){
                    reachedLimit = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRecording();
                            onBtnSubmitClick();
                        }
                    });

                }
            }
        });
    }

    /**
     * [0] is the total of all segments before the current one, [1] the total including the last
     * finished one. After a 4 s and a 3 s hold, starting the second copies 4000 into [0] and
     * stopping sets [1] to 4000 + 3000 = 7000. Delete sets [1] to the length the progress view
     * keeps after dropping the newest segment, so a second delete goes back one more segment.
     */
    private long[] segmentDurations = new long[2];
    /**
     * recordStartTime is set before the threads start, so every frame and audio timestamp is in ms
     * since the press. Copying [1] into [0] fixes the base length that stopRecording adds this
     * segment to.
     */
    private void startRecording() {
        outputPath = createOutputPath();
        recorder = null;
        recorder = new Recorder();
        recorder.init(outputPath);
        recording.set(true);
        recordStartTime = System.currentTimeMillis();
        videoThread = new VideoFrameThread();
        audioThread = new AudioRecordThread();
        videoThread.start();
        audioThread.start();

        segmentDurations[0] = segmentDurations[1]; //基础时长+本次录制时长
        recorderProgress.setCurrentState(VideoProgressView.RecordState.START);
    }

    /**
     * Does nothing when no segment is running, so onDestroy and a release without a press are
     * harmless. The flag is cleared before the joins so both loops end, and the joins come before
     * close so no frame is written to a closed recorder.
     */
    private void stopRecording() {
        if (recorder != null) {
            segmentDurations[1] = segmentDurations[0] + (System.currentTimeMillis() - recordStartTime); //合计时长

            recorderProgress.setCurrentState(VideoProgressView.RecordState.PAUSE);
            recorderProgress.setProgressTime((int) segmentDurations[1]);

            recording.set(false);
            try {
                videoThread.join();
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder.close();
            recorder = null;
            videoPaths.add(outputPath);
            updateDeleteButton();
        }


    }

    public interface MergeResultCallback{
        void onResult(int resultCode, String mergedFile);
    }

    /**
     * Copies the list into an array on the calling thread, so the worker uses a snapshot. The
     * callback runs on the worker thread with -1 for no segments, 1 or -1 for a one-file copy, or
     * FaceVideoLib's result for several files. An exception is only printed and the callback is
     * not called.
     */
    public void mergeVideos(final MergeResultCallback callback){
        final String output = createOutputPath();
        final String[] paths = new String[videoPaths.size()];
        videoPaths.toArray(paths);
        new Thread(new Runnable() {
            @Override
            public void run(){
                try {
                    if (paths.length == 0) {
                        if (callback != null) callback.onResult(-1, output);
                    } else if (paths.length == 1) {
                        boolean ok = MiscUtils.copyFile(paths[0], output);
                        if (callback != null) callback.onResult(!ok ? -1 : 1, output);
                    } else {
                        int result = FaceVideoLib.mergeVideo(paths, output);
                        if (callback != null) callback.onResult(result, output);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    @OnClick(R.id.tv_back)
    public void onBackClick(){
        this.finish();
    }

    @OnClick(R.id.btnDelete)
    public void onBtnDeleteClick(){
        // updateDeleteButton hides the button once the list is empty. The progress view drops its
        // newest segment and reports the remaining length, which becomes the base for the next
        // hold.
        videoPaths.remove(videoPaths.size() - 1);
        recorderProgress.setCurrentState(VideoProgressView.RecordState.DELETE);
        segmentDurations[1] = recorderProgress.getTime();
        updateDeleteButton();
    }

    @OnClick(R.id.btnSubmit)
    public void onBtnSubmitClick(){
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();
        mergeVideos(new MergeResultCallback() {
            @Override
            public void onResult(final int resultCode, final String fileName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // Any result of 0 or above counts as success and passes the merged file
                        // on; -1 and other negative codes show different toasts.
                        if (resultCode >=0) {
                            Intent intent = new Intent(AnchorEditActivity.this, VideoBeautifiedActivity.class);
                            intent.putExtra("video_path", fileName);
                            startActivity(intent);
                        } else if (resultCode == -1){
                            Toast.makeText(AnchorEditActivity.this, "没有视频生成",
                                    Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(AnchorEditActivity.this, "视频合成失败",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

    }

    @OnTouch(R.id.btnRecord)
    public boolean onBtnRecordTouch(View view, MotionEvent motionEvent){
        // ACTION_DOWN starts a segment and ACTION_UP or ACTION_CANCEL ends it, so each hold makes
        // one file.
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecording();
                break;
            default:
                break;
        }

        // Consuming ACTION_DOWN keeps ACTION_UP or ACTION_CANCEL coming to this view, which ends
        // the segment on release.
        return true;
    }

    private void updateDeleteButton(){
        if (videoPaths.isEmpty()){
            btnDelete.setVisibility(View.GONE);
        }else{
            btnDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Names the file by the current time in ms, as .../com.dravorio/tmp/.video/<millis>.mp4. Two
     * calls in the same millisecond give the same path.
     */
    private String createOutputPath(){
        String rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        new File(rootFolder + "/com.dravorio/tmp/.video").mkdirs();
        return rootFolder + "/com.dravorio/tmp/.video" + "/" + System.currentTimeMillis() + ".mp4";
    }

    /**
     * A null source rect draws the whole bitmap scaled into the full canvas. It is called from the
     * UI thread in surfaceCreated and from the video thread.
     */
    private void drawFrame(Bitmap bitmap){
        // 处理绘制 frame
        Canvas canvas = surfaceHolder.lockCanvas();
        Rect srcRc = null;
        RectF dstRc = new RectF(0,0, canvas.getWidth(), canvas.getHeight());
        canvas.drawBitmap(bitmap, srcRc, dstRc, null);
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Loops through imagePaths, wrapping index to 0 at the end, and draws and encodes one image
     * every 600 ms (1000 * 60 / 100).
     */
    class VideoFrameThread extends Thread {
        @Override
        public void run() {
            int index = 0;
            while (recording.get()) {
                if (index == imagePaths.size())
                    index = 0;

                Bitmap bitmap = MiscUtils.loadAssetBitmap(getApplicationContext(), imagePaths.get(index));
                drawFrame(bitmap);
                // The buffer is sized at 4 bytes per pixel, e.g. 640 x 480 gives 1,228,800 bytes,
                // before the pixels are copied in.
                ByteBuffer buf = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
                bitmap.copyPixelsToBuffer(buf);
                recorder.writeVFrame(System.currentTimeMillis() - recordStartTime, buf.array());
                try {
                    Thread.sleep(1000 *60 / 100);
                } catch (InterruptedException e) {
                }
                index ++;
            }
        }
    }

    class AudioRecordThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // 44100 Hz mono 16-bit PCM from the microphone with a 4096-byte internal buffer; each
            // read takes up to 2048 bytes.
            AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    4096);
            ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
            int rst;
                audio.startRecording();
                while (recording.get()) {
                    ((Buffer) byteBuffer).position(0).limit(0);
                    rst = audio.read(byteBuffer.array(), 0, 2048);

                    if (rst > 0) {
                        Log.d("AudioThread ", "AudioThread read rst= " + rst);
                        try {
                            ((Buffer) byteBuffer).limit(rst);
                            recorder.writeAFrame(System.currentTimeMillis() - recordStartTime, byteBuffer.array());
                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    } else {
                        Log.e("AudioThread ", "AudioThread read error , rst= " + rst);
                    }
                }

            // Stopping and releasing the AudioRecord after the loop frees the microphone for the
            // next segment.
            if (audio != null) {
                try {
                    audio.stop();
                    audio.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
