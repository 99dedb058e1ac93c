/*
 * Migrates stored book and note file references once: it converts stored URIs in the database,
 * re-reads the referenced file paths, moves each missing file into place from wherever FileManager
 * finds it, deletes unreferenced JPG files, then records the migration in preferences. start
 * queues these steps on a single-thread executor, so they run one after another in the order
 * queued. The moves of the third step fan out to a cached pool. Progress and finish callbacks are
 * posted to the main looper, so the listener is called on the main thread. When the preference
 * already marks the migration done, start only reports finished.
 */
package net.dranotro.reading_diary.application.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dranotro.reading_diary.R;

public class AsyncFileSyncTask {

    /**
     * Posts listener callbacks onto the main thread's looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the steps of start one at a time in queue order. bookPaths, notePaths and totalCount
     * are written in one step and read by the next step on this same thread.
     */
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs one file move per referenced path in parallel. It is shut down at the end of the move
     * step, so each instance can run its moves through start only once.
     */
    private ExecutorService pool = Executors.newCachedThreadPool();

    public interface SyncListener {
        void onSyncProgress(SyncProgress progress);

        void onSyncFinished();
    }

    /**
     * Percent values posted by start run from 10 to 100, and messageRes is a string resource id
     * shown alongside.
     */
    public static class SyncProgress {
        public int percent;
        public int messageRes;

        public SyncProgress(int percent, int messageRes) {
            this.percent = percent;
            this.messageRes = messageRes;
        }
    }

    private SyncListener listener;

    private Context context;

    private Set<String> bookPaths;
    private Set<String> notePaths;

    private int totalCount = 0;
    private int doneCount = 0;
    /**
     * Pool threads write this flag and the worker thread reads it in the finish step. While it is
     * set, the completion flag is not saved.
     */
    private volatile boolean moveFailed = false;

    private PrefData prefData;

    public AsyncFileSyncTask(Context context) {
        this.context = context;
    }

    /**
     * Builds the union of book and note paths so that an image referenced by either kind is kept.
     * It then deletes JPG files in the app data directory whose path is not in that union.
     */
    private void removeDanglingFiles(Context context, Set<String> bookPaths, Set<String> notePaths) {
        Set<String> filePaths = new HashSet<>();
        filePaths.addAll(bookPaths);
        filePaths.addAll(notePaths);

        FileUtils.deleteJpgsNotIn(new File(FileManager.getAppDataDir(context)), filePaths);
    }

    private synchronized void advanceProgress() {
        // Maps completion onto the 40–90 range; for example 5 of 10 done gives 25 + 40 = 65. The
        // percent is computed before the counter is increased, and the pool threads take turns
        // here, so no increase is lost.
        notifyProgress(new SyncProgress((int) (((float) doneCount / (float) totalCount) * 50) + 40, R.string.file_sync_images));
        doneCount++;
    }

    /**
     * A file that already exists at its stored path is left alone. Otherwise FileManager looks for
     * an existing copy for that path and type, and the copy is moved to the stored path. When no
     * copy is found, nothing happens and the run still counts as successful; only a move that
     * throws marks it failed.
     */
    private void syncFile(Context context, String absolutePath, FileManager.PathType pathType) {
        File referencedFile = new File(absolutePath);
        if (referencedFile.exists()) {
            return;
        }

        File existingPath = FileManager.findExistingPath(context, referencedFile.getAbsolutePath(), pathType);
        if (existingPath != null) {
            try {
                FileUtils.moveFile(existingPath, referencedFile);
            } catch (Exception e) {
                Logger.logError("AsyncFileSyncTask", e.getMessage());
                moveFailed = true;
            }
        }
    }

    /**
     * Every step goes through this one thread, so steps run in submission order.
     */
    private void runOnWorker(Runnable task) {
        singleExecutor.execute(task);
    }

    private void runOnMain(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * The listener field is read when the posted runnable runs on the main thread. A null listener
     * drops the update.
     */
    void notifyProgress(SyncProgress progress) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSyncProgress(progress);
                }
            }
        });
    }

    /**
     * Uses the same posting as notifyProgress, so when no listener is set the finish signal is
     * lost.
     */
    void notifyFinished() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSyncFinished();
                }
            }
        });
    }

    /**
     * Shuts down the file-move pool and the single worker executor; steps already queued still
     * run.
     */
    public void shutdown() {
        pool.shutdown();
        singleExecutor.shutdown();
    }

    /**
     * Progress goes 10 at start, 20 during URI conversion, 30 while paths are read, 40 to 90
     * during moves and 100 during cleanup.
     */
    public void start() {
        prefData = PrefData.getInstance();
        prefData.load(context);
        // The migration is already done, so this reports finished right away and queues no steps.
        if (prefData.isFilePathVersionOne()) {
            notifyFinished();
            return;
        }

        notifyProgress(new SyncProgress(10, R.string.file_sync_start));

        // convert URIs
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                notifyProgress(new SyncProgress(20, R.string.file_sync_to_relative_path));
                // Both conversions finish before the next step reads the file paths, because the
                // worker runs one step at a time.
                DatabaseManager.getInstance(context).convertBookUris();
                DatabaseManager.getInstance(context).convertThreadUris();
            }
        });

        // set data
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                notifyProgress(new SyncProgress(30, R.string.file_sync_images));

                bookPaths = DatabaseManager.getInstance(context).getBookFilePaths();
                notePaths = DatabaseManager.getInstance(context).getThreadFilePaths();

                // Each path queues exactly one move task, and each task calls advanceProgress
                // once. With 10 paths, the posted percents run 40, 45, … 85.
                totalCount = bookPaths.size() + notePaths.size();
                doneCount = 0;

            }
        });


        // move files
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                notifyProgress(new SyncProgress(40, R.string.file_sync_images));

                // Every move task reports progress after its move, whether the move succeeded or
                // not.
                for (String bookPath : bookPaths) {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncFile(context, bookPath, FileManager.PathType.BOOK);
                            advanceProgress();
                        }
                    });
                }

                for (String notePath : notePaths) {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            syncFile(context, notePath, FileManager.PathType.NOTE);
                            advanceProgress();
                        }
                    });
                }

                // wait for complete
                pool.shutdown();
                try {
                    // This blocks the worker step, and with it every later step, until all queued
                    // moves finish. The shutdown above lets the pool terminate once its queue
                    // drains. If the wait is interrupted, it is logged and cleanup runs without
                    // waiting.
                    pool.awaitTermination(24, TimeUnit.HOURS);
                } catch (InterruptedException e) {
                    Logger.logDebug("AsyncFileSyncTask", e.getMessage());
                }
            }
        });

        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // remove unused files
                notifyProgress(new SyncProgress(100, R.string.file_sync_danglings));
                // Runs only after the move step has waited for the pool.
                removeDanglingFiles(context, bookPaths, notePaths);

                // pause to show final message
                try {
                    // Holds the worker so that the 100 percent message stays visible for 800 ms
                    // before the finish step posts.
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    Logger.logDebug("AsyncFileSyncTask", e.getMessage());
                }
            }
        });

        // finish
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // The flag is saved only after every earlier step has run and every move has
                // succeeded, so an interrupted run or a failed move repeats the whole migration on
                // the next start.
                if (prefData != null && context != null && !moveFailed) {
                    prefData.setFilePathVersionOne();
                    prefData.save(context);
                }

                notifyFinished();

            }
        });
    }

    /**
     * The listener is read on the main thread as each post runs, so it can be set or replaced
     * while steps are still queued.
     */
    public void setListener(SyncListener listener) {
        this.listener = listener;
    }
}
