/*
 * Extracts entries in archive order, creating folders or copying bytes through FileUtils.copy, and
 * reports after every entry; the listener is read per entry and the call blocks.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a directory, keeping the entries' folders, and reports the share of
 * entries done as a percent.
 */
public class Unzipper {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void unzip(File zip, File targetDir) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            int total = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // A file entry may come before its folder's entry, or have none, so its
                    // parents are created here.
                    target.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    try {
                        FileUtils.copy(in, target);
                    } finally {
                        in.close();
                    }
                }
                done++;
                if (progressListener != null) {
                    // Rounded down: entry 1 of 3 gives 33, and the last entry gives 100.
                    progressListener.onProgress(done * 100 / total);
                }
            }
        } finally {
            // Closes the archive even when a copy throws; entries written before stay on disk.
            zipFile.close();
        }
    }
}
