package app.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PathUtils {

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    /**
     * Downloads the URL into the file "download" in the cache directory, replacing an earlier
     * download, and returns that file. Blocks, so it must run off the main thread. When the
     * download fails the file is left empty (or absent), so its length is 0.
     */
    public static File getDownloadFile(Context context, String url) {
        File file = new File(getCacheDirectory(context), "download");
        // Deleted first, so an earlier download never stands in for this one's result.
        file.delete();
        try {
            InputStream in = new URL(url).openStream();
            try {
                FileUtils.copy(in, file);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logDebug("PathUtils", "getDownloadFile() " + e.toString());
            // Removes a partial file, so every failure gives the length 0 described above.
            file.delete();
        }
        return file;
    }
}
