/*
 * Runs the launch screen: each start is counted in saved preferences, and the screen then either
 * waits for the user to confirm or goes straight into background setup. Setup runs in an InitTask
 * that applies remote config defaults and fetched values, prepares the database and data
 * directories, and lasts at least one second. When it ends, the progress UI is hidden and an
 * AsyncFileSyncTask is started, and that task's progress callbacks drive the bar and message. When
 * the sync reports completion, the user moves to MainActivity, going through a privacy dialog
 * first if no agreement has been saved. PrefData is the shared state here: it is loaded before any
 * flag is read and saved after each change.
 */
package net.dranotro.reading_diary.application.intro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Tasks;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.util.BackgroundTask;
import app.util.Logger;
import app.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.database.AsyncFileSyncTask;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.main.MainActivity;

public class IntroActivity extends Activity implements View.OnClickListener, AsyncFileSyncTask.SyncListener {
    private LinearProgressIndicator progressBar;
    private ViewGroup confirmLayout;
    private Button confirmButton;
    private TextView loadingText;

    /**
     * Holds the one sync task this screen owns; startLoader shuts down any earlier one before
     * replacing it, and onDestroy shuts it down.
     */
    private AsyncFileSyncTask loader;
    /**
     * Holds the current setup task; startInitTask cancels any earlier one before starting a new
     * one.
     */
    private InitTask initTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);

        TextView versionView = findViewById(R.id.version);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText("Ver. " + version);
        } catch (PackageManager.NameNotFoundException e) {
            /* ignore */
        }

        confirmLayout = findViewById(R.id.permission_confirm_layout);
        confirmButton = findViewById(R.id.permission_confirm_button);
        confirmButton.setOnClickListener(this);

        progressBar = findViewById(R.id.loading_view);
        loadingText = findViewById(R.id.loading_text_view);

        // Preferences must be loaded before the confirmation and privacy flags are read; the count
        // is saved at once, so it persists even if the user leaves at the confirmation screen.
        PrefData.getInstance().load(this);
        // Each start is counted (ReviewPrompt asks after 10).
        PrefData.getInstance().incrementExecutionCount();
        PrefData.getInstance().save(this);
        // Once confirmation has been saved, later launches hide the button and start setup without
        // a tap.
        if (PrefData.getInstance().isPermissionConfirmed()) {
            setConfirmVisibility(View.GONE);
            startInitTask();
        }
        else {
            setConfirmVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.permission_confirm_button:
                startSetup();
                break;
        }
    }

    private void startSetup() {
        // The flag is saved before setup starts, so a later launch skips this step even if this
        // run is interrupted.
        PrefData.getInstance().setPermissionConfirmed(true);
        PrefData.getInstance().save(this);

        // Shows 10 percent with the setup message while InitTask runs; the sync later replaces
        // both through onSyncProgress.
        showLoading(10, R.string.init);
        setConfirmVisibility(View.GONE);

        startInitTask();
    }

    private void setConfirmVisibility(int visibility) {
        confirmLayout.setVisibility(visibility);
        confirmButton.setVisibility(visibility);
    }

    private void showLoading(int percent, int resMessageId) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressCompat(percent, true);

        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(resMessageId);
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * Reached only from onSyncFinished, so the next screen appears only after both setup and file
     * sync are done.
     */
    private void routeToNextScreen() {
        if (PrefData.getInstance().isPrivacyAgreed()) {
            openMain();
        }
        else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        final View layout = LayoutInflater.from(this).inflate(R.layout.privacy_layout, null, false);
        final CheckBox checkBox = layout.findViewById(R.id.checkbox);

        TextView showDetailTextView = layout.findViewById(R.id.show_detail_textview);
        showDetailTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://docs.example/privacy-policy"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToast(IntroActivity.this, R.string.privacy_title, R.string.cannot_open_link);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.privacy_title);
        builder.setView(layout);
        // Back presses cannot dismiss the dialog, so the user either agrees or taps cancel, which
        // finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        });

        // The dialog is created rather than shown here because its positive button exists only
        // once the dialog is showing, which is when onShow runs.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replace the default handler so the dialog stays open until the checkbox is ticked
                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkBox.isChecked()) {
                            PrefData.getInstance().setPrivacyAgree(true);
                            PrefData.getInstance().save(IntroActivity.this);

                            dialog.dismiss();
                            openMain();
                        }
                        else {
                            ToastUtils.showToast(IntroActivity.this, 0, R.string.privacy_agree_message);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private void openMain() {
        // Finishing first removes this screen from the back stack; the transition override
        // replaces the default animation with a fade-out.
        finish();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.no_anim, R.anim.fade_out);
    }

    private void startLoader() {
        if (loader != null) {
            loader.shutdown();
        }

        // The application context keeps the task from holding a reference to this activity.
        loader = new AsyncFileSyncTask(getApplicationContext());
        loader.setListener(this);
        loader.start();
    }

    private void startInitTask() {
        if (initTask != null) {
            initTask.cancel();
        }

        initTask = new InitTask(getApplicationContext());
        initTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels and shuts down whichever of the two tasks has been created, so no work started
        // here outlives the activity.
        if (initTask != null) {
            initTask.cancel();
        }

        if (loader != null) {
            loader.shutdown();
        }
    }

    @Override
    public void onSyncFinished() {
        routeToNextScreen();
    }

    @Override
    public void onSyncProgress(AsyncFileSyncTask.SyncProgress progress) {
        // The sync supplies the percent and a string resource, and both are shown unchanged.
        showLoading(progress.percent, progress.messageRes);
    }

    private class InitTask extends BackgroundTask<Void> {
        /**
         * If the referenced context has been cleared by the time the work runs, the config,
         * database and directory steps are skipped, but the minimum wait and the true result still
         * apply.
         */
        private WeakReference<Context> contextRef = null;
        private long startTime;

        public InitTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void markStart() {
            this.startTime = Calendar.getInstance().getTimeInMillis();
        }

        /**
         * Pads setup to one second from markStart: if the work took 300 ms, remainingTime is 1000
         * - 300 = 700 and the thread sleeps 700 ms; if it took 1200 ms, remainingTime is -200 and
         * there is no sleep.
         */
        private void waitMinimumDuration(){
            long remainingTime = 1000;
            remainingTime -= (Calendar.getInstance().getTimeInMillis() - startTime);
            if(remainingTime > 0) SystemClock.sleep(remainingTime);
        }

        @Override
        protected boolean doInBackground() {
            Context context = contextRef.get();

            markStart();

            if (context != null) {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                // Each call is awaited, which blocks this worker thread; a failure or interruption
                // is only logged, and the database and directory setup below still run.
                try {
                    Tasks.await(config.setDefaultsAsync(R.xml.remote_config_defaults));
                    Tasks.await(config.fetchAndActivate());
                } catch (ExecutionException e) {
                    Logger.logDebug("IntroActivity", e.getMessage());
                } catch (InterruptedException e) {
                    Logger.logDebug("IntroActivity", e.getMessage());
                }

                DatabaseManager.getInstance(context).ensureDatabase();
                FileManager.createDataDirs(context);
            }

            waitMinimumDuration();
            // The result is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(boolean result) {
            // The bar is hidden here, and the sync's progress callbacks show it again.
            hideLoading();
            startLoader();
        }
    }
}
