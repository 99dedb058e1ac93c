package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Work that runs off the main thread, with its progress and result delivered on the main thread.
 * onPreExecute runs on the caller's thread inside execute, doInBackground on a background thread,
 * and onProgressUpdate and onPostExecute through a Handler on the main looper. Tasks run one at a
 * time, in the order they were started. After cancel, no progress or result is delivered any more
 * (work already running is not interrupted).
 *
 * @param <Progress> the type of the values passed to publishProgress
 */
public abstract class BackgroundTask<Progress> {

    /**
     * One shared thread serves all tasks, so a task waits until every task started before it
     * finishes.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundTask");
            // A daemon thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is volatile because cancel may run on the main thread while the background thread reads
     * the flag.
     */
    private volatile boolean cancelled = false;

    public void execute() {
        // This runs before the work is queued, so it always finishes before doInBackground starts.
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A task cancelled while queued behind others skips its work altogether.
                if (cancelled) {
                    return;
                }
                final boolean success = doInBackground();
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since cancel may come after the work
                        // ended but before this runs.
                        if (!cancelled) {
                            onPostExecute(success);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Called from doInBackground; the values reach onProgressUpdate on the main thread.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    protected void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void onPreExecute() {
    }

    /**
     * The work; runs on the background thread. The result is handed to onPostExecute.
     */
    protected abstract boolean doInBackground();

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(boolean success) {
    }
}
