/*
 * Downloads one Drive backup into the cache directory as backup.zip, then replaces the app's data
 * with its contents through FileManager.restoreBackup. onPreExecute shows a horizontal progress
 * dialog without a size; doInBackground adds the file size to the message, blocks on the download,
 * clears and recreates the app data, book and thread directories, and restores while FileManager
 * reports progress. Download progress is published as given, while restore progress is mapped to
 * 15 to 100. onPostExecute closes the dialog and reports the outcome to the listener.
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
import net.dranotro.reading_diary.application.common.data.DriveBackupEntry;
import net.dranotro.reading_diary.application.database.FileManager;

public class CloudRestoreTask extends BackgroundTask<Integer> implements
        TaskCallbacks.StartCallback, TaskCallbacks.ProgressCallback, DriveBackupService.DownloadListener {
    /**
     * Implemented by CloudBackupFragment, which passes both calls on to its host.
     */
    public static interface RestoreListener {
        public void onRestoreSucceeded();
        public void onRestoreFailed();
    }

    private Context context;
    private RestoreListener listener;

    private DriveBackupService driveClient;
    /**
     * The Drive file chosen at confirmation time; its id and size are read in doInBackground.
     */
    private DriveBackupEntry backupEntry;
    private ProgressDialog progressDialog;

    public CloudRestoreTask(Context context, DriveBackupEntry backupEntry,
                            DriveBackupService driveClient) {
        this.context = context;
        this.backupEntry = backupEntry;
        this.driveClient = driveClient;
    }

    private void notifyRestoreFailed() {
        if(listener != null) {
            listener.onRestoreFailed();
        }
    }

    private void notifyRestoreSucceeded() {
        if(listener != null) {
            listener.onRestoreSucceeded();
        }
    }

    @Override
    public void reportStarted() {
        // Evaluates to 15: 10 + 0.5 * 10, the same base that reportScaledProgress starts from.
        publishProgress((int) (10 + 0.5f * 10));
    }

    @Override
    public void reportScaledProgress(int progress) {
        // Maps restore progress 0 to 100 into 15 to 100: 50 gives (int) 42.5 = 42, plus 15 = 57;
        // 100 gives 85 + 15 = 100.
        publishProgress((int) (progress * 0.85f) + 15);
    }

    @Override
    public void onDownloadProgress(int progress) {
        // Passed through unscaled, unlike the restore stage.
        publishProgress(progress);
    }

    /**
     * Existing app data is wiped and the empty directory tree recreated once the download has
     * finished, so a failed download leaves it in place.
     */
    @Override
    protected boolean doInBackground() {
        File file = null;
        try {
            String cacheDirPath = FileManager.getCacheDirPath(context);
            // A fixed file name in the cache directory, removed again by the finally block.
            file = new File(cacheDirPath, "backup.zip");
            // The size comes from Drive's file metadata, so the message can show it before the
            // download starts.
            final String sizeText = FileUtils.formatSize(backupEntry.getDriveFile().getSize());
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.setMessage(context.getString(
                                R.string.cloud_backup_download_message_with_size, sizeText));
                    }
                }
            });

            // download file from google drive
            Tasks.await(driveClient.downloadFileAsync(backupEntry.getDriveFile().getId(), file, this));

            // delete all first
            FileUtils.deleteRecursively(new File(FileManager.getAppDataDir(context)));
            // The app data root is created again before the book and thread directories, after
            // deleteRecursively removed it.
            FileUtils.makeDirectoryIfNotExists(FileManager.getAppDataDir(context));
            FileUtils.makeDirectoryIfNotExists(FileManager.getBookDir(context));
            FileUtils.makeDirectoryIfNotExists(FileManager.getThreadDir(context));

            // restore from the file
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.setTitle(R.string.backup_restore_processing_title);
                        progressDialog.setMessage(context.getString(R.string.backup_processing_message));
                    }
                }
            });
            // Reports through this task's StartCallback and ProgressCallback, giving 15 at the
            // start and then 15 to 100.
            FileManager.restoreBackup(context, file, this, this);

            return true;
        } catch (IOException e) {
            Logger.logDebug("AsyncCloudBackupRestoreTask", e.getMessage());
        } catch (InterruptedException e) {
            Logger.logDebug("AsyncCloudBackupRestoreTask", e.getMessage());
        } catch (ExecutionException e) {
            Logger.logDebug("AsyncCloudBackupRestoreTask", e.getMessage());
        } finally {
            // The downloaded zip is removed after success and after every caught failure.
            if(file != null) {
                file.delete();
            }
        }

        return false;
    }

    @Override
    public void onDownloadComplete() {
        // never mind
    }

    @Override
    protected void onPostExecute(boolean result) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        if(result) {
            notifyRestoreSucceeded();
        } else {
            notifyRestoreFailed();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.cloud_backup_download_title);
        progressDialog.setMessage(context.getString(R.string.cloud_backup_download_message_without_size));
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

    public void setListener(RestoreListener listener) {
        this.listener = listener;
    }
}
