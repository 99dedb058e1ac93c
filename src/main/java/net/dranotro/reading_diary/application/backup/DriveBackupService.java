/*
 * Backs up and restores files in the app's private Drive appDataFolder space, using the Drive REST
 * client built in the constructor. Every Drive request runs on one single-thread executor, so
 * requests run one at a time in the order they are submitted, and each public async method returns
 * a Play services Task. listBackupFilesAsync must complete before uploadFileAsync, because it is
 * the only method that sets folderId, and the listing query and the upload metadata both use
 * folderId as the parent folder. Upload and download progress reach the caller through listener
 * interfaces, fed by the media transfer progress callbacks.
 */
package net.dranotro.reading_diary.application.backup;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.dranotro.reading_diary.R;

public class DriveBackupService {
    /**
     * Client authorized only for the appdata scope of the signed-in account; every request method
     * below uses it.
     */
    private final Drive drive;
    /**
     * With one worker thread, a list, upload, download or delete never overlaps another Drive call
     * made through this instance.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Drive id of the backup folder; empty until listBackupFilesAsync resolves it, then reused for
     * the life of this object.
     */
    private String folderId;

    public DriveBackupService(Context context, GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(Scopes.DRIVE_APPFOLDER));
        // Binds the credential to this account so that tokens are requested for that user.
        credential.setSelectedAccount(account.getAccount());

