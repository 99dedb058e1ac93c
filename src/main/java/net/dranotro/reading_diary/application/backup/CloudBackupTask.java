/*
 * Builds a zip of the app's data in the cache directory and uploads it to Google Drive behind a
 * horizontal progress dialog. onPreExecute shows the dialog; doInBackground builds the zip through
 * FileManager, which reports back through the three TaskCallbacks interfaces, then blocks on the
 * upload while DriveBackupService reports through UploadListener. Progress goes to 10 at the
 * start, 15 when the zip reports its start, 20 at its stage start, then 20 to 100 for zip
 * progress; upload progress is published as given. onPostExecute closes the dialog and tells the
 * listener the outcome.
 */
package net.dranotro.reading_diary.application.backup;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.android.gms.tasks.Tasks;

import app.util.BackgroundTask;
import app.util.FileUtils;
import app.util.Logger;
import app.common.lib.util.TaskCallbacks;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.database.FileManager;

public class CloudBackupTask extends BackgroundTask<Integer> implements
        TaskCallbacks.StartCallback, TaskCallbacks.ProgressCallback, TaskCallbacks.StageCallback,
        DriveBackupService.UploadListener {
    /**
     * Implemented by CloudBackupFragment; called from onPostExecute with the result of
     * doInBackground.
     */
    public static interface BackupListener {
        public void onBackupSucceeded();
        public void onBackupFailed();
    }

    private BackupListener listener;
    private DriveBackupService driveClient;
    private ProgressDialog progressDialog;
    protected Context context;

    public CloudBackupTask(Context context, DriveBackupService driveClient) {
        this.context = context;
        this.driveClient = driveClient;
    }

    private void notifyBackupFailed() {
        if(listener != null) {
            listener.onBackupFailed();
        }
    }

    private void notifyBackupSucceeded() {
        if(listener != null) {
            listener.onBackupSucceeded();
        }
    }

    @Override
    public void reportStarted() {
        // Evaluates to 15: 10 + 0.5 * 10.
        publishProgress((int) (10 + 0.5f * 10));
    }

    @Override
    public void onUploadProgress(int progress) {
        publishProgress(progress);
    }

    @Override
    public void reportStageStarted() {
        publishProgress(20);
    }

    @Override
    public void reportScaledProgress(int progress) {
        // Maps the zip stage's 0 to 100 into 20 to 100: 50 gives (int) 40.0 + 20 = 60, and 100
        // gives 80 + 20 = 100.
        publishProgress((int) (progress * 0.8f) + 20);
    }

    @Override
    protected boolean doInBackground() {
        publishProgress(10);
        // make zip file first
        File file = null;
        try {
            // write the zip file
            file = FileManager.backupToCacheDir(context, this, this, this);
            // A null file means no zip was made, and the method falls through to return false.
            if(file != null) {
                // do upload
                final String sizeText = FileUtils.formatFileSize(file);
                // The dialog is a view, so the title change is posted to the main thread; the size
                // text is computed here first.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            progressDialog.setTitle(R.string.cloud_backup_upload_title);
                            progressDialog.setMessage(context.getString(
                                    R.string.cloud_backup_upload_message, sizeText));
                        }
                    }
                });
                // Tasks.await blocks until the upload finishes and throws ExecutionException when
                // the upload task failed, which lands in the catches below.
                Tasks.await(driveClient.uploadFileAsync(file, this));
                return true;
            }
        } catch (IOException e) {
            Logger.logDebug("AsyncCloudBackupTask", e.getMessage());
        } catch (InterruptedException e) {
            Logger.logDebug("AsyncCloudBackupTask", e.getMessage());
        } catch (ExecutionException e) {
            Logger.logDebug("AsyncCloudBackupTask", e.getMessage());
        } finally {
            // The zip is deleted on every path, after a successful upload as well as after a
            // failure.
            if(file != null) {
                file.delete(); // delete the zip file
            }
        }
        return false;
    }

    @Override
    public void onUploadComplete() {
        // never mind
    }

    @Override
    protected void onPostExecute(boolean result) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        if(result) {
            notifyBackupSucceeded();
        } else {
            notifyBackupFailed();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.backup_processing_title);
        progressDialog.setMessage(context.getString(R.string.backup_processing_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if(progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }
}
