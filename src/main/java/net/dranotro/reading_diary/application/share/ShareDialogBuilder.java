/*
 * Builds and shows a dialog with a grid of share targets and launches the one tapped. show sizes
 * the grid from the display width, fills it through ShareAdapter and keeps the dialog. A tap calls
 * launchTarget, which asks the ShareContent for text for that target's package and points the
 * given Intent at the target activity. It then starts the activity, logs the share and dismisses
 * the dialog.
 */
package net.dranotro.reading_diary.application.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lib.common.util.DisplayUtils;
import app.util.Logger;
import app.util.RecyclerTouchListener;
import app.util.analytics.Analytics;
import app.lib.common.util.share.content.ShareContent;

import java.util.List;

import net.dranotro.reading_diary.R;

public class ShareDialogBuilder {

    private Context context;
    private AlertDialog dialog;
    private String title;
    private List<ResolveInfo> targets;
    private Intent intent;
    /**
     * Supplies the share text for each target package and the share type logged to analytics.
     */
    private ShareContent textProvider;

    public ShareDialogBuilder(Context context, int titleId, List<ResolveInfo> resolveInfos, Intent intent, ShareContent textProvider) {
        this.context = context;
        this.title = context.getString(titleId);
        this.targets = resolveInfos;
        this.intent = intent;
        this.textProvider = textProvider;
    }

    /**
     * The same Intent object is reused, and each launch overwrites its EXTRA_TEXT and class name.
     * The caller's Intent therefore ends up aimed at the last target chosen.
     */
    private void launchTarget(int position) {
        ActivityInfo activityInfo = targets.get(position).activityInfo;
        String packageName = activityInfo.packageName;
        String className = activityInfo.name;
        String shareText = textProvider.getShareText(packageName);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setClassName(packageName, className);
        context.startActivity(intent);
        Analytics.getInstance().logShare(textProvider.getShareType(), packageName);
        Logger.logInfo("ShareDialogBuilder", "package : " + packageName + ", text : " + shareText);

        // dialog is null before show and after a launch, so a later launch has nothing to dismiss.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        int displayWidth = DisplayUtils.getDisplayWidth(context);
        int cellWidth = DisplayUtils.dpToPx(context, 90);
        // If the display is 1080 px wide and 90 dp comes to 270 px, 1080 / 270 gives 4 columns.
        // Integer division drops any remainder.
        int colCount = displayWidth / cellWidth;

        Logger.logInfo("ShareDialogBuilder", "display Width = " + displayWidth + ", cell width = " + cellWidth + ", col count = " + colCount);

        View layout = LayoutInflater.from(context).inflate(R.layout.share_layout, null, false);

        RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, colCount));
        recyclerView.setAdapter(new ShareAdapter(targets, context.getPackageManager()));

        // Long clicks do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, new RecyclerTouchListener.ItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                launchTarget(position);
            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        }));

        builder.setView(layout);
        builder.setCancelable(true);
        // Kept so that launchTarget can dismiss it after a tap.
        dialog = builder.show();
    }
}
