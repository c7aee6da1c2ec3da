// Stand-in for DanmakuFlameMaster's master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer
// (the library is not served): measures a danmaku and draws its background, outline and text.
// Subclasses override measure, drawStroke and drawBackground.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class SpannedCacheStuffer {

    /** Sets paintWidth/paintHeight: the text in the paint's size plus the padding on each side. */
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        String text = String.valueOf(danmaku.text);
        danmaku.paintWidth = paint.measureText(text) + 2 * danmaku.padding;
        danmaku.paintHeight = paint.getFontSpacing() + 2 * danmaku.padding;
    }

    /** Draws the outline of one line of text; top is its baseline. */
    public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top, Paint paint) {
        canvas.drawText(lineText, left, top, paint);
    }

    public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
    }

    /** Draws the danmaku with its top left corner at (left, top); stroke is null without outline. */
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint, Paint stroke) {
        drawBackground(danmaku, canvas, left, top);
        String text = String.valueOf(danmaku.text);
        float x = left + danmaku.padding;
        float baseline = top + danmaku.padding - paint.ascent();
        if (stroke != null)
            drawStroke(danmaku, text, canvas, x, baseline, stroke);
        canvas.drawText(text, x, baseline, paint);
    }
}
