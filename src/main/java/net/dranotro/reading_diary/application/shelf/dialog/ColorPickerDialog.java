/*
 * Dialog wrapping a ColorPickerView centered in a full-size RelativeLayout and started at an
 * initial color. Both buttons share one listener. OK reports the view's current color to
 * ColorListener, while Cancel only dismisses, so the caller hears nothing.
 */
package net.dranotro.reading_diary.application.shelf.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.custom_view.ColorPickerView;

public class ColorPickerDialog extends AlertDialog {
    private final ColorListener listener;
    private ColorPickerView colorView;

    public ColorPickerDialog(Context context, int initialColor, ColorListener listener) {
        super(context);
        this.listener = listener;

        final RelativeLayout rootLayout = new RelativeLayout(context);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        colorView = new ColorPickerView(context);
        colorView.setColor(initialColor);
        rootLayout.addView(colorView, layoutParams);
        // buttonListener is a field initializer, which runs before this constructor body, so it is
        // already assigned when passed here.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), buttonListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), buttonListener);
        setView(rootLayout);
    }

    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Reports the color the picker holds at the moment of the tap; AlertDialog
                    // closes itself after a button click.
                    listener.onColorSelected(colorView.getColor());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    public interface ColorListener {
        void onColorSelected(int color);
    }
}
