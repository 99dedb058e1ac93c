/*
 * Lays out the app's files on disk: it builds the paths of the app data, book, thread and backup
 * directories, creates them, turns stored absolute paths into relative ones and back into files
 * that exist, and makes and restores zip backups of the database. A backup copies the live
 * database to a staging file named "db" inside the app data directory, has ZipBackup compress that
 * whole directory, then deletes the staging file. A restore extracts an archive into the files
 * directory, copies the staging file over the database and deletes it. The backup root is cached
 * in a static field on first use.
 */
package net.dranotro.reading_diary.application.database;

import android.content.Context;
import android.os.Environment;

import app.util.FileUtils;
import app.util.Logger;
import app.util.StringUtils;
import app.common.lib.util.TaskCallbacks;
import base.android.common.util.ZipBackup;

import net.dranotro.reading_diary.application.common.data.BackupEntry;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManager {
    /**
     * Uses "HH", the 24-hour clock, so names made at 1 a.m. and 1 p.m. on the same day differ.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    /**
     * Null until getDataPath first runs initDataStoringPath; after that it stays fixed unless
     * initDataStoringPath is called again, so mounting or unmounting external storage later does
     * not move it.
     */
    private static String dataStoringPath = null;

    /**
     * Gives the epoch milliseconds with the suffix appended, for example 1500 ms and ".zip" give
     * "1500.zip"; two calls in the same millisecond give the same name.
     */
    private static String timestampName(final String suffix) {
        return new Date().getTime() + suffix;
    }

    private static String backupFileName() {
        return "RD_backup_" + timestampName(".zip");
    }

    /**
     * Joins prefix, the current local time in DATE_FORMAT's pattern, and suffix; only the File
     * object is made, nothing is created on disk, and names repeat within the same second.
     */
    public static File createTimestampedFile(final String parent, final String prefix, final String suffix) {
        String fileName = prefix + DATE_FORMAT.format(new Date()) + suffix;

        return new File(parent, fileName);
    }

    /**
     * Order matters: the archive is fully extracted before the staging file is read, and the
     * database is overwritten before that file is deleted. An IOException from extract or the copy
     * propagates and skips the delete.
     */
    public static void restoreBackup(final Context context, final File fileBackup
            , final TaskCallbacks.StartCallback startCallback
            , final TaskCallbacks.ProgressCallback progressCallback) throws IOException {
        File fileFilesDir = new File(getFilesDirPath(context));

        ZipBackup backup = new ZipBackup();

        backup.setStartCallback(startCallback);
        backup.setProgressCallback(progressCallback);
        backup.extract(fileBackup, fileFilesDir);

        File fileDb = getDatabaseTempFile(context);
        replaceDatabase(context, fileDb);
        fileDb.delete();
    }

    /**
     * Overwrites the database file by copying and leaves the source in place, which is why
     * restoreBackup deletes it afterwards.
     */
    public static void replaceDatabase(Context context, File restoredFile) throws IOException {
        File fileDb = context.getDatabasePath("READING_DIARY");

        FileUtils.copyFile(restoredFile, fileDb);
    }

    /**
     * Trims only the ends, so " a,b " gives ["a", "b"] but "a, b" gives ["a", " b"]; blank input
     * gives an empty array instead of [""], and null input throws NullPointerException.
     */
    private static String[] splitCsv(final String csv) {
        String stripped = csv.trim();

        if (stripped.length() > 0) {
            return stripped.split(",");
        } else {
            return new String[0];
        }
    }

    /**
     * Puts a copy of the live database inside the app data directory so that zipBackup's
     * compression of that directory includes it.
     */
    private static void copyDatabaseToStaging(Context context) throws IOException {
        File fileDb = context.getDatabasePath("READING_DIARY");

        File fileBackup = getDatabaseTempFile(context);

        fileBackup.createNewFile();

        FileUtils.copyFile(fileDb, fileBackup);
    }

    /**
     * A null path is ignored and a failed create is only logged, so callers see no error. The
     * .nomedia file tells Android's media scanner to skip the directory.
     */
    public static void createNoMediaDir(final String path) {
        if (path != null) {
            FileUtils.makeDirectoryIfNotExists(path);

            File fileNoMedia = new File(path, ".nomedia");

            if (!fileNoMedia.exists()) {
                try {
                    fileNoMedia.createNewFile();
                } catch (IOException e) {
                    Logger.logError("FileManager", e.getMessage());
                }
            }
        }
    }

    public static File backupToCacheDir(Context context
            , final TaskCallbacks.StartCallback startCallback
            , final TaskCallbacks.ProgressCallback progressCallback
            , final TaskCallbacks.StageCallback stageCallback) throws IOException {
        String cacheDirPath = getCacheDirPath(context);
        return zipBackup(context, new File(cacheDirPath, backupFileName()), startCallback, progressCallback, stageCallback);
    }

    /**
     * Staging, compression and cleanup run in this order because the archive must contain the
     * copied database; if compress throws, the delete is skipped and the staging copy stays.
     */
    private static File zipBackup(Context context, File fileBackup
            , final TaskCallbacks.StartCallback startCallback
            , final TaskCallbacks.ProgressCallback progressCallback
            , final TaskCallbacks.StageCallback stageCallback) throws IOException {
        copyDatabaseToStaging(context);

        File fileAppDataDir = new File(getAppDataDir(context));

        ZipBackup backup = new ZipBackup();

        backup.setStartCallback(startCallback);
        backup.setProgressCallback(progressCallback);
        backup.setStageCallback(stageCallback);

        backup.compress(fileAppDataDir, fileBackup);

        getDatabaseTempFile(context).delete();

        return fileBackup;
    }

    /**
     * Chooses which marker relativePathFor cuts a path at: ROOT the app data dir name, BOOK its
     * book subdirectory, NOTE its thread subdirectory.
     */
    public enum PathType {
        ROOT,
        BOOK,
        NOTE
    }

    public static String resolveDataPath(Context context, String path) {
        return FileUtils.prependIfAbsent(getDataPath(context), path);
    }

    public static String resolveFilesPath(Context context, String path) {
        return FileUtils.prependIfAbsent(getFilesDirPath(context), path);
    }

    public static String getAppDataDir(Context context) {
        return resolveFilesPath(context, "/net.dranotro.reading_diary");
    }

    /**
     * Built on getDataPath, which may be external storage; even when that is the files directory,
     * the suffixed name makes this a sibling of the app data dir, not part of the tree zipBackup
     * compresses.
     */
    public static String getBackupDir(Context context) {
        return resolveDataPath(context, "/net.dranotro.reading_diary.backup");
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Creates the app data dir as a side effect so the caller can create or read the file, but
     * does not create the file itself.
     */
    public static File getDatabaseTempFile(Context context) {
        String fileName = "db";

        String appDataDir = getAppDataDir(context);

        FileUtils.makeDirectoryIfNotExists(appDataDir);

        return new File(appDataDir, fileName);
    }

    /**
     * listFiles returns null when the directory is missing or unreadable, giving an empty list;
     * otherwise every entry, zip or not, becomes a BackupEntry, in listFiles' unspecified order.
     */
    public static List<BackupEntry> listBackups(Context context) {
        String backupDir = FileManager.getBackupDir(context);
        
        File fileBackupDir = new File(backupDir);

        List<BackupEntry> entries = new ArrayList<>();

        File[] files = fileBackupDir.listFiles();

        if (files != null) {
            for (File file : files) {
                entries.add(new BackupEntry(context, file));
            }
        }
        
        return entries;
    }

    public static String getBookDir(Context context) {
        return resolveFilesPath(context, "/net.dranotro.reading_diary/book");
    }

    public static String getDataPath(Context context) {
        if (dataStoringPath == null) {
            initDataStoringPath(context);
        }
        return dataStoringPath;
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Tries the path as given, then its part from the PathType marker on, placed under the files
     * directory, the external storage root and the data directory in turn, returning the first
     * that exists or null. This lets a path saved under an older storage root still resolve.
     */
    public static File findExistingPath(Context context, String path, final PathType pathType) {
        File fileThumbnail = new File(path);

        if (fileThumbnail.exists()) {
            return fileThumbnail;
        } else {
            String relativePath = relativePathFor(path, pathType);

            fileThumbnail = new File(context.getFilesDir().getAbsolutePath() + relativePath);

            if (fileThumbnail.exists()) {
                return fileThumbnail;
            } else {
                fileThumbnail = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + relativePath);

                if (fileThumbnail.exists()) {
                    return fileThumbnail;
                } else {
                    fileThumbnail = new File(Environment.getDataDirectory().getAbsolutePath() + relativePath);

                    if (fileThumbnail.exists()) {
                        return fileThumbnail;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Entries that resolve are replaced by their absolute path and the rest are kept unchanged;
     * toNonEmptyList then drops empty entries.
     */
    public static List<String> findExistingNotePaths(Context context, final String pathCsv) {
        String[] split = splitCsv(pathCsv);

        for (int i = 0; i < split.length; ++i) {
            File resolvedFile = findExistingPath(context, split[i], PathType.NOTE);

            if (resolvedFile != null) {
                split[i] = resolvedFile.getAbsolutePath();
            }
        }

        return StringUtils.toNonEmptyList(split);
    }

    public static List<String> resolveAppPaths(Context context, String pathCsv) {
        String[] split = splitCsv(pathCsv);

        for (int i = 0; i < split.length; ++i) {
            split[i] = resolveFilesPath(context, split[i]);
        }

        return StringUtils.toNonEmptyList(split);
    }

    public static String getThreadDir(Context context) {
        return resolveFilesPath(context, "/net.dranotro.reading_diary/thread");
    }

    /**
     * Null or empty input yields an empty list; each path is cut at the thread marker as
     * relativePathFor does for NOTE.
     */
    public static List<String> toNotePaths(final String[] paths) {
        List<String> entries = new ArrayList<String>();

        if (paths == null || paths.length == 0) {
            return entries;
        }

        for (int i = 0; i < paths.length; ++i) {
            entries.add(relativePathFor(paths[i], FileManager.PathType.NOTE));
        }

        return entries;
    }

    /**
     * Normalizes a CSV of note paths to relative form, for example
     * "/x/net.dranotro.reading_diary/thread/a.jpg" becomes a path from the thread marker on.
     */
    public static String joinPathsCsv(final String pathsCsv) {
        String[] paths = splitCsv(pathsCsv);
        List<String> pathList = toNotePaths(paths);
        return StringUtils.join(pathList, ",");
    }

    public static String rootRelativePath(final String path) {
        return FileUtils.substringFrom(path, "/net.dranotro.reading_diary");
    }

    /**
     * Java matches case labels regardless of order, so the leading default applies only to ROOT.
     */
    public static String relativePathFor(String path, final PathType type) {
        String relativePath;

        switch (type) {
            default:
                relativePath = rootRelativePath(path);
                break;
            case BOOK:
                relativePath = FileUtils.substringFrom(path, "/net.dranotro.reading_diary/book");
                break;
            case NOTE:
                relativePath = FileUtils.substringFrom(path, "/net.dranotro.reading_diary/thread");
                break;
        }

        return relativePath;
    }

    public static String getCachePathString(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Only the three app data directories get a .nomedia file; the backup directory is created
     * without one.
     */
    public static void createDataDirs(Context context) {
        createNoMediaDir(getAppDataDir(context));
        createNoMediaDir(getBookDir(context));
        createNoMediaDir(getThreadDir(context));

        FileUtils.makeDirectoryIfNotExists(getBackupDir(context));
    }

    /**
     * External storage is used only when its state is exactly MEDIA_MOUNTED, so a read-only mount
     * falls back to the files directory; each call overwrites the cached root.
     */
    public static void initDataStoringPath(Context context) {
        String externalStorageState = Environment.getExternalStorageState();

        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            dataStoringPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // Internal memory
            dataStoringPath = context.getFilesDir().getAbsolutePath();
        }

        Logger.logDebug("FileManager", "externalStorageState = " + externalStorageState
                + ", dataStoringPath = " + dataStoringPath);
    }

    /**
     * The directory is created first because it may be on external storage and not yet exist;
     * zipBackup then writes a timestamped archive there.
     */
    public static File backupToBackupDir(Context context
            , final TaskCallbacks.StartCallback startCallback
            , final TaskCallbacks.ProgressCallback progressCallback
            , final TaskCallbacks.StageCallback stageCallback) throws IOException {
        String backupDirPath = FileManager.getBackupDir(context);
        FileUtils.makeDirectoryIfNotExists(backupDirPath);

        return zipBackup(context, new File(backupDirPath, backupFileName()), startCallback, progressCallback, stageCallback);
    }

}
