/*
 * Builds and shows a dialog for entering a shelf name and picking its color. Callers chain the
 * setters, then call show, which inflates the layout, fills in the name and color swatch, and
 * wires the buttons. Tapping the swatch opens ColorPickerDialog with this object as listener;
 * onColorSelected stores the choice and repaints the swatch. The positive button hands the trimmed
 * name and current color to SaveListener without closing the dialog, so the listener decides when
 * to dismiss. The negative button notifies its listener and then dismisses the dialog.
 */
package net.dranotro.reading_diary.application.shelf.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.util.ViewUtils;

import java.util.Random;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.custom_view.IconDrawable;

public class AddBookShelfDialog implements View.OnClickListener, ColorPickerDialog.ColorListener {

    private Context context;
    private View colorView;
    private String positiveText;
    private String negativeText;
    private EditText nameEditText;
    /**
     * Color.WHITE also serves as the unset marker: show replaces it with a random color, so a
     * shelf passed in as exactly white starts with some other color.
     */
    private int selectedColor = Color.WHITE;
    private SaveListener saveListener;
    private NegativeListener cancelListener;
    private int titleRes;
    private String initialName;

    public AddBookShelfDialog(Context context) {
        this.context = context;
    }

    @Override
    public void onColorSelected(int color) {
        selectedColor = color;
        // A new IconDrawable is built so the swatch shows the picked color at once.
        ViewUtils.setBackground(colorView, new IconDrawable(selectedColor, 5, 0));
    }

    public AddBookShelfDialog setColor(int color) {
        selectedColor = color;
        return this;
    }

    public AddBookShelfDialog setName(String name) {
        initialName = name;
        return this;
    }

    public AddBookShelfDialog setNegativeButton(int stringId, NegativeListener listener) {
        this.negativeText = context.getString(stringId);
        this.cancelListener = listener;
        return this;
    }


    public AddBookShelfDialog setPositiveButton(int stringId, SaveListener listener) {
        this.positiveText = context.getString(stringId);
        this.saveListener = listener;
        return this;
    }

    public AddBookShelfDialog setTitle(int titleId) {
        titleRes = titleId;
        return this;
    }

    public void show() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog supplies the container.
        final View dialogView = inflater.inflate(R.layout.add_book_shelf_layout, null, false);
        nameEditText = dialogView.findViewById(R.id.add_book_shelf_name);
        nameEditText.setText(initialName);

        colorView = dialogView.findViewById(R.id.add_book_shelf_color);
        // no color chosen yet: start with a random one
        if(selectedColor == Color.WHITE) {
            Random rand = new Random();
            // Each channel is drawn from 0 to 255 inclusive, so any opaque RGB color can come out,
            // white included.
            int r = rand.nextInt(256);
            int g = rand.nextInt(256);
            int b = rand.nextInt(256);
            selectedColor = Color.rgb(r, g, b);
        }
        ViewUtils.setBackground(colorView, new IconDrawable(selectedColor, 5, 0));
        colorView.setOnClickListener(this);
        builder.setView(dialogView);
        builder.setCancelable(true);

        // The buttons get null listeners here and real ones after show. AlertDialog's own button
        // handling dismisses the dialog on click, and replacing the button's click listener keeps
        // it open. getButton only returns the buttons once the dialog is shown, hence this order.
        builder.setPositiveButton(positiveText, null);
        builder.setNegativeButton(negativeText, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (saveListener != null) {
                    // The text is trimmed, so a name made only of spaces arrives as an empty
                    // string; validation and dismissing are left to the listener through the
                    // dialog it receives.
                    saveListener.onSave(dialog, nameEditText.getText().toString().trim(), selectedColor);
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                if (cancelListener != null) {
                    cancelListener.onNegative();
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the color swatch is registered with this listener, and the picker opens with the
        // current color preselected.
        if (view.getId() == R.id.add_book_shelf_color) {
            new ColorPickerDialog(context, selectedColor, this).show();
        }
    }

    public interface NegativeListener {
        void onNegative();
    }

    public interface SaveListener {
        void onSave(DialogInterface dialog, String name, int color);
    }
}
