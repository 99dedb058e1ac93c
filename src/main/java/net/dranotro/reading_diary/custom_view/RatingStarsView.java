/*
 * Draws a row of star images for a rating: whole units as full stars, one half star for any
 * fractional part, and the rest empty, up to starCount stars. The full star drawable's intrinsic
 * size sets the size of every star. setRating redraws only when the value changes.
 */
package net.dranotro.reading_diary.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import net.dranotro.reading_diary.R;

public class RatingStarsView extends View {
    private Drawable fullStar;
    private Drawable halfStar;
    private Drawable emptyStar;
    private float rating;
    private float starWidth;
    private float starHeight;
    private int starCount = 5;

// private

    private float drawStars(Canvas canvas, float left, float top, Drawable star, int count) {
        // Each star is placed right after the previous one, and the return value is where the next
        // group starts.
        for (int i = 0; i < count; ++i) {
            star.setBounds(
                    (int)left,
                    (int)top,
                    (int)(starWidth + left),
                    (int)(starHeight + top));
            star.draw(canvas);
            left += starWidth;
        }

        return left;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = 0;
        float top = 0;

        // Example: rating 3.5 with 5 stars draws 3 full, 1 half and 1 empty, and 3.0 draws 3 full
        // and 2 empty. Any fraction, even 3.1, yields a half star.
        int fullStarNum = (int)rating;
        boolean isExistHalfStar = ((rating - fullStarNum) > 0);
        int halfStarNum = isExistHalfStar ? 1 : 0;
        // A rating above starCount makes this negative, and the loop then draws no empty stars.
        int emptyStarNum = (starCount - fullStarNum - halfStarNum);

        left = drawStars(canvas, left, top, fullStar, fullStarNum);
        left = drawStars(canvas, left, top, halfStar, halfStarNum);
        drawStars(canvas, left, top, emptyStar, emptyStarNum);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size ignores the measure specs: starCount stars wide and one star high.
        int width = (int)(starWidth * Math.ceil(starCount));
        int height = (int)starHeight;
        setMeasuredDimension(width, height);
    }

// public

    public RatingStarsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setRating(float rating) {
        if (this.rating == rating) {
            return;
        }

        this.rating = rating;
        invalidate();
    }

    public RatingStarsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fullStar = context.getResources().getDrawable(R.drawable.rating_bar_small_on);
        halfStar = context.getResources().getDrawable(R.drawable.rating_bar_small_half);
        emptyStar = context.getResources().getDrawable(R.drawable.rating_bar_small_off);

        // The full star's size is used for all three drawables.
        starWidth = fullStar.getIntrinsicWidth();
        starHeight = fullStar.getIntrinsicHeight();

        int left = 0;
        int top = 0;
        int right = (int)starWidth;
        int bottom = (int)starHeight;

        fullStar.setBounds(left, top, right, bottom);
        halfStar.setBounds(left, top, right, bottom);
        emptyStar.setBounds(left, top, right, bottom);
    }
}
