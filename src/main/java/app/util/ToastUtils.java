package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The title goes on the first line and the message below it; a titleId of 0 shows the message
     * alone.
     */
    public static void showToast(Context context, int titleId, int messageId) {
        // Resource ids are never 0, so 0 is free to mean no title.
        if (titleId == 0) {
            showToast(context, messageId);
            return;
        }
        // Joined into one string, since a toast shows a single text.
        showToast(context, context.getString(titleId) + "\n" + context.getString(messageId));
    }
}
