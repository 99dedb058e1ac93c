package app.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.lib.common.util.share.content.ShareContent;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.share.ShareDialogBuilder;

/**
 * Shares text: offers the apps that take a plain-text send in the app's share dialog.
 */
public class ShareHelper {

    private Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog fills in the text for the app the user picks.
     */
    public void share(ShareContent content) {
        // Only the action and type are set here. The dialog adds the text per chosen app, since
        // the link depends on its package.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Flags 0 lists every matching activity, including ones not marked default. The list may
        // be empty.
        List<ResolveInfo> targets = activity.getPackageManager().queryIntentActivities(intent, 0);
        new ShareDialogBuilder(activity, R.string.left_menu_share, targets, intent, content).show();
    }
}
