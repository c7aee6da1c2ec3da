package com.renrelor.video.jniinterface;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import media.VideoPlayer;

public class VideoConvert {

    public static final String ACTION_NOTIFY_AUDIODATA_CHANGE = "audiodata_change";
    public static final String AUDIO_DATA = "data";
    public static final String AUDIO_SIZE = "size";

    public static final int VIDEO_STATE_IDLE = 0;
    public static final int VIDEO_STATE_PLAYING = 1;
    public static final int VIDEO_STATE_PAUSE = 2;
    public static final int VIDEO_STATE_STOP = 3;
    private static final String TAG = "VideoConvert";
    private static final String FILE_PREFIX = "file://";
    private static final String FILE_CONVERT_PREFIX = "square-";
    private static VideoConvert gInstance = null;
    private int mVideoState;
    private Context mcontext;
    private VideoListener videolistener;
    private PhotoMovieListener photoMovieListener;

    static {
        // A failed load is only logged, so the class still loads but native calls throw
        // UnsatisfiedLinkError later; cropIn catches that case.
        try {
            System.loadLibrary("convert");
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private VideoConvert(Context context) {
        mcontext = context;
        Log.d(TAG, "native init");
        register();
        Log.d(TAG, "native init end");
    }

    /**
     * Double-checked creation: only the first call's context is kept, and contexts passed later
     * are ignored.
     */
    public static VideoConvert getInstance(Context context) {
        if (null == gInstance) {
            synchronized (VideoConvert.class) {
                if (null == gInstance) {
                    gInstance = new VideoConvert(context);
                }
            }
        }
        return gInstance;
    }

    public static VideoConvert getInstance() {
        return gInstance;
    }

    public void releaseVideoConvert() {
        gInstance = null;
    }

    public String cropIn(String pathOrig, String pathDest, boolean bWriteAudio) {
        String fileDest = null;
        if (TextUtils.isEmpty(pathOrig) || TextUtils.isEmpty(pathDest)) {
            return fileDest;
        }

        try {
            String fileOrig = FILE_PREFIX + pathOrig;

            if (fileOrig.contains(".")) {
                String name = pathOrig.substring(pathOrig.lastIndexOf('/') + 1);
                name = FILE_CONVERT_PREFIX + name;

                if (pathDest.contains(".")) {
                    // A dest that contains '.' is treated as a file and cut back to its directory;
                    // with no '/' the substring throws, and the catch returns null.
                    pathDest = pathDest.substring(0, pathDest.lastIndexOf('/'));
                }

                String dest = FILE_PREFIX + pathDest + "/" + name;
                Log.d(TAG, "native crop, fileOrig = " + fileOrig + ", fileDest: " + dest);
                crop(fileOrig, dest, bWriteAudio);

                fileDest = dest.substring(FILE_PREFIX.length());
            } else {
                Log.e(TAG, "file name error!");
            }
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileDest;
    }

    public String convert(String pathOrig, int width, int height, int widthOffset, int heightOffset) {
        String fileDest = null;
        if (width <= 0 || height <= 0 || TextUtils.isEmpty(pathOrig) || widthOffset < 0 || heightOffset < 0) {
            return fileDest;
        }

        try {

            String fileOrig = FILE_PREFIX + pathOrig;

            if (fileOrig.contains(".")) {
                int start = pathOrig.lastIndexOf('/') + 1;
                String name = pathOrig.substring(start);
                name = FILE_CONVERT_PREFIX + name;
                fileDest = FILE_PREFIX + pathOrig.substring(0, start) + name;
                Log.d(TAG, "native convert, fileOrig = " + fileOrig + ", fileDest: " + fileDest + ", w: " + width + ", h: " + height
                        + ", w_off: " + widthOffset + ", h_off: " + heightOffset);
            } else {
                Log.e(TAG, "file name error!");
            }
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileDest;
    }

    /**
     * Each call replaces the listener that receives status messages.
     */
    public void playVideo(String file, VideoListener listener) {
        videolistener = listener;
        mVideoState = VIDEO_STATE_PLAYING;
        VideoPlayer.play(mcontext, file);
    }

    public void pauseVideo() {
        mVideoState = VIDEO_STATE_PAUSE;
        VideoPlayer.pause();
    }

    public void resumeVideo() {
        mVideoState = VIDEO_STATE_PLAYING;
        VideoPlayer.resume();
    }

    public void stopVideo() {
        mVideoState = VIDEO_STATE_STOP;
        VideoPlayer.stop();
    }

    public int getVideoState() {
        return mVideoState;
    }

    public void surface_create(int width, int height, int white_edge_width, int enable) {
    }

    public void surface_draw() {

    }

    public void surface_destroy() {
    }

    /**
     * Static relay of audio bytes to VideoPlayer; no instance is needed.
     */
    public static void audioDataCallback(byte[] data, int size) {
        VideoPlayer.onAudioData(data, size);
    }

    /**
     * Does nothing without a listener; otherwise the stored state becomes STOP whatever state is
     * reported, and the reported value is passed on unchanged.
     */
    public void sendMultiMediaStatusMessage(int state) {
        if (null != videolistener) {
            mVideoState = VIDEO_STATE_STOP;
            videolistener.onStateChanged(state);
        }
    }

    public void pictureMovieSetupScene() {
        setup_scene();
    }

    public void pictureMovieAddPic(Bitmap bitmap) {
        add_usr_texture(bitmap);
    }

    public void pictureMovieAddEnvPic(Bitmap bitmap) {
        add_env_texture(bitmap);
    }

    public void pictureMovieChangeSize(int width, int height) {
        setup_viewport_size(width, height);
    }

    public void pictureMovieChooseScene(int scene) {
        choose_scene(scene);
    }

    public void pictureMoviePlayScene() {
        play_scene();
    }

    /**
     * The listener is stored before the native call so progress reported during generation reaches
     * it.
     */
    public void pictureMovieGenerateScene(String picInfo, String imgPath, PhotoMovieListener listener) {
        photoMovieListener = listener;
        generate_scene_movie(picInfo, imgPath);
    }

    public void pictureMovieDestroyScene() {
        destroy_scene();
    }

    public void updatePhotoMovieProcessingPercent(float processingPercent) {
        if (null != photoMovieListener) {
            // The cast truncates, so 99.9 is reported as 99.
            photoMovieListener.onProgress((int) processingPercent);
        }
    }

    public void resignedActive() {
        resigned_active();
    }

    public void becameActive() {
        became_active();
    }

    public void audioInit() {
        create_opensl_engine();
    }

    /**
     * With a null asset manager or an empty URL nothing happens, and the player status is left as
     * it was.
     */
    public void audioPlay(AssetManager assetManager, String musicUrl) {
        if (null != assetManager && !TextUtils.isEmpty(musicUrl)) {
            setup_audio_url(assetManager, musicUrl);
            set_player_status(true);
        }
    }

    public void audioStop() {
        set_player_status(false);
    }

    public void audioRelease() {
        destroy_opensl_engine();
    }

    native void crop(String pathOrig, String pathDest, boolean bWriteAudio);

    public native static void create_opensl_engine();

    public native static void destroy_opensl_engine();

    native static void register();

    native static void unregister();

    // picture movie API
    native void setup_scene();

    /**
     * The parameter is typed Object, but the pictureMovie wrappers always pass a Bitmap.
     */
    native void add_usr_texture(Object bitmap);

    native void add_env_texture(Object bitmap);

    native void setup_viewport_size(int width, int height);

    native void choose_scene(int template_type);

    native void play_scene();

    native void generate_scene_movie(String picInfo, String imgPath);

    native void destroy_scene();

    native void resigned_active();

    native void became_active();

    public static native int setup_audio_url(Object assetManager, String musicUrl);

    public static native int set_player_status(boolean isPlaying);

    public static class Holder {
    }

    public interface PhotoMovieListener {
        public void onProgress(int percent);
    }

    public interface VideoListener {
        public void onStateChanged(int state);
    }

}
