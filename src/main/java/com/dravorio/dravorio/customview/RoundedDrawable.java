/*
 * Draws a bitmap clipped to a circle centred in the drawable's bounds. The bitmap sits in a
 * clamped shader on the paint. When the bounds change, the shader is rescaled to cover them and
 * the radius is worked out again, so draw only fills a circle with that paint.
 */
package com.dravorio.dravorio.customview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedDrawable extends Drawable {

    protected float radius;
    /**
     * Pixels taken off half the shorter side to get the radius.
     */
    protected final int borderWidth;

    protected Bitmap bitmap;
    protected final BitmapShader shader;
    protected final Paint paint;

    public RoundedDrawable(Bitmap bitmap, int borderWidth) {
        this.borderWidth = borderWidth;
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Both values are computed here, once per bounds change, so draw does no scaling or
        // measuring.
        updateShaderMatrix();
        updateRadius();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        canvas.drawCircle(rect.width() / 2.0f, rect.height() / 2.0f, radius, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public void updateShaderMatrix() {
        Rect rect = getBounds();
        if (rect == null)
            return;

        Matrix matrix = new Matrix();

        float scaleX = (float) rect.width() / bitmap.getWidth();
        float scaleY = (float) rect.height() / bitmap.getHeight();
        // The larger factor makes the image cover both sides; e.g. bounds 200x100 and bitmap
        // 100x100 give scales 2 and 1, so 2 is used. With no translation, the overflow is cut from
        // the right or bottom.
        float scale = scaleX > scaleY ? scaleX : scaleY;

        matrix.postScale(scale, scale);

        shader.setLocalMatrix(matrix);
    }

    public void updateRadius() {
        Rect rect = getBounds();

        // Half the shorter side minus borderWidth; e.g. 200x100 with border 4 gives 50 - 4 = 46.
        radius = rect.width() < rect.height() ? 
            rect.width() / 2.0f - borderWidth
            : rect.height() / 2.0f - borderWidth;
    }

}
