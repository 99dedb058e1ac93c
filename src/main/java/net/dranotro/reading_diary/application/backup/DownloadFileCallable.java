package net.dranotro.reading_diary.application.backup;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Runs one Drive file download into targetFile as a Callable; an IOException from downloadFile
 * reaches whoever runs it, and the result is always null.
 */
public final class DownloadFileCallable implements Callable<Void> {
    public final DriveBackupService driveClient;
    public final String fileId;
    public final DriveBackupService.DownloadListener listener;
    public final File targetFile;

    public DownloadFileCallable(DriveBackupService driveClient, String fileId,
                                DriveBackupService.DownloadListener listener, File targetFile) {
        this.driveClient = driveClient;
        this.fileId = fileId;
        this.listener = listener;
        this.targetFile = targetFile;
    }

    @Override
    public Void call() throws IOException {
        driveClient.downloadFile(fileId, listener, targetFile);
        return null;
    }
}
