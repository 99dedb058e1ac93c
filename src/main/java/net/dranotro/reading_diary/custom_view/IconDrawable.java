package net.dranotro.reading_diary.custom_view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Rounded colour swatch for a shelf, filling its bounds less the padding on each side. Radius and
 * padding are in dp. An overlay colour other than 0 is drawn over the fill as a tint. It has no
 * intrinsic size, so it takes the size of the view that shows it.
 */
public class IconDrawable extends Drawable {
    private Paint paint;
    private Paint overlayPaint;
    private float radius;
    private float padding;
    private RectF rect = new RectF();

    public IconDrawable(int color, float radius, float padding) {
        this(color, 0, radius, padding);
    }

    public IconDrawable(int color, int overlayColor, float radius, float padding) {
        // The system density is used, not a context's. Radius and padding are converted to pixels
        // once, here.
        float density = Resources.getSystem().getDisplayMetrics().density;
        this.radius = radius * density;
        this.padding = padding * density;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        // A transparent overlay is skipped when drawing.
        if (overlayColor != 0) {
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setColor(overlayColor);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        rect.inset(padding, padding);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (overlayPaint != null) {
            canvas.drawRoundRect(rect, radius, radius, overlayPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach only the fill paint; the overlay keeps its own.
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
        // TRANSLUCENT, because the rounded corners and the padding leave pixels of the bounds
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
