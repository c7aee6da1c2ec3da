/*
 * Ties the camera preview callback, a microphone thread and a Recorder into one recording.
 * startRecording opens the Recorder and starts the audio thread; onPreviewFrame converts and
 * writes each frame while recording is true. stopRecording clears the flag, joins the audio
 * thread, closes the Recorder and hands the file on. Both threads write under a lock on the
 * activity, with timestamps measured from startTime. The progress view ends the recording at
 * MAX_TIME, and pausing mid-recording throws the file away.
 */
package com.dravorio.dravorio.video.record.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import app.camera.CameraHelper;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.album.photo.activity.ImageAlbumActivity;
import com.dravorio.dravorio.video.beautify.activity.VideoBeautifyActivity;
import com.dravorio.dravorio.widget.VideoProgressView;
import com.dravorio.photomovie.lib.Recorder;

import java.io.File;

/**
 * Records a square video of up to 60 s from the camera preview and the microphone: the record
 * button starts and stops, and the recorded file goes on to the beautify screen (extra "path"),
 * as a picked local video does. The top bar's 影集 opens the photo movie's album.
 */
public class VideoRecorderActivity extends Activity implements Camera.PreviewCallback, View.OnClickListener {

    /**
     * Edge in pixels of the square output, used both for the Recorder and for squareRgba.
     */
    static final int SIZE = 480;
    /**
     * 60 000 ms: the progress view's limit, and the point where onTimeUpdate stops recording.
     */
    static final long MAX_TIME = 60 * 1000;

