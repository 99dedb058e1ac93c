/*
 * Stand-in for info.androidhive.fontawesome.FontDrawable (the Font Awesome icon drawable), which is
 * not available here, nor are its fonts. Each icon (its string resource) is drawn as one plain shape
 * (circle, square, triangle or diamond), filled for solid and brand icons and outlined otherwise,
 * in the colour set.
 */
package info.androidhive.fontawesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FontDrawable extends Drawable {
    private static final int SHAPE_COUNT = 4;
    private static final int SIZE_DP = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int shape;
    private final int size;

    public FontDrawable(Context context, int text, boolean isSolid, boolean isBrand) {
        shape = Math.floorMod(context.getString(text).hashCode(), SHAPE_COUNT);
        size = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        paint.setStyle(isSolid || isBrand ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(size / 12f);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float side = Math.min(bounds.width(), bounds.height()) * 0.8f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float half = side / 2;

        switch (shape) {
            case 0:
                canvas.drawCircle(cx, cy, half, paint);
                break;
            case 1:
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, paint);
                break;
            case 2:
                path.reset();
                path.moveTo(cx, cy - half);
                path.lineTo(cx + half, cy + half);
                path.lineTo(cx - half, cy + half);
                path.close();
                canvas.drawPath(path, paint);
                break;
            default:
                path.reset();
                path.moveTo(cx, cy - half);
                path.lineTo(cx + half, cy);
                path.lineTo(cx, cy + half);
                path.lineTo(cx - half, cy);
                path.close();
                canvas.drawPath(path, paint);
                break;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
