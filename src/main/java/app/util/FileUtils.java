package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Locale;

public class FileUtils {

    /**
     * Bytes are handled before this table, so index 0 means KB.
     */
    private static final String[] SIZE_UNITS = {"KB", "MB", "GB", "TB"};

    /**
     * Overwrites the target when it exists.
     */
    public static void copyFile(File source, File target) throws IOException {
        // The input is closed in finally, even when the copy fails.
        InputStream in = new FileInputStream(source);
        try {
            copy(in, target);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the rest of the stream into the target, overwriting it when it exists.
     */
    public static void copy(InputStream in, File target) throws IOException {
        // FileOutputStream creates or truncates the target, so a copy that throws midway leaves a
        // partial file.
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read may return fewer bytes than the buffer holds, so only count bytes are written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Renames the file, or copies it and deletes the source when a rename is not possible, as
     * between two storage roots.
     */
    public static void moveFile(File source, File target) throws IOException {
        // renameTo fails across file systems, and then the copy takes over.
        if (source.renameTo(target)) {
            return;
        }
        copyFile(source, target);
        // The source is deleted only after the copy succeeded. A failed copy throws first, and the
        // source is kept.
        source.delete();
    }

    /**
     * Creates the directory and any missing parents.
     */
    public static void makeDirectoryIfNotExists(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * A null or empty path does nothing.
     */
    public static void deleteFile(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            return;
        }
        new File(path).delete();
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file, so the same call handles files and directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children go first, since a directory can be deleted only when it is empty.
        file.delete();
    }

    /**
     * Deletes every .jpg file under the directory, at any depth, whose absolute path is not in
     * keepPaths.
     */
    public static void deleteJpgsNotIn(File dir, Collection<String> keepPaths) {
        File[] children = dir.listFiles();
        // null when dir is not a directory or cannot be read.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // The name check ignores case in a fixed locale, so ".JPG" matches too. keepPaths must
            // hold absolute paths to match.
            if (child.isDirectory()) {
                deleteJpgsNotIn(child, keepPaths);
            } else if (child.getName().toLowerCase(Locale.US).endsWith(".jpg")
                    && !keepPaths.contains(child.getAbsolutePath())) {
                child.delete();
            }
        }
    }

    /**
     * Byte count for display, for example 512 gives "512 B" and 1572864 gives "1.5 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        // The loop stops at TB, so larger sizes stay in TB; 2^51 bytes give "2048.0 TB".
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal mark on every device.
        return String.format(Locale.US, "%.1f %s", size, SIZE_UNITS[unit]);
    }

    public static String formatFileSize(File file) {
        return formatSize(file.length());
    }

    /**
     * Puts prefix in front of path unless path already starts with it.
     */
    public static String prependIfAbsent(String prefix, String path) {
        // This is a plain text test, so "/a" counts as present in "/ab/c".
        if (path.startsWith(prefix)) {
            return path;
        }
        return prefix + path;
    }

    /**
     * The part of path from the first occurrence of marker on, marker included, for example
     * "/x/net.dranotro.reading_diary/book/a.jpg" from "/net.dranotro.reading_diary" gives
     * "/net.dranotro.reading_diary/book/a.jpg". A path without the marker, or null, is returned as
     * it is.
     */
    public static String substringFrom(String path, String marker) {
        if (path == null) {
            return null;
        }
        // The first occurrence is used, so with a repeated marker the cut is at its earliest
        // place.
        int index = path.indexOf(marker);
        if (index < 0) {
            return path;
        }
        return path.substring(index);
    }
}