        // The drive.address system property can redirect the root URL; without it the library's
        // default Drive endpoint is used.
        drive = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                credential)
                .setRootUrl(System.getProperty("drive.address", Drive.DEFAULT_ROOT_URL))
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Queries for an existing backup folder first and creates one only when the query returns no
     * files, so repeated calls reuse the same folder; when several folders match, the first entry
     * in the list is used.
     */
    private Task<String> findOrCreateBackupFolder() {
        return queryBackupFolderAsync().continueWithTask(new Continuation<FileList, Task<String>>() {
            @Override
            public Task<String> then(Task<FileList> task) {
                // If the query task failed, getResult rethrows its exception, so the returned task
                // fails with it and no folder is created.
                List<File> files = task.getResult().getFiles();
                if (files == null || files.size() == 0)
                    return createBackupFolderAsync();
                else
                    return Tasks.forResult(files.get(0).getId());
            }
        });
    }

    /**
     * Creates the backup folder under appDataFolder on the worker thread and resolves with its new
     * Drive id; a null response becomes an IOException so that the task fails.
     */
    private Task<String> createBackupFolderAsync() {
        return Tasks.call(executor, () -> {
            File fileMetadata = new File()
                    .setParents(Collections.singletonList("appDataFolder"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName("reading_diary_backup");

            File file = drive.files().create(fileMetadata)
                    .execute();
            if (file == null) {
                throw new IOException(
                        "Null result when requesting file creation.");
            }

            return file.getId();
        });
    }

    private Task<FileList> listFilesAsync() {
        return Tasks.call(executor, () -> listFiles());
    }

    /**
     * Uploads on the worker thread and resolves with the id Drive assigns to the new file;
     * callback may be null.
     */
    public Task<String> uploadFileAsync(java.io.File file, UploadListener callback) {
        return Tasks.call(executor, () -> {
            return executeUpload(file, callback);
        });
    }

    /**
     * Lists the non-folder files whose parent is folderId, newest first by creation time, so index
     * 0 is the most recent backup.
     */
    private FileList listFiles() throws IOException {
        return drive.files().list()
                .setSpaces("appDataFolder")
                .setQ("mimeType!='application/vnd.google-apps.folder' and '" + folderId + "' in parents")
                .setFields("nextPageToken, files(id, kind, name, mimeType, parents, createdTime, size)")
                .setOrderBy("createdTime desc")
                .execute();
    }

    /**
     * Stores the file as a zip inside folderId under its local name; each call creates a new Drive
     * file, so uploading the same name twice gives two entries.
     */
    private String executeUpload(java.io.File file, UploadListener callback) throws IOException {
        File fileMetadata = new File()
                .setParents(Arrays.asList(folderId))
                .setMimeType("application/zip")
                .setName(file.getName());

        FileContent mediaContent = new FileContent(
                "application/zip", file);
        Drive.Files.Create request = drive.files().create(fileMetadata, mediaContent);

        MediaHttpUploader uploader = request.getMediaHttpUploader();
        // Turning off direct upload selects the resumable protocol, which sends the content in
        // chunks and so fires progress callbacks between chunks.
        uploader.setDirectUploadEnabled(false);
        uploader.setProgressListener(new UploadProgressForwarder( callback));

        File uploadedFile = request.execute();
        if (uploadedFile != null)
            return uploadedFile.getId();
        throw new IOException("Null result when requesting file creation.");
    }

    /**
     * Turns uploader state changes into percentage and completion callbacks; the initiation states
     * and the not-started state are ignored.
     */
    private static class UploadProgressForwarder implements MediaHttpUploaderProgressListener {
        private UploadListener callback;

        public UploadProgressForwarder( UploadListener callback) {
            this.callback = callback;
        }

        @Override
        public void progressChanged(final MediaHttpUploader uploader) throws IOException {
            if (uploader == null) return;
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    break;
                case INITIATION_COMPLETE:
                    break;
                case MEDIA_IN_PROGRESS:
                    // getProgress is a fraction from 0 to 1, truncated to a whole percent: 0.437
                    // becomes 43.
                    int progress = (int) (uploader.getProgress() * 100);
                    if (callback != null)
                        callback.onUploadProgress(progress);
                    break;
                case MEDIA_COMPLETE:
                    if (callback != null)
                        callback.onUploadComplete();
                    break;

                case NOT_STARTED:
                    break;
            }
        }
    }

    private Task<FileList> queryBackupFolderAsync() {
        return Tasks.call(executor, () -> queryBackupFolder());
    }

    /**
     * Finds folders named reading_diary_backup in appDataFolder; this name must match the one
     * createBackupFolderAsync uses, or a new folder is made each time.
     */
    private FileList queryBackupFolder() throws IOException {
        return drive.files().list()
                .setSpaces("appDataFolder")
                .setQ("mimeType='application/vnd.google-apps.folder' and name ='reading_diary_backup'")
                .setFields("nextPageToken, files(id, kind, name, mimeType, parents, createdTime, size)")
                .execute();
    }

    /**
     * Queues the download on the same worker thread; the task resolves with null once the file has
     * been written.
     */
    public Task<Void> downloadFileAsync(String fileId, java.io.File downloadTarget, DownloadListener listener) {
        return Tasks.call(executor, new DownloadFileCallable(this, fileId, listener, downloadTarget));
    }

    public Task<Void> deleteFileAsync(String fileId) throws IOException {
        return Tasks.call(executor, new DeleteFileCallable(this, fileId));
    }

    /**
     * Resolves with the Drive About resource, with every field requested through the "*" field
     * mask.
     */
    public Task<About> fetchAboutAsync() {
        return Tasks.call(executor, () -> fetchAbout());
    }

    private About fetchAbout() throws IOException {
        return drive.about().get().setFields("*").execute();
    }

    public Task<FileList> listBackupFilesAsync() {
        // On the first call folderId is empty, so the folder is looked up or created and its id
        // stored before listing; later calls list directly. The continuation runs on the main
        // thread by default, so folderId is written there.
        return TextUtils.isEmpty(folderId) ? findOrCreateBackupFolder().continueWithTask(new Continuation<String, Task<FileList>>() {
            @Override
            public Task<FileList> then(Task<String> task) {
                folderId = task.getResult();
                return listFilesAsync();
            }
        }) : listFilesAsync();
    }

    /**
     * This method and downloadFile are synchronous: they block the calling thread on the network
     * request, so they belong on a background thread.
     */
    public Void deleteFile(String fileId) throws IOException {
        return executeDelete(fileId);
    }

    private Void executeDelete(String fileId) throws IOException {
        drive.files().delete(fileId).execute();
        return null;
    }

    public Void downloadFile(String fileId, DownloadListener listener, java.io.File targetFile) throws IOException {
        return executeDownload(fileId, listener, targetFile);
    }

    private Void executeDownload(String fileId, DownloadListener listener, java.io.File targetFile) throws IOException {
        Drive.Files.Get request = drive.files().get(fileId);
        MediaHttpDownloader downloader = request.getMediaHttpDownloader();
        // As with the upload, direct download is turned off, so the content arrives in chunks and
        // the listener sees intermediate progress.
        downloader.setDirectDownloadEnabled(false);
        downloader.setProgressListener(new DownloadProgressForwarder(listener));

        // The target is opened, and truncated, before the request runs; the finally block closes
        // it on both success and failure, so a failed transfer can leave a partial file.
        OutputStream outputStream = new FileOutputStream(targetFile);
        try {
            request.executeMediaAndDownloadTo(outputStream);
        } finally {
            outputStream.close();
        }
        return null;
    }

    /**
     * Mirrors the upload forwarder for downloads; completion is reported from the MEDIA_COMPLETE
     * state.
     */
    private static class DownloadProgressForwarder implements MediaHttpDownloaderProgressListener {
        private DownloadListener callback;

        public DownloadProgressForwarder(DownloadListener callback) {
            this.callback = callback;
        }

        @Override
        public void progressChanged(final MediaHttpDownloader downloader) {
            if (downloader == null) return;
            switch (downloader.getDownloadState()) {
                case NOT_STARTED:
                    break;
                case MEDIA_IN_PROGRESS:
                    int progress = (int) (downloader.getProgress() * 100);
                    if (callback != null)
                        callback.onDownloadProgress(progress);
                    break;
                case MEDIA_COMPLETE:
                    if (callback != null)
                        callback.onDownloadComplete();
            }
        }
    }

    /**
     * Progress values are whole percentages from 0 to 100.
     */
    public interface DownloadListener {
        void onDownloadProgress(int progress);

        void onDownloadComplete();
    }



    public interface UploadListener {
        void onUploadProgress(int progress);

        void onUploadComplete();
    }
}
