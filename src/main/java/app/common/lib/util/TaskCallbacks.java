package app.common.lib.util;

/**
 * Progress callbacks of a long job such as ZipBackup's compress and extract.
 */
public class TaskCallbacks {

    /**
     * Told once when the job starts.
     */
    public interface StartCallback {
        void reportStarted();
    }

    /**
     * Told how far the job is, from 0 to 100.
     */
    public interface ProgressCallback {
        /**
         * Takes a percent, not a raw count, so a sender divides its done count by the total first.
         */
        void reportScaledProgress(int progress);
    }

    /**
     * Told when the job's main stage starts, after its preparation.
     */
    public interface StageCallback {
        void reportStageStarted();
    }
}
