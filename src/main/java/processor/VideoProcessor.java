package processor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrelor.video.jniinterface.VideoConvert;

import java.util.ArrayList;

/**
 * Video work off the UI thread: the square conversion of a picked video, and the pictures and
 * scene of the picture movie that is being made.
 */
public class VideoProcessor {

    public interface ProcessCallback {
        /** On the UI thread; path is null when the conversion failed. */
        void onConverted(String path);
    }

    private static ArrayList<String> mediaNames = new ArrayList<String>();
    private static ArrayList<String> mediaPaths = new ArrayList<String>();
    private static int scene;

    /** Crops src to a square copy in outDir (VideoConvert.cropIn) on a worker thread. */
    public static void convertVideo(final Context context, final String src, final String outDir,
                                    final boolean writeAudio, final ProcessCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = VideoConvert.getInstance(context).cropIn(src, outDir, writeAudio);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConverted(path);
                    }
                });
            }
        }).start();
    }

    public static void setMediaNames(ArrayList<String> names) {
        mediaNames = new ArrayList<String>(names);
    }

    public static void setMediaPaths(ArrayList<String> paths) {
        mediaPaths = new ArrayList<String>(paths);
    }

    public static void setScene(int sceneIndex) {
        scene = sceneIndex;
    }

    public static ArrayList<String> getMediaPaths() {
        return mediaPaths;
    }

    public static int getScene() {
        return scene;
    }
}
