/*
 * Compression first walks the source tree into a flat list of files. It then writes one zip entry
 * per list item and reports a percentage after each entry. All reporting goes through three
 * optional callbacks, and an unset callback is skipped. Extraction hands the work to Unzipper and
 * forwards Unzipper's progress values.
 */
package base.android.common.util;

import app.common.lib.util.TaskCallbacks;
import app.util.FileUtils;
import app.util.Unzipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a directory into a backup file and extracts it again. The entries keep the directory's own
 * name as their first folder, so extracting into the directory's parent puts everything back in
 * place. Progress goes to the callbacks that are set.
 */
public class ZipBackup {

    /**
     * Each of these may stay null, and the report methods below check for that before calling.
     */
    private TaskCallbacks.StartCallback startCallback;
    private TaskCallbacks.ProgressCallback progressCallback;
    private TaskCallbacks.StageCallback stageCallback;

    public void setStartCallback(TaskCallbacks.StartCallback startCallback) {
        this.startCallback = startCallback;
    }

    public void setProgressCallback(TaskCallbacks.ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setStageCallback(TaskCallbacks.StageCallback stageCallback) {
        this.stageCallback = stageCallback;
    }

    private void reportStarted() {
        if (startCallback != null) {
            startCallback.reportStarted();
        }
    }

    private void reportStageStarted() {
        if (stageCallback != null) {
            stageCallback.reportStageStarted();
        }
    }

    /**
     * This is the integer percentage of entries written, so 3 of 8 gives 300 / 8 = 37. compress
     * only calls it from inside its loop, where total is at least 1.
     */
    private void reportProgress(int done, int total) {
        if (progressCallback != null) {
            progressCallback.reportScaledProgress(done * 100 / total);
        }
    }

    /**
     * The walk is depth-first with the parent added before its children, so a directory's entry is
     * written ahead of the entries inside it. A null from listFiles, which is returned for a
     * non-directory or an unreadable path, leaves that branch out.
     */
    private void listFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            files.add(child);
            if (child.isDirectory()) {
                listFiles(child, files);
            }
        }
    }

    /**
     * Starts when the files are being listed, its stage when they are being written.
     */
    public void compress(File sourceDir, File zipFile) throws IOException {
        reportStarted();

        List<File> files = new ArrayList<>();
        listFiles(sourceDir, files);
        String sourcePath = sourceDir.getAbsolutePath();

        reportStageStarted();

        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // The entry name is the path relative to sourceDir, prefixed with the directory's
                // name. For example, with sourceDir /x/files and file /x/files/db/a.db the entry
                // is files/db/a.db.
                String name = sourceDir.getName() + file.getAbsolutePath().substring(sourcePath.length());
                if (file.isDirectory()) {
                    // In the zip format a trailing slash marks a directory entry, so empty
                    // directories are kept.
                    out.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    out.putNextEntry(new ZipEntry(name));
                    InputStream in = new FileInputStream(file);
                    try {
                        FileUtils.copy(in, out);
                    } finally {
                        in.close();
                    }
                }
                out.closeEntry();
                // The last entry reports 100. An empty source dir writes no entries and reports no
                // progress.
                reportProgress(i + 1, files.size());
            }
        } finally {
            out.close();
        }
    }

    public void extract(File zip, File targetDir) throws IOException {
        reportStarted();

        Unzipper unzipper = new Unzipper();
        unzipper.setProgressListener(new Unzipper.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progressCallback != null) {
                    progressCallback.reportScaledProgress(progress);
                }
            }
        });
        // Unlike compress, this method makes no stage report, and Unzipper's values reach the
        // progress callback as they are.
        unzipper.unzip(zip, targetDir);
    }
}
