package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds and shows the app's alert dialogs. A title id of 0 or less means no title. Buttons use
 * the platform's OK and Cancel texts; showDialog takes the caller's.
 */
public class DialogUtils {

    private static AlertDialog.Builder createBuilder(Context context, int titleId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Resource ids are never 0, so 0 is free to mean no title.
        if (titleId > 0) {
            builder.setTitle(titleId);
        }
        return builder;
    }

    /**
     * A message with an OK button that just closes it.
     */
    public static void showMessage(Context context, int titleId, int messageId) {
        // With a null listener, OK still closes the dialog.
        showMessage(context, titleId, messageId, null);
    }

    /**
     * A message whose OK button calls the listener.
     */
    public static void showMessage(Context context, int titleId, int messageId,
                                   DialogInterface.OnClickListener listener) {
        // show both builds and displays the dialog. The dialog is not returned, so callers cannot
        // close it themselves.
        createBuilder(context, titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showMessage(Context context, String title, String message) {
        // It stays cancelable, so Back or a tap outside also closes it without calling any
        // listener.
        showMessage(context, title, message, null, true);
    }

    /**
     * A message whose OK button calls the listener; when not cancelable, only that button closes
     * it.
     */
    public static void showMessage(Context context, String title, String message,
                                   DialogInterface.OnClickListener listener, boolean cancelable) {
        // Built without createBuilder, as the title here is text rather than a resource id.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * OK and Cancel; either listener may be null, and either button closes the dialog.
     */
    public static void showConfirmDialog(Context context, int titleId, int messageId,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        // Back closes the dialog without calling either listener. Cancel with a null listener only
        // closes it.
        createBuilder(context, titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .show();
    }

    /**
     * Two buttons with the caller's texts: positive and neutral.
     */
    public static void showDialog(Context context, String title, String message,
                                  String positiveText, String neutralText,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnClickListener neutralListener) {
        // The neutral button also closes the dialog, after its listener runs.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNeutralButton(neutralText, neutralListener)
                .show();
    }

    /**
     * Radio-button list; checkedItem -1 checks none. A choice does not close the dialog: the
     * listener does.
     */
    public static void showSingleChoiceDialog(Context context, String title, String[] items, int checkedItem,
                                              DialogInterface.OnClickListener listener) {
        // The listener gets the chosen index as which. Calling dismiss on the dialog there closes
        // it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, listener)
                .show();
    }

    /**
     * The same without a title.
     */
    public static void showSingleChoiceDialog(Context context, String[] items, int checkedItem,
                                              DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, checkedItem, listener)
                .show();
    }

    /**
     * Rows from the adapter; a tap calls the listener with the row's position and closes the
     * dialog.
     */
    public static void showAdapterDialog(Context context, String title, ListAdapter adapter,
                                         DialogInterface.OnClickListener listener, boolean cancelable) {
        // When not cancelable, a row tap is the only way to close the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(adapter, listener)
                .setCancelable(cancelable)
                .show();
    }
}
