// Stand-in for android-gif-drawable's GifDrawable (the served library needs native code): shows the
// file's first frame and, once setLoopCount(n) is given, tells its listeners when n loops of the
// file's frame delays have passed.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the file's first frame for drawing and sums the GIF's frame delays into one loop's
 * length, at least 100 ms; setLoopCount then schedules one main-thread callback to all listeners
 * after that many loops.
 */
public class GifDrawable extends Drawable {

    private final Bitmap firstFrame;
    private final long loopDurationMs;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationListener> listeners = new ArrayList<AnimationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
                listener.onAnimationCompleted();
            }
        }
    };

    public GifDrawable(String filePath) throws IOException {
        firstFrame = BitmapFactory.decodeFile(filePath);
        if (firstFrame == null) {
            throw new IOException("not an image: " + filePath);
        }
        InputStream in = new FileInputStream(filePath);
        try {
            loopDurationMs = Math.max(100, readDelaysMs(in));
        } finally {
            in.close();
        }
    }

    /** Sums the frame delays of the graphic control blocks, walking the GIF's blocks. */
    private static long readDelaysMs(InputStream in) throws IOException {
        byte[] head = new byte[13];
        if (in.read(head) < 13) {
            return 0;
        }
        skip(in, colorTableSize(head[10]));
        long total = 0;
        int block;
        while ((block = in.read()) != -1 && block != 0x3B) {
            if (block == 0x21) {
                int label = in.read();
                if (label == 0xF9) {
                    int size = in.read();
                    in.read();
                    total += (in.read() | (in.read() << 8)) * 10L;
                    skip(in, size - 3);
                }
                skipSubBlocks(in);
            } else if (block == 0x2C) {
                byte[] descriptor = new byte[9];
                if (in.read(descriptor) < 9) {
                    break;
                }
                skip(in, colorTableSize(descriptor[8]) + 1);
                skipSubBlocks(in);
            } else {
                break;
            }
        }
        return total;
    }

    private static int colorTableSize(byte packed) {
        return (packed & 0x80) != 0 ? 3 * (1 << ((packed & 7) + 1)) : 0;
    }

    private static void skipSubBlocks(InputStream in) throws IOException {
        int size;
        while ((size = in.read()) > 0) {
            skip(in, size);
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0 && in.read() != -1) {
            n--;
        }
    }

    public void setLoopCount(int loopCount) {
        handler.removeCallbacks(end);
        if (loopCount > 0) {
            // This stub fires the callback on a timer from the summed delays, whereas the library
            // fires it when its animation actually ends.
            handler.postDelayed(end, loopDurationMs * loopCount);
        }
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the first frame is ever drawn, unlike the library, which animates every frame.
        canvas.drawBitmap(firstFrame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return firstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return firstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
