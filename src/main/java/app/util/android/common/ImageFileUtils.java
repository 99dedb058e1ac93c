package app.util.android.common;

import android.graphics.Bitmap;

import app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageFileUtils {

    /**
     * Writes the bitmap as a JPEG named prefix + current time in milliseconds + ".jpg" into the
     * directory, and returns the file's absolute path; null when it could not be written.
     */
    public static String saveBitmap(String dirPath, String prefix, Bitmap bitmap) {
        // Two saves with the same prefix in the same millisecond get the same name, and the second
        // overwrites the first.
        File file = new File(dirPath, prefix + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality 90 of 100. Only an IOException leads to null; the boolean that
                // compress returns is not checked.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closed even when compress throws, so the file handle is not left open.
                out.close();
            }
        } catch (IOException e) {
            Logger.logError("ImageFileUtils", e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }
}
