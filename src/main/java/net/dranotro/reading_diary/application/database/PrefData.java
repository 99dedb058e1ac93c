/*
 * Holds the app's settings in one lazily created shared instance and copies them to and from
 * SharedPreferences: load reads every key with a default, and save writes every field back through
 * a single editor. The two URI lists are stored as comma-joined strings and split on load, so an
 * entry containing a comma comes back as several entries. Getters hand out the live lists, and
 * load replaces those list objects, so a list fetched before load no longer tracks the settings
 * afterwards.
 */
package net.dranotro.reading_diary.application.database;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Process-wide settings held in memory. load must run before the values reflect what is stored,
 * and nothing persists until save is called.
 */
public class PrefData {
    // 앱 설정 값을 SharedPreferences 에 저장하고 불러옵니다.
    
    private static PrefData instance;

    private String tempImageUri = "";
    private List<String> threadImageUris = new ArrayList<>();
    private List<String> threadAddingImageUris = new ArrayList<>();
    /**
     * Matches the default load uses, so a missing key and a fresh instance give the same sort
     * order.
     */
    private String threadSortMethod = "DESC";
    /**
     * load may read back any stored int, but code here only ever sets 0 or 1, and
     * isFilePathVersionOne is true only for exactly 1.
     */
    private int filePathVersion = 0;
    private boolean haveWrittenReview = false;
    /**
     * Counts up in memory only; a new count survives a restart only if save runs after
     * incrementExecutionCount.
     */
    private long executionCount = 0;
    private long installTime = 0;
    private long lastReviewAskingTime = 0;
    private int lastWatchedChangeLogVersion = 0;
    private boolean privacyAgree = false;
    private boolean permissionConfirmed = false;

    private PrefData() {
    }

    /**
     * Created on first call; until load runs, its fields hold the initial values declared above.
     */
    public static PrefData getInstance() {
        if (instance == null) {
            instance = new PrefData();
        }

        return instance;
    }

    /**
     * Keeps the caller's list object itself, so the caller's later changes show up here and in the
     * next save.
     */
    public void setThreadImageUris(List<String> threadImageUris) {
        this.threadImageUris = threadImageUris;
    }

    public void setPermissionConfirmed(final boolean value) {
        this.permissionConfirmed = value;
    }

    public void setPrivacyAgree(final boolean value) {
        this.privacyAgree = value;
    }

    public void setTempImageUri(String uri) {
        this.tempImageUri = uri;
    }

    public void setThreadSortMethod(String sort) {
        this.threadSortMethod = sort;
    }

    public void incrementExecutionCount() {
        ++this.executionCount;
    }

    /**
     * Duplicates are allowed; removeThreadAddingImageUri removes only the first matching entry.
     */
    public void addThreadAddingImageUri(String path) {
        threadAddingImageUris.add(path);
    }

    public void addThreadImageUri(String path) {
        threadImageUris.add(path);
    }

    public void clearThreadAddingImageUris() {
        threadAddingImageUris.clear();
    }

    public void clearThreadImageUris() {
        threadImageUris.clear();
    }

    public long getExecutionCount() {
        return executionCount;
    }

    public long getInstallTime() {
        return installTime;
    }

    public long getLastReviewAskingTime() {
        return lastReviewAskingTime;
    }

    public int getLastWatchedChangeLogVersion() {
        return lastWatchedChangeLogVersion;
    }

    /**
     * Returns the live list, like getThreadImageUris, so changes made through it are saved too.
     */
    public List<String> getThreadAddingImageUris() {
        return threadAddingImageUris;
    }

    /**
     * Returns the live list, so callers' changes alter the saved state on the next save.
     */
    public List<String> getThreadImageUris() {
        return threadImageUris;
    }

    public String getThreadSortMethod() {
        return threadSortMethod;
    }

    public String getTempImageUri() {
        return tempImageUri;
    }

    public boolean isHaveWrittenReview() {
        return haveWrittenReview;
    }

    public boolean isFilePathVersionOne() {
        return filePathVersion == 1;
    }

    public boolean isPermissionConfirmed() {
        return this.permissionConfirmed;
    }

    public boolean isPrivacyAgreed() {
        return this.privacyAgree;
    }

