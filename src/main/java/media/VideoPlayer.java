/*
 * Keeps one static MediaPlayer for a video's sound and relays audio data as a broadcast. play()
 * stops and releases any previous player before making a new one. The player methods are
 * synchronized on the class, so callers on different threads see one player at a time.
 */
package media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.renrelor.video.jniinterface.VideoConvert;

/**
 * Plays one video's sound for VideoConvert and hands the audio data the native side decodes on
 * to listeners as the broadcast VideoConvert.ACTION_NOTIFY_AUDIODATA_CHANGE.
 */
public class VideoPlayer {

    private static Context context;
    private static MediaPlayer player;

    public static synchronized void play(Context ctx, String file) {
        stop();
        // Stored for onAudioData. It is null until the first play(), and until then audio data is
        // dropped without a broadcast.
        context = ctx.getApplicationContext();
        try {
            player = new MediaPlayer();
            player.setDataSource(file);
            // prepare() is synchronous and blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public static synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static synchronized void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started: nothing to stop
            }
            player.release();
            player = null;
        }
    }

    public static void onAudioData(byte[] data, int size) {
        if (context != null) {
            Intent intent = new Intent(VideoConvert.ACTION_NOTIFY_AUDIODATA_CHANGE);
            intent.putExtra(VideoConvert.AUDIO_DATA, data);
            intent.putExtra(VideoConvert.AUDIO_SIZE, size);
            context.sendBroadcast(intent);
        }
    }
}
