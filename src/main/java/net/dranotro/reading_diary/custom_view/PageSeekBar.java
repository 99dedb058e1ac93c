/*
 * Seek bar for page numbers with a bubble above the thumb showing "progress / max". The bubble is
 * either a label or, after a tap, a number input. Typing moves the seek bar, and moving the seek
 * bar rewrites both views through updateLabel, which also picks the bubble's left, center or right
 * alignment from the progress. The listener hears the value only when a drag ends or an edit is
 * committed, not on each change. onMeasure must run before onLayout, since getTextViewX uses the
 * track width it stores.
 */
package net.dranotro.reading_diary.custom_view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import app.lib.common.util.DisplayUtils;
import app.util.KeyboardUtils;

import net.dranotro.reading_diary.R;

public class PageSeekBar extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private TextView progressLabel;
    private EditText progressInput;

    private SeekBar seekBar;
    /**
     * Seek bar width minus its horizontal padding, in pixels, computed in onMeasure. The bubble
     * position maps progress onto this span.
     */
    private int trackWidth;
    /**
     * Progress below leftThreshold aligns the bubble left, below centerThreshold center, and
     * otherwise right. setMax recomputes both.
     */
    private int leftThreshold;
    private int centerThreshold;
    private OnPageSeekValueChangedListener valueListener;
    private ThumbAlignment thumbAlignment = ThumbAlignment.LEFT;

    private enum ThumbAlignment {
        LEFT,
        CENTER,
        RIGHT
    }

    public PageSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void commitInput() {
        // Only a commit that actually closes the input notifies the listener. Calls from touches
        // outside the bubble therefore stay silent while the label shows.
        boolean inputFinished = (progressInput.getVisibility() != View.GONE);

        progressLabel.setVisibility(View.VISIBLE);
        progressInput.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(progressInput);
        requestLayout();

        if (inputFinished) {
            // The seek bar already holds the typed value, since the text watcher sets it on each
            // keystroke.
            notifyValueChanged(seekBar.getProgress());
        }
    }

    private void initViews(Context context) {
        setWillNotDraw(false);

        Resources resources = context.getResources();
        // All three views must exist before the setMax call below, which touches each of them.
        createLabelView(context, resources);
        createInputView(context, resources);
        createSeekBar(context, resources);

        // Also sets the thresholds and the label text through updateLabel.
        setMax(100);
    }

    private int getTextViewX() {
        float progress = seekBar.getProgress();
        float maxProgress = seekBar.getMax();
        float ratio = (progress / maxProgress);
        // Example: progress 50 of 100 with trackWidth 300 and left padding 15 gives 15 + 150 =
        // 165. With CENTER alignment and an 80-pixel-wide label, the bubble starts at 125.
        int left = seekBar.getPaddingLeft() + (int)(ratio * trackWidth);

        switch (thumbAlignment) {
            case CENTER:
                return (left - (progressLabel.getMeasuredWidth() / 2));
            case RIGHT:
                return (left - (progressLabel.getMeasuredWidth()));
            default:
                return left;
        }
    }

    private void createInputView(Context context, Resources resources) {
        // The back key is caught before the keyboard consumes it, so it commits the edit and
        // closes the input instead of only hiding the keyboard.
        progressInput = new AppCompatEditText(context) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    commitInput();
                    return true;
                } else {
                    return super.onKeyPreIme(keyCode, event);
                }
            }
        };
        progressInput.setBackgroundResource(R.drawable.seek_bar_thumb_top_left);
        progressInput.setTextSize(20);
        progressInput.setText("0");
        progressInput.setTextColor(resources.getColor(R.color.grey_hex_c4));

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressInput.setLayoutParams(params);
        // Number input type. A value too large for an int still reaches the NumberFormatException
        // branch below.
        progressInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        progressInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        progressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any editor action commits, not only Done, and returning false lets the default
                // handling go on.
                commitInput();
                return false;
            }
        });
        progressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text means page 0. updateLabel is called directly because setProgress does
                // nothing when the bar is already at 0.
                if (s.length() <= 0) {
                    PageSeekBar.this.setProgress(0);
                    updateLabel(0);
                    return;
                }
                try {
                    int progress = Integer.valueOf(s.toString());
                    int max = seekBar.getMax();
                    // Example: with max 100, typing 150 sets the bar to 100, and updateLabel(100)
                    // rewrites the input to "100". The direct call matters when the bar already
                    // sat at 100 and setProgress returned early.
                    if (progress > max) {
                        PageSeekBar.this.setProgress(max);
                        updateLabel(max);
                    } else {
                        // Changes the bar, whose onProgressChanged then refreshes the label. The
                        // input text already matches, so it is not rewritten.
                        PageSeekBar.this.setProgress(progress);
                    }
                } catch (NumberFormatException e) {
                    PageSeekBar.this.setProgress(0);
                    updateLabel(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (progressInput.getVisibility() == View.VISIBLE && progressInput.hasFocus()) {
                    // Keeps the cursor at the end after programmatic rewrites such as the clamp to
                    // max.
                    progressInput.setSelection(progressInput.length());
                }
            }
        });

        // Hidden until the label is tapped; the label shows by default.
        progressInput.setVisibility(View.GONE);
        addView(progressInput);
    }
    private void createSeekBar(Context context, Resources resources) {
        seekBar = new SeekBar(context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBar.setLayoutParams(params);
        seekBar.setOnSeekBarChangeListener(this);

        Drawable thumb = resources.getDrawable(R.drawable.seek_bar_thumb);
        seekBar.setThumb(thumb);

        Drawable progressDrawable = resources.getDrawable(R.drawable.seek_bar_bg_list);
        seekBar.setProgressDrawable(progressDrawable);

        // 15 dp of side padding. getTextViewX adds the left padding, and trackWidth excludes both
        // sides.
        int seekBarHorizontalPadding = DisplayUtils.dpToPx(context, 15);
        seekBar.setPadding(seekBarHorizontalPadding,
                0,
                seekBarHorizontalPadding,
                0);

        addView(seekBar);
    }

    private void createLabelView(Context context, Resources resources) {
        progressLabel = new TextView(context);
        progressLabel.setBackgroundResource(R.drawable.seek_bar_thumb_top_left);
        progressLabel.setTextSize(20);
        progressLabel.setText("0");
        progressLabel.setTextColor(resources.getColor(R.color.grey_hex_c4));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLabel.setLayoutParams(params);
        progressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInput();
            }
        });
        addView(progressLabel);
    }

    private void notifyValueChanged(int value) {
        if (valueListener != null) {
            valueListener.onPageSeekValueChanged(value);
        }
    }

    private void showInput() {
        progressLabel.setVisibility(View.GONE);
        progressInput.setVisibility(View.VISIBLE);
        progressInput.requestFocus();
        progressInput.setSelection(progressInput.length());

        KeyboardUtils.showKeyboard(progressInput);
        requestLayout();
    }

    private void updateLabel(int progress) {
        int maxProgress = seekBar.getMax();
        // For example, progress 12 with max 300 shows "12 / 300".
        String label = progress + " / " + maxProgress;
        progressLabel.setText(label);

        String progressString = String.valueOf(progress);
        // The comparison stops a loop: rewriting the input fires the text watcher, which calls
        // setProgress, which would lead back here. With equal text nothing is written.
        if (!progressString.equals(progressInput.getText().toString())) {
            progressInput.setText(progressString);
        }

        // With max 100 the thresholds are 33 and 66, so 20 aligns left, 50 center and 80 right.
        if (progress < leftThreshold) {
            thumbAlignment = ThumbAlignment.LEFT;
            progressLabel.setBackgroundResource(R.drawable.seek_bar_thumb_top_left);
            progressInput.setBackgroundResource(R.drawable.seek_bar_thumb_top_left);
        } else if (progress < centerThreshold) {
            thumbAlignment = ThumbAlignment.CENTER;
            int backgroundResource = R.drawable.seek_bar_thumb_top_center;
            progressLabel.setBackgroundResource(backgroundResource);
            progressInput.setBackgroundResource(backgroundResource);
        } else {
            thumbAlignment = ThumbAlignment.RIGHT;
            int backgroundResource = R.drawable.seek_bar_thumb_top_right;
            progressLabel.setBackgroundResource(backgroundResource);
            progressInput.setBackgroundResource(backgroundResource);
        }

        // A new label text or alignment changes the bubble's width and position, so layout runs
        // again.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar.setProgress(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the input is open, any touch on this view commits it and is consumed, so that
        // touch does not move the bar.
        if (progressInput.getVisibility() == View.VISIBLE) {
            commitInput();
            return true;
        }

        float x = event.getX();
        float y = event.getY();
        int progressLabelLeft = progressLabel.getLeft();
        int progressLabelRight = progressLabel.getRight();
        int progressLabelTop = progressLabel.getTop();
        int progressLabelBottom = progressLabel.getBottom();
        // A touch inside the label's current bounds opens the input and is consumed.
        if (progressLabelLeft <= x && x <= progressLabelRight
                && progressLabelTop <= y && y <= progressLabelBottom) {
            if (progressInput.getVisibility() == VISIBLE) {
                commitInput();
                return true;
            }
            showInput();
            return true;
        }

        // Elsewhere the touch goes to the seek bar as usual. commitInput is silent here because
        // the input is hidden.
        commitInput();
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int labelLeft = paddingLeft + getTextViewX();
        int labelRight = labelLeft + progressLabel.getMeasuredWidth();
        int labelBottom = paddingTop + progressLabel.getMeasuredHeight();
        progressLabel.layout(labelLeft, paddingTop, labelRight, labelBottom);
        progressInput.layout(labelLeft, paddingTop, labelRight, labelBottom);

        // The seek bar is centered vertically on the label's bottom edge, overlapping the label
        // area by half its height.
        int seekBarTop = paddingTop
                + progressLabel.getMeasuredHeight()
                - (seekBar.getMeasuredHeight() / 2);
        int seekBarRight = paddingLeft + seekBar.getMeasuredWidth();
        int seekBarBottom = seekBarTop + seekBar.getMeasuredHeight();
        seekBar.layout(paddingLeft, seekBarTop, seekBarRight, seekBarBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The label and the input may be at most as wide as this view
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int labelWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);

        progressLabel.measure(labelWidthMeasureSpec, heightMeasureSpec);
        progressInput.measure(labelWidthMeasureSpec, heightMeasureSpec);
        seekBar.measure(widthMeasureSpec, heightMeasureSpec);
        trackWidth = seekBar.getMeasuredWidth()
                - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight();

        // Matches the layout: label height plus the lower half of the seek bar, plus its vertical
        // padding, which createSeekBar sets to zero.
        int height = progressLabel.getMeasuredHeight()
                + (seekBar.getMeasuredHeight() / 2)
                + seekBar.getPaddingBottom()
                + seekBar.getPaddingTop();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width takes the given size. resolveSize applies the spec's mode to the computed
        // height.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

// implements OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for programmatic changes alike, so the bubble always follows the
        // bar.
        updateLabel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The listener hears a drag only when the finger lifts, not on each step.
        notifyValueChanged(seekBar.getProgress());
    }

// public

    public void setMax(int max) {
        // Example: max 100 gives thresholds 33 and 66, and max 10 gives 3 and 6.
        leftThreshold = max / 3;
        centerThreshold = max * 2 / 3;

        seekBar.setMax(max);
        // Refreshes the "progress / max" text and the alignment for the new maximum.
        updateLabel(seekBar.getProgress());
    }

    public void setOnPageSeekValueChangedListener(OnPageSeekValueChangedListener listener) {
        this.valueListener = listener;
    }

    public void setProgress(int progress) {
        // Setting the same value again does nothing. SeekBar itself keeps values within 0 to max.
        if (seekBar.getProgress() == progress) {
            return;
        }
        seekBar.setProgress(progress);
    }

    public interface OnPageSeekValueChangedListener {
        void onPageSeekValueChanged(int value);
    }
}
