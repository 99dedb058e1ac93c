package net.dranotro.reading_diary.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Grid of colour cells: one column per hue, rows from light to dark, and a last row of greys.
 * Tapping a cell makes its colour the current one and outlines it. A colour set from outside that
 * is not in the grid stays current, with no cell outlined, until a cell is tapped.
 */
public class ColorPickerView extends View {
    /**
     * COLUMNS also sets the hue step: 360 / 8 = 45 degrees per column.
     */
    private static final int COLUMNS = 8;
    /**
     * ROWS must be ROW_SATURATION_VALUE.length + 1, because the hue loop reads that table for rows
     * 0 to ROWS - 2.
     */
    private static final int ROWS = 5;

    /**
     * Saturation and value of each hue row; the last row holds the greys.
     */
    private static final float[][] ROW_SATURATION_VALUE = {
            {0.35f, 1f}, {0.7f, 1f}, {1f, 0.85f}, {1f, 0.55f}
    };

    private int[] colors = new int[COLUMNS * ROWS];
    private int color = Color.WHITE;
    private Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF cellRect = new RectF();
    private float gap;

    public ColorPickerView(Context context) {
        super(context);

        float density = getResources().getDisplayMetrics().density;
        gap = 3 * density;
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(3 * density);
        selectionPaint.setColor(Color.BLACK);

        float[] hsv = new float[3];
        for (int row = 0; row < ROWS - 1; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Column 0 is hue 0 and column 7 is 315, so the hue never reaches 360 and red is
                // not repeated.
                hsv[0] = 360f * column / COLUMNS;
                hsv[1] = ROW_SATURATION_VALUE[row][0];
                hsv[2] = ROW_SATURATION_VALUE[row][1];
                colors[row * COLUMNS + column] = Color.HSVToColor(hsv);
            }
        }
        // Greys from light grey to black; a white cell would not show on the white dialog.
        for (int column = 0; column < COLUMNS; column++) {
            // Steps of 224 / 7 = 32: 224, 192, 160, down to 0, so the last column is black.
            int grey = 224 - 224 * column / (COLUMNS - 1);
            colors[(ROWS - 1) * COLUMNS + column] = Color.rgb(grey, grey, grey);
        }
    }

    private float getCellSize() {
        // Cell size comes from the width alone; onMeasure makes the height ROWS cells of that
        // size.
        return (float) getWidth() / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square cells across the given width. The height follows the width alone: the dialog's
        // layout offers its whole height, and the grid keeps to its rows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // 48 dp per cell when the parent gives no width.
            width = (int) (COLUMNS * 48 * getResources().getDisplayMetrics().density);
        }
        // For example, a width of 384 gives a height of 384 * 5 / 8 = 240.
        int height = width * ROWS / COLUMNS;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cellSize = getCellSize();
        for (int i = 0; i < colors.length; i++) {
            float left = (i % COLUMNS) * cellSize;
            float top = (i / COLUMNS) * cellSize;
            cellRect.set(left + gap, top + gap, left + cellSize - gap, top + cellSize - gap);
            cellPaint.setColor(colors[i]);
            canvas.drawRect(cellRect, cellPaint);
            // An exact int match, so a colour found in no cell outlines nothing.
            if (colors[i] == color) {
                canvas.drawRect(cellRect, selectionPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A cell is picked on release only. Returning true for every action keeps the gesture, so
        // ACTION_UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float cellSize = getCellSize();
            int column = (int) (event.getX() / cellSize);
            int row = (int) (event.getY() / cellSize);
            // A touch lifted outside the grid picks nothing.
            if (column >= 0 && column < COLUMNS && row >= 0 && row < ROWS) {
                setColor(colors[row * COLUMNS + column]);
            }
        }
        return true;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
