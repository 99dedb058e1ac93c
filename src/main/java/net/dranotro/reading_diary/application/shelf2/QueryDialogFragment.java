package net.dranotro.reading_diary.application.shelf2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.event.TextEvent;
import net.dranotro.reading_diary.application.shelf.dialog.InputDialogBuilder;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks for the text that filters the shelf grid by title and author, starting from the current
 * query. OK posts the text as a TextEvent, which the grid receives in onQueryInput; an empty text
 * clears the filter.
 */
public class QueryDialogFragment extends DialogFragment {

    /**
     * query may be null; setText then shows an empty field.
     */
    public static QueryDialogFragment newInstance(String query) {
        QueryDialogFragment fragment = new QueryDialogFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new InputDialogBuilder(getActivity())
                .setTitle(R.string.book_shelf_query_title)
                .setPositiveButton(R.string.ok, new InputDialogBuilder.ConfirmListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, String text) {
                        // The text goes out as typed, empty included. The dialog itself never
                        // touches the grid; only the receiver of the event does.
                        EventBus.getDefault().post(new TextEvent(text));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The builder has no setter for its initial text, so the query is put into the field
        // here; create() installs the dialog's views first so that the field can be found.
        dialog.create();
        // This is null unless the builder's layout has a field with the id edit_text.
        EditText editText = dialog.findViewById(R.id.edit_text);
        // The starting text comes from the arguments, so it outlives a recreation of the fragment.
        editText.setText(getArguments().getString("query"));

        return dialog;
    }
}
