/*
 * Wraps the blocking DriveBackupService.deleteFile call in a Callable so a delete can run on an
 * executor; an IOException propagates out of call, and otherwise the result is null.
 */
package net.dranotro.reading_diary.application.backup;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DeleteFileCallable implements Callable<Void> {
    public final DriveBackupService driveClient;
    public final String fileId;

    public DeleteFileCallable(DriveBackupService driveClient, String fileId) {
        this.driveClient = driveClient;
        this.fileId = fileId;
    }

    @Override
    public Void call() throws IOException {
        driveClient.deleteFile(fileId);
        return null;
    }
}
