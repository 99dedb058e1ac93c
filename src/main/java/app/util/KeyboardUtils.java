/*
 * Both methods reach the input method service through the view's own context.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows or hides the soft keyboard for a view that takes text.
 */
public class KeyboardUtils {

    public static void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a soft request; the view normally needs input focus for it to take
        // effect.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard even when the user opened it explicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
