/*
 * Collects a title, button labels and listeners, then builds and shows a text-input dialog with
 * one field. Setters resolve string resources immediately through the context and return this for
 * chaining. create shows the dialog before returning it, and the confirm listener receives the
 * field's text trimmed of surrounding whitespace.
 */
package net.dranotro.reading_diary.application.shelf.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.dranotro.reading_diary.R;

public class InputDialogBuilder {
    private Context context;
    private CancelListener cancelListener;
    private ConfirmListener confirmListener;
    private String title;
    private String positiveText;
    private String negativeText;
    /**
     * create fills the field from this value; nothing here assigns it, so create passes null,
     * which a TextView shows as empty.
     */
    private String initialText;

    public InputDialogBuilder(Context context) {
        this.context = context;
    }

    public InputDialogBuilder setNegativeButton(int id, CancelListener cancelListener) {
        this.negativeText = context.getString(id);
        this.cancelListener = cancelListener;
        return this;
    }

    public InputDialogBuilder setPositiveButton(int id, ConfirmListener confirmListener) {
        this.positiveText = context.getString(id);
        this.confirmListener = confirmListener;
        return this;
    }

    public InputDialogBuilder setTitle(int titleId) {
        // Resolved now rather than in create, so the context must be usable when this is called.
        this.title = context.getString(titleId);
        return this;
    }

    public AlertDialog create() {
        final AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(context);
        mAlertBuilder.setTitle(title);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.input_dialog_view, null, false);
        final EditText editText = dialogView.findViewById(R.id.edit_text);
        editText.setText(initialText);
        mAlertBuilder.setView(dialogView);
        mAlertBuilder.setCancelable(true);

        // The buttons use AlertDialog's standard handling, so the dialog closes after either
        // listener runs.
        mAlertBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Read at click time, so it captures what the user typed; for example, input "
                // Fiction " arrives as "Fiction".
                final String text = editText.getText().toString().trim();
                if (confirmListener != null) {
                    confirmListener.onConfirm(dialogInterface, text);
                }
            }
        });

        mAlertBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });

        // Builder.show creates and displays the dialog in one step, so callers get a dialog that
        // is already visible.
        return mAlertBuilder.show();
    }

    public interface ConfirmListener {
        void onConfirm(DialogInterface dialog, String text);
    }

    public interface CancelListener {
        void onCancel(DialogInterface dialog);
    }
}
