/*
 * Each run is a BackgroundTask. onPreExecute shows the dialog and tells the listener.
 * doInBackground calls FileManager with the task itself as the callbacks. onPostExecute dismisses
 * the dialog, shows the result and tells the listener again. ProgressTask holds what both runs
 * share, so BackupTask and RestoreTask supply only the work and the result message. onPostExecute
 * calls onBackupFinished whatever the result was.
 */
package net.dranotro.reading_diary.application.backup;

import android.app.ProgressDialog;
import android.content.Context;

import app.util.BackgroundTask;
import app.util.DialogUtils;
import app.util.Logger;
import app.util.ToastUtils;
import app.common.lib.util.TaskCallbacks;

import java.io.File;
import java.io.IOException;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.BackupEntry;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.event.EventBase;

import org.greenrobot.eventbus.EventBus;

/**
 * Makes backups into the local backup dir and restores app data from one of them. Each run shows
 * a progress dialog the user cannot dismiss and ends with a toast or a message; the listener is
 * told when a run starts and when it is over, whether it succeeded or not.
 */
public class BackupManager {
    /**
     * Both methods are called once per run: on start, and after the result has been shown.
     */
    public static interface BackupListener {
        public void onBackupStarted();
        public void onBackupFinished();
    }

    /**
     * BackupFragment passes getActivity() here, and this context builds the dialog and shows the
     * toasts and messages.
     */
    private Context context;
    private BackupListener listener;

    public BackupManager(Context context, BackupListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Each call starts a new task.
     */
    public void makeBackup() {
        new BackupTask().execute();
    }

    public void restoreBackup(BackupEntry entry) {
        new RestoreTask(entry.getFile()).execute();
    }

    /**
     * The dialog and listener handling both runs share. Zip progress 0..100 is shown as it comes,
     * and the start of the run or of a stage shows 0.
     */
    private abstract class ProgressTask extends BackgroundTask<Integer> implements
            TaskCallbacks.StartCallback, TaskCallbacks.ProgressCallback, TaskCallbacks.StageCallback {
        private ProgressDialog progressDialog;
        private int titleId;

        /**
         * titleId is the dialog title resource for this kind of run.
         */
        public ProgressTask(int titleId) {
            this.titleId = titleId;
        }

        protected abstract void onFinished(boolean result);

        @Override
        public void reportStarted() {
            // Both start reports set the bar back to 0. In a compress, the listing phase and then
            // the writing phase each begin from an empty bar.
            publishProgress(0);
        }

        @Override
        public void reportStageStarted() {
            publishProgress(0);
        }

        @Override
        public void reportScaledProgress(int progress) {
            // The value already arrives as 0..100, which matches setMax(100), so it is passed on
            // unchanged.
            publishProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(titleId);
            progressDialog.setMessage(context.getString(R.string.backup_processing_message));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            // The dialog is not cancelable, so back cannot hide it while the run goes on.
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (listener != null) {
                listener.onBackupStarted();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // An update is only applied once onPreExecute has made the dialog.
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The toast or message comes first. The listener comes after it, and in BackupFragment
            // the listener reads the backup list again.
            onFinished(result);

            if (listener != null) {
                listener.onBackupFinished();
            }
        }
    }

    private class BackupTask extends ProgressTask {
        public BackupTask() {
            super(R.string.backup_processing_title);
        }

        @Override
        protected boolean doInBackground() {
            try {
                // The task is passed as the start, progress and stage callback, so every report
                // FileManager makes lands in this task's dialog.
                FileManager.backupToBackupDir(context, this, this, this);
                return true;
            } catch (IOException e) {
                Logger.logDebug("BackupManager", "backup " + e.getMessage());
            }
            // Only an IOException turns into a failed result. It is logged, and the user sees only
            // the generic failure message.
            return false;
        }

        @Override
        protected void onFinished(boolean result) {
            // A success gets a short toast, while a failure gets a message dialog that the user
            // has to close.
            if (result) {
                ToastUtils.showToast(context, R.string.backup_success);
            } else {
                DialogUtils.showMessage(context, R.string.left_menu_backup,
                        R.string.backup_failed);
            }
        }
    }

    private class RestoreTask extends ProgressTask {
        private File file;

        public RestoreTask(File file) {
            super(R.string.backup_restore_processing_title);
            this.file = file;
        }

        @Override
        protected boolean doInBackground() {
            try {
                // A restore takes only two of the three callback roles.
                FileManager.restoreBackup(context, file, this, this);
                return true;
            } catch (IOException e) {
                Logger.logDebug("BackupManager", "restore " + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onFinished(boolean result) {
            if (result) {
                ToastUtils.showToast(context, R.string.backup_restore_success);
                // The database was replaced, so every screen that shows books or shelves reloads.
                EventBus.getDefault().post(new EventBase());
            } else {
                // On failure no event is posted, so other screens keep what they show.
                DialogUtils.showMessage(context, R.string.backup_restore,
                        R.string.backup_restore_failed);
            }
        }
    }
}
