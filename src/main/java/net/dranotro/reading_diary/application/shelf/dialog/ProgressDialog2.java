/*
 * Non-cancelable dialog showing a progress layout on a transparent window with no title, kept as a
 * single static instance. showProgress creates and shows a dialog only when no instance exists and
 * the context is usable. Otherwise it returns the existing instance, or null if the context is
 * unusable. dismissProgress hides the dialog and clears the slot so the next call builds a fresh
 * one.
 */
package net.dranotro.reading_diary.application.shelf.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import net.dranotro.reading_diary.R;

public class ProgressDialog2 extends Dialog {
    // single shared progress dialog
    private static ProgressDialog2 instance;

    public ProgressDialog2(Context context) {
        super(context);
        setCancelable(false);
    }

    public static void dismissProgress() {
        if(instance != null && instance.isShowing())
            instance.dismiss();
        // Cleared even when the dialog is not showing, so a dialog dismissed elsewhere does not
        // block the next showProgress.
        instance = null;
    }

    private static boolean isContextValid(Context context) {
        if(context == null)
            return false;

        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing Activity is rejected, so no dialog is attached to a closing window.
            if(activity.isFinishing())
                return false;
        }

        return true;
    }

    public static ProgressDialog2 showProgress(Context context) {
        if(!isContextValid(context))
            return null;

        // Returns the existing dialog even if it was created for a different context.
        if(instance != null)
            return instance;

        dismissProgress();
        instance = new ProgressDialog2(context);
        instance.show();
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must come before setContentView, which is why it follows super.onCreate but precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
    }
}
