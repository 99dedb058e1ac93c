/*
 * Downloads a zip from a URL and unpacks it into a fresh cache folder. The book and thread images
 * it finds are copied into the app data folder, and then the zip and the unpacked files are
 * removed. onPreExecute shows a 0–100 progress dialog unless the URL is empty, unzip progress is
 * published to it, and onPostExecute dismisses it and reports the outcome. The copyFailed flag is
 * set during the copy and read later by both doInBackground and onPostExecute to choose the result
 * and the message.
 */
package net.dranotro.reading_diary.application.restore_from_web;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import app.util.BackgroundTask;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PathUtils;
import app.util.Unzipper;

import java.io.File;
import java.io.IOException;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.database.FileManager;

public class RestoreFromWebTask extends BackgroundTask<Integer> {
    private Context context;
    private String url;
    private ProgressDialog progressDialog;
    /**
     * Set by copyImages when any single file fails to copy, and it stays false on the invalid-data
     * paths.
     */
    private boolean copyFailed;

    RestoreFromWebTask(Context context, String url) {
        this.context = context;
        this.url = url;
    }

// private

    private void copyImages(File sourceFile, File targetDir) {
        File[] files = sourceFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (!file.exists()) {
                continue;
            }

            // Subfolders are walked recursively, so all files end up flattened into just two
            // target folders.
            if (file.isDirectory()) {
                copyImages(file, targetDir);
                continue;
            }

            if (!file.isFile()) {
                continue;
            }

            // The destination folder comes from the source path: unzipped/x/book/12.jpg goes to
            // appDir/book/12.jpg. A path holding "/book/" is checked before "/thread/", and files
            // under neither are skipped.
            String parentPath = "";
            if (file.getAbsolutePath().contains("/book/")) {
                parentPath = "book/";
            } else if (file.getAbsolutePath().contains("/thread/")) {
                parentPath = "thread/";
            }

            if (TextUtils.isEmpty(parentPath)) {
                continue;
            }

            File targetFile = new File(targetDir, parentPath + file.getName());
            // A failed copy is logged and the remaining files are still copied; the task then
            // reports the failure.
            try {
                FileUtils.copyFile(file, targetFile);
            } catch (IOException e) {
                copyFailed = true;
                Logger.logDebug("RestoreFromWebAsyncTask", "copyImages() " + e.toString()
                        + " :: " + file.getAbsolutePath() + " ===> " + targetFile.getAbsolutePath());
            }
        }

    }

    private void showInvalidDataMessage() {
        // Called from doInBackground, so the dialog is posted to the main thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showMessage(context,
                        R.string.restore_photos_from_web,
                        R.string.restore_photos_from_web_invalid_data);
            }
        });
    }

    private void showSuccessMessage() {
        DialogUtils.showMessage(context,
                R.string.restore_photos_from_web,
                R.string.restore_photos_from_web_success
        );
    }

// protected

    @Override
    protected boolean doInBackground() {
        boolean success = false;

        // The download happens inside getDownloadFile; an empty file is treated as invalid data,
        // and that zip file is not deleted.
        File zipFile = PathUtils.getDownloadFile(context, url);
        // File.length is also zero when no file exists at that path.
        if (zipFile.length() == 0) {
            showInvalidDataMessage();
            return success;
        }

        Unzipper unzipper = new Unzipper();
        unzipper.setProgressListener(new Unzipper.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Unzip progress reaches onProgressUpdate and so the dialog's bar.
                publishProgress(progress);
            }
        });
        File unzipTargetDir = new File(PathUtils.getCacheDirectory(context), "unzipped");
        // Leftovers from an earlier run are removed so they are not copied as well.
        FileUtils.deleteRecursively(unzipTargetDir);
        FileUtils.makeDirectoryIfNotExists(unzipTargetDir.getPath());

        try {
            unzipper.unzip(zipFile, unzipTargetDir);
        } catch (IOException e) {
            Logger.logDebug("RestoreFromWebAsyncTask", "Exception = " + e.toString());
            showInvalidDataMessage();
            return success;
        }

        File appDir = new File(FileManager.getAppDataDir(context));
        copyImages(unzipTargetDir, appDir);

        FileUtils.deleteFile(zipFile.getAbsolutePath());
        FileUtils.deleteRecursively(unzipTargetDir);

        // Download and unzip failures returned earlier, so here the result depends only on the
        // copy.
        success = !copyFailed;
        return success;
    }

    @Override
    protected void onPostExecute(boolean success) {
        super.onPostExecute(success);

        // The dialog is null when the URL was empty, since onPreExecute then skipped creating it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (success) {
            showSuccessMessage();
        } else if (copyFailed) {
            DialogUtils.showMessage(context, R.string.restore_photos_from_web, R.string.backup_restore_failed);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (TextUtils.isEmpty(url)) {
            return;
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.restore_photos_from_web_fetch);
        progressDialog.setMessage(context.getString(R.string.restore_photos_from_web_downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress values are shown on a 0–100 scale.
        progressDialog.setMax(100);
        // Not cancelable, so it stays until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
    }
}