    private CameraHelper cameraHelper;
    private SurfaceView preview;
    private VideoProgressView progressView;
    private Button recordButton;
    private Recorder recorder;
    private String outputPath;
    /**
     * Volatile because the audio thread's loop and the preview callback read it while the UI
     * thread sets it.
     */
    private volatile boolean recording;
    /**
     * Wall-clock start in ms. Each audio and video frame is stamped with its offset from it.
     */
    private long startTime;
    private Thread audioThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        preview = (SurfaceView) findViewById(R.id.surface_preview);
        progressView = (VideoProgressView) findViewById(R.id.recorderProgress);
        progressView.setMaxTime(MAX_TIME);
        progressView.setTimeUpdateListener(new VideoProgressView.TimeUpdateListener() {
            @Override
            public void onTimeUpdate(long time) {
                // Stops at the limit. stopRecording's own guard makes repeat calls after the stop
                // harmless.
                if (time >= MAX_TIME) {
                    stopRecording();
                }
            }
        });
        recordButton = (Button) findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_next).setOnClickListener(this);
        cameraHelper = new CameraHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened and wired up on every resume, because onPause releases it.
        cameraHelper.openCamera();
        cameraHelper.attachPreviewDisplay(preview.getHolder());
        cameraHelper.configureParameters();
        cameraHelper.attachPreviewCallback(this);
        cameraHelper.startPreview();
    }

    @Override
    protected void onPause() {
        // A recording cut off by leaving the screen is not kept. The flag drops so the loops end,
        // the audio thread is joined, the Recorder is closed and its file is deleted.
        if (recording) {
            recording = false;
            joinAudio();
            recorder.close();
            new File(outputPath).delete();
            progressView.setCurrentState(VideoProgressView.RecordState.DELETE);
            recordButton.setText("开始录制");
        }
        cameraHelper.release();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.tv_next) {
            startActivity(new Intent(this, ImageAlbumActivity.class));
        } else if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory(), "com.dravorio/tmp/.video");
        dir.mkdirs();
        outputPath = new File(dir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        recorder = new Recorder();
        // The Recorder gets the output path and SIZE for both width and height. 44100 is the same
        // rate the audio capture in recordAudio uses.
        recorder.init(outputPath, SIZE, SIZE, 25, 5000, 1, 44100);
        startTime = System.currentTimeMillis();
        // Set only after the Recorder and startTime are ready, since preview frames start writing
        // as soon as it is true.
        recording = true;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio();
            }
        });
        audioThread.start();
        progressView.setCurrentState(VideoProgressView.RecordState.START);
        recordButton.setText("停止");
    }

    private void stopRecording() {
        // Guards against a second stop, e.g. a button tap and the time limit arriving together.
        if (!recording) {
            return;
        }
        recording = false;
        // Joining before close ensures the audio thread has made its last write before the
        // Recorder closes.
        joinAudio();
        progressView.setCurrentState(VideoProgressView.RecordState.PAUSE);
        recordButton.setText("开始录制");
        recorder.close();
        startActivity(new Intent(this, VideoBeautifyActivity.class).putExtra("path", outputPath));
        finish();
    }

    private void joinAudio() {
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            // An interrupt while waiting is kept set on the thread, and the method returns without
            // the join completing.
            Thread.currentThread().interrupt();
        }
    }

    private void recordAudio() {
        // The AudioRecord's internal buffer is at least 4096 bytes, or the device minimum if that
        // is larger.
        int size = Math.max(4096, AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audio = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        // Each read takes up to 2048 bytes, i.e. up to 1024 mono 16-bit samples.
        byte[] buffer = new byte[2048];
        audio.startRecording();
        while (recording) {
            int read = audio.read(buffer, 0, buffer.length);
            if (read > 0) {
                // Copied to an array of exactly the bytes read, since buffer is reused by the next
                // read.
                byte[] data = new byte[read];
                System.arraycopy(buffer, 0, data, 0, read);
                // Locks the activity, the same lock onPreviewFrame takes, so audio and video
                // writes never overlap.
                synchronized (this) {
                    recorder.writeAFrame(System.currentTimeMillis() - startTime, data);
                }
            }
        }
        // Reached once recording turns false; the AudioRecord is then stopped and released.
        audio.stop();
        audio.release();
    }

    /** Each preview frame while recording: its centre square, scaled to 480x480, as RGBA bytes. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!recording) {
            return;
        }
        // Preview width is at index 0 and height at index 1, the order squareRgba takes them in.
        int[] size = cameraHelper.getPreviewSize();
        byte[] frame = squareRgba(data, size[0], size[1]);
        synchronized (this) {
            recorder.writeVFrame(System.currentTimeMillis() - startTime, frame);
        }
    }

    /**
     * Crops the centre square of an NV21 frame, scales it by nearest neighbour to SIZE x SIZE and
     * converts it to RGBA. For a 640x480 preview: side 480, left 80, top 0, so output pixel (x, y)
     * samples source pixel (80 + x, y).
     */
    static byte[] squareRgba(byte[] nv21, int width, int height) {
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        byte[] out = new byte[SIZE * SIZE * 4];
        for (int y = 0; y < SIZE; y++) {
            // Integer scaling truncates. With a 720-pixel side, output row 1 reads source row top
            // + 1, since 720/480 = 1.5 truncates to 1.
            int sy = top + y * side / SIZE;
            for (int x = 0; x < SIZE; x++) {
                int sx = left + x * side / SIZE;
                int lum = nv21[sy * width + sx] & 0xff;
                // The interleaved chroma plane starts after the width*height luma bytes. Each pair
                // of chroma bytes covers a 2x2 block, so the row is sy/2 and the column is sx
                // rounded down to even; e.g. sx 85 reads bytes 84 and 85 of that row.
                int uv = width * height + (sy / 2) * width + (sx & ~1);
                // NV21 stores V before U in each pair, and both are centred on 128.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int at = (y * SIZE + x) * 4;
                // Standard BT.601 YUV-to-RGB factors, with each channel clamped to 0..255.
                out[at] = (byte) clamp(lum + 1.402f * v);
                out[at + 1] = (byte) clamp(lum - 0.344f * u - 0.714f * v);
                out[at + 2] = (byte) clamp(lum + 1.772f * u);
                // Alpha is always opaque.
                out[at + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    private static int clamp(float value) {
        // Out-of-range values are pinned, e.g. -12.5 to 0 and 300.4 to 255. Values in range are
        // truncated, so 99.9 gives 99.
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