    /**
     * A null context returns at once, keeping the in-memory values.
     */
    public void load(final Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = PrefsHelper.getPreferences(context);

        tempImageUri = pref.getString("TempImageUri", "");

        // ThreadImageUri 목록
        String urisString = pref.getString("ThreadImageUris", "");

        // Compares references, not contents. A stored "" may not be the same object, so it can
        // reach the split branch, where toNonEmptyList drops the empty entries.
        if (urisString != "") {
            // split already drops trailing empty strings, so "a,b," gives ["a", "b"]; an inner
            // empty string, as in "a,,b", is removed by toNonEmptyList.
            threadImageUris = StringUtils.toNonEmptyList(urisString.split(","));
        } else {
            threadImageUris = new ArrayList<>();
        }

        // ThreadAddingImageUri 목록
        String addingUrisString = pref.getString("ThreadAddingImageUris", "");

        if (addingUrisString != "") {
            threadAddingImageUris = StringUtils.toNonEmptyList(addingUrisString.split(","));
        } else {
            threadAddingImageUris = new ArrayList<>();
        }

        threadSortMethod = pref.getString("ThreadSortMethod", "DESC");
        filePathVersion = pref.getInt("FilePathVersion", 0);
        haveWrittenReview = pref.getBoolean("HaveWrittenReview", false);
        executionCount = pref.getLong("ExecutionCount", 0);
        // When the key is missing, the current time is used as the default but is not written
        // back, so the install time moves forward on every load until save stores it.
        installTime = pref.getLong("InstallTime", Calendar.getInstance().getTimeInMillis());
        lastReviewAskingTime = pref.getLong("LastReviewAskingTime", Calendar.getInstance().getTimeInMillis());
        lastWatchedChangeLogVersion = pref.getInt("LastWatchedChangeLogVersion", 0);
        privacyAgree = pref.getBoolean("PrivacyAgree", false);
        permissionConfirmed = pref.getBoolean("PermissionConfirmed", false);

        Logger.logDebug("PrefData", "load() uri = " + tempImageUri);
        Logger.logDebug("PrefData", "load() urisString = " + urisString);
        Logger.logDebug("PrefData", "load() addingUrisString = " + addingUrisString);
        Logger.logDebug("PrefData", "load() filePathVersion = " + filePathVersion);
    }

    /**
     * List.remove(Object) removes only the first equal entry, so a path added twice stays listed
     * once.
     */
    public void removeThreadAddingImageUri(String path) {
        threadAddingImageUris.remove(path);
    }

    public void removeThreadImageUri(String path) {
        threadImageUris.remove(path);
    }

    /**
     * Every field is written each time, not just changed ones; a null context writes nothing.
     */
    public void save(final Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
        editor.putString("TempImageUri", tempImageUri);

        String urisString = StringUtils.join(threadImageUris, ",");
        editor.putString("ThreadImageUris", urisString);

        String addingUrisString = StringUtils.join(threadAddingImageUris, ",");

        Logger.logInfo("PrefData", "save() uri = " + tempImageUri);
        Logger.logInfo("PrefData", "save() threadImageUris.size() = " + threadImageUris.size());
        Logger.logInfo("PrefData", "save() urisString = " + urisString);
        Logger.logInfo("PrefData", "save() threadAddingImageUris.size() = " + threadAddingImageUris.size());
        Logger.logInfo("PrefData", "save() addingUrisString = " + addingUrisString);

        editor.putString("ThreadAddingImageUris", addingUrisString);
        editor.putString("ThreadSortMethod", threadSortMethod);
        editor.putInt("FilePathVersion", filePathVersion);
        editor.putBoolean("HaveWrittenReview", haveWrittenReview);
        editor.putLong("ExecutionCount", executionCount);
        editor.putLong("InstallTime", installTime);
        editor.putLong("LastReviewAskingTime", lastReviewAskingTime);
        editor.putInt("LastWatchedChangeLogVersion", lastWatchedChangeLogVersion);
        editor.putBoolean("PrivacyAgree", privacyAgree);
        editor.putBoolean("PermissionConfirmed", permissionConfirmed);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure to the caller.
        editor.apply();
    }

    /**
     * No method here sets the version back to 0.
     */
    public void setFilePathVersionOne() {
        filePathVersion = 1;
    }

    public void setHaveWrittenReview(boolean haveWritten) {
        this.haveWrittenReview = haveWritten;
    }

    public void setLastReviewAskingTime(long time) {
        this.lastReviewAskingTime = time;
    }

    public void setLastWatchedChangeLogVersion(int version) {
        this.lastWatchedChangeLogVersion = version;
    }
}
