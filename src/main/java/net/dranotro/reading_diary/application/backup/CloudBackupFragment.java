/*
 * Runs the Google Drive backup screen: the signed-in account, Drive storage use and the list of
 * backup files, with actions to sign in and out, make a backup, and restore or delete one. Sign-in
 * goes through GoogleSignInWrapper, whose result arrives in onSignedIn; updateAccount then builds
 * the DriveBackupService client, switches the account rows and starts the quota and file-list
 * requests. Drive replies come back on task listeners that check the fragment is still attached
 * and still signed in before touching views. Backups and restores run as CloudBackupTask and
 * CloudRestoreTask, which call back into this fragment, and restore results are also passed on to
 * the host when it implements RestoreListener.
 */
package net.dranotro.reading_diary.application.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ToastUtils;
import app.util.analytics.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.DriveBackupEntry;
import net.dranotro.reading_diary.application.shelf.BookShelfFragment;
import net.dranotro.reading_diary.application.shelf.dialog.ProgressDialog2;

/**
 * The fragment is its own listener for list taps, button clicks, sign-in results and both task
 * outcomes, so every callback works on the same fields below.
 */
public class CloudBackupFragment extends BookShelfFragment implements
        AdapterView.OnItemClickListener, CloudBackupTask.BackupListener, CloudRestoreTask.RestoreListener,
        View.OnClickListener, GoogleSignInWrapper.SignInCallback {
    /**
     * Created in setupSignIn; the async callbacks also ask it for the signed-in account to tell
     * whether a sign-out happened while a request was running.
     */
    private GoogleSignInWrapper signInHelper;
    /**
     * Null until an account is known and again after sign-out; initDriveClient builds it only when
     * it is null, so a sign-in after resetAccount gets a client for the new account.
     */
    private DriveBackupService driveClient;

    /**
     * Set by showBackups and cleared on sign-out; onItemClick reads the tapped entry from it.
     */
    private BackupAdapter backupAdapter;
    /**
     * Kept so that starting another backup, or onDestroy, can cancel the one still running.
     */
    private CloudBackupTask backupTask;
    private CloudRestoreTask restoreTask;
    /**
     * The host context when it implements RestoreListener, set in onAttach; restore outcomes are
     * forwarded to it.
     */
    private CloudRestoreTask.RestoreListener restoreListener;

    private ListView listView;
    private View emptyView;
    private View loadingView;

    // sign in rows
    private ViewGroup googleAccountView;
    private CircleImageView thumbnailImageView;
    private View emptyThumbnailView;
    private TextView emailTextView;
    private Button signOutButton;

    private ViewGroup signInView;
    private Button signInButton;
    private View backupMakeButton;

    private ViewGroup storageUsageView; // 1gb/15gb
    private ProgressBar storageUsageProgressBar;
    private TextView storageUsageText;

    /**
     * Shown when the quota request fails while still signed in; hidden again at the start of each
     * quota load and on sign-out.
     */
    private ViewGroup cannotFetchView;

    public static CloudBackupFragment newInstance() {
        return new CloudBackupFragment();
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * load backup files from Google Drive, need to sign in first.
     */
    private void loadBackups() {
        // The spinner is hidden again on failure, and on success once the fragment is still
        // attached.
        showLoading();
        driveClient.listBackupFilesAsync()
                .addOnSuccessListener(new OnSuccessListener<FileList>() {
                    @Override
                    public void onSuccess(FileList fileList) {
                        // getContext is null once the fragment is detached, so a late reply does
                        // nothing to the views.
                        if(getContext() == null) {
                            return; // sign out already
                        }

                        hideLoading();
                        // only show backup drive has sign in
                        if(signInHelper.getSignedInAccount(getContext()) != null) {
                            showBackups(fileList.getFiles());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed listing leaves the previous list and the make-backup button as
                        // they were.
                        hideLoading();
                    }
                });

    }

    private void loadStorageQuota() {
        // Clears an earlier fetch error so a new attempt starts from the normal state.
        cannotFetchView.setVisibility(View.GONE);
        driveClient.fetchAboutAsync()
                .addOnSuccessListener(new OnSuccessListener<About>() {
                    @Override
                    public void onSuccess(About about) {
                        if(getContext() == null) {
                            return; // sign out already
                        }

                        if(signInHelper.getSignedInAccount(getContext()) != null) {
                            // Limit and usage arrive as boxed Longs from the Drive model;
                            // showStorageUsage decides what a missing limit means.
                            About.StorageQuota storageQuota = about.getStorageQuota();
                            Long totalStorage = storageQuota.getLimit();
                            Long usedStorage = storageQuota.getUsage();
                            showStorageUsage(totalStorage, usedStorage);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failure that arrives after detach or sign-out is dropped, so the error
                        // row does not come back on the signed-out screen.
                        if(getContext() == null || signInHelper.getSignedInAccount(getContext()) == null) {
                            return; // sign out already
                        }
                        // INVISIBLE keeps the quota row's space in the layout while the error row
                        // is shown.
                        storageUsageView.setVisibility(View.INVISIBLE);
                        cannotFetchView.setVisibility(View.VISIBLE);

                        Logger.logDebug("CloudBackupFragment", "onFailure() " + e.getMessage());
                    }
                });
    }

    private void showStorageUsage(Long totalStorage, Long usedStorage) {
        // Guards the view updates when no context is attached.
        if(getContext() == null) {
            return;
        }

        // A null or zero limit hides the row instead of being used as a divisor.
        if(totalStorage != null && totalStorage > 0L) {
            String totalText = FileUtils.formatSize(totalStorage);
            String usedText = FileUtils.formatSize(usedStorage);
            storageUsageView.setVisibility(View.VISIBLE);
            storageUsageProgressBar.setMax(100);
            // Multiplying by 100 before the long division keeps small shares from truncating to
            // zero: 3,000,000,000 used of 15,000,000,000 gives 300,000,000,000 / 15,000,000,000 =
            // 20, while dividing first would give 0 * 100 = 0.
            storageUsageProgressBar.setProgress((int) (usedStorage.longValue() * 100L / totalStorage.longValue()));
            storageUsageText.setText(usedText + "/" + totalText);
            return;
        }
        storageUsageView.setVisibility(View.INVISIBLE);
    }

    /**
     * A fresh adapter is built on every load. onItemClick takes its entry from the adapter shown
     * at the tap.
     */
    private void showBackups(List<File> entries) {
        // toAdapterItems turns a null Drive list into an empty one, so the adapter never holds
        // null.
        backupAdapter = new BackupAdapter(getActivity(), toAdapterItems(entries));
        listView.setAdapter(backupAdapter);
        // show the empty view when there is no backup
        if (entries != null && entries.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The make-backup button is made visible only here, once a listing has succeeded;
        // updateAccountView hides it again on sign-out.
        backupMakeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps each Drive file in a DriveBackupEntry built with the current context, keeping Drive's
     * order.
     */
    private List<DriveBackupEntry> toAdapterItems(List<File> entries) {
        List<DriveBackupEntry> backups = new ArrayList<>();
        if(entries == null) {
            return backups; // return empty list
        }

        for(File driveFile : entries) {
            backups.add(new DriveBackupEntry(getContext(), driveFile));
        }

        return backups;
    }

    /**
     * Keeps an existing client, so repeated updateAccount calls reuse it; a null account leaves
     * driveClient as it is.
     */
    private void initDriveClient(GoogleSignInAccount account) {
        if(account == null) {
            return;
        }

        if(driveClient == null) {
            driveClient = new DriveBackupService(getContext(), account);
        }
    }

    private void setupSignIn() {
        signInHelper = new GoogleSignInWrapper(getContext());
        // registerForActivityResult has to run before the fragment is started, and onViewCreated
        // calls this before onStart. The wrapper itself receives the activity result and reports
        // back through setCallback(this); an account already signed in from an earlier session is
        // then applied at once, so the screen opens in the right state.
        ActivityResultLauncher signInRequest = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), signInHelper);
        signInHelper.setLauncher(signInRequest);
        signInHelper.setCallback(this);
        // init account view
        updateAccount(signInHelper.getSignedInAccount(getContext()));
    }

    /**
     * Single path for account changes: a non-null account builds the client, shows the account
     * rows and starts both Drive requests; null only switches the views to the signed-out state.
     */
    private void updateAccount(GoogleSignInAccount account) {
        initDriveClient(account);
        updateAccountView(account);
        // load backup files when signed in
        if(account != null) {
            // Both requests are started here and report back separately, each checking the sign-in
            // again when it returns.
            loadStorageQuota();
            loadBackups();
        }
    }

    private void updateAccountView(GoogleSignInAccount account) {
        // Signed out: only the sign-in row is shown; the quota row uses INVISIBLE so its space is
        // kept, the others GONE.
        if(account == null) {
            signInView.setVisibility(View.VISIBLE);
            googleAccountView.setVisibility(View.GONE);
            backupMakeButton.setVisibility(View.GONE);
            storageUsageView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            signInView.setVisibility(View.GONE);
            googleAccountView.setVisibility(View.VISIBLE);

            Uri photoUri = account.getPhotoUrl();
            // Accounts without a profile photo get the placeholder view instead; Picasso loads the
            // photo into the circular view.
            if(photoUri != null) {
                thumbnailImageView.setVisibility(View.VISIBLE);
                emptyThumbnailView.setVisibility(View.INVISIBLE);
                Picasso.get().load(photoUri).into(thumbnailImageView);
            } else {
                thumbnailImageView.setVisibility(View.INVISIBLE);
                emptyThumbnailView.setVisibility(View.VISIBLE);
            }
            emailTextView.setText(account.getEmail());
        }
    }

    /**
     * Signs out through the wrapper, then clears the client, adapter, list and error row before
     * switching the views, so the next sign-in starts from nothing.
     */
    private void resetAccount() {
        if(signInHelper != null) {
            signInHelper.signOut();
        }
        // With no client, initDriveClient builds a fresh one on the next sign-in and
        // onBackupSucceeded skips its reload.
        driveClient = null;
        backupAdapter = null;
        // Removing the adapter empties the visible list at once.
        listView.setAdapter(null);
        cannotFetchView.setVisibility(View.GONE);
        updateAccount(null);
        // Hides a spinner left by a list request still in flight.
        hideLoading();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hosts that do not implement RestoreListener are allowed; restore results then stay
        // inside this fragment.
        if (context instanceof CloudRestoreTask.RestoreListener) {
            restoreListener = (CloudRestoreTask.RestoreListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout is built detached, and the fragment attaches the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.cloud_backup_layout, null);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        loadingView = view.findViewById(R.id.loading_view);

        googleAccountView = view.findViewById(R.id.google_account_view_group);
        thumbnailImageView = view.findViewById(R.id.thumbnail_image_view);
        emptyThumbnailView = view.findViewById(R.id.empty_thumbnail_view);
        emailTextView = view.findViewById(R.id.email_text_view);
        signOutButton = view.findViewById(R.id.signout_button);
        signInView = view.findViewById(R.id.google_sign_in_view_group);
        signInButton = view.findViewById(R.id.google_sign_in_button);
        backupMakeButton = view.findViewById(R.id.backup_make_button);
        storageUsageView = view.findViewById(R.id.storage_usage_view_group);
        storageUsageProgressBar = view.findViewById(R.id.storage_usage_progress_bar);
        storageUsageText = view.findViewById(R.id.storage_usgae_text_view);

        cannotFetchView = view.findViewById(R.id.cannot_fetch_view_group);

        setHasOptionsMenu(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listeners are in place before setupSignIn, which may show the account rows straight
        // away.
        listView.setOnItemClickListener(this);
        signInButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
        backupMakeButton.setOnClickListener(this);

        // Needs the views bound in onCreateView, since it updates the account rows at once.
        setupSignIn();
    }

    @Override
    public void onStart() {
        super.onStart();
        // tracking
        Analytics.getInstance().trackScreen(getActivity(), "Cloud Backup");
    }

    @Override
    public void onDestroy() {
        // A task still running delivers nothing to this fragment once it is gone.
        if(backupTask != null) {
            backupTask.cancel();
        }
        if(restoreTask != null) {
            restoreTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The entry is taken now: a reload may replace the adapter while the options are open.
        final DriveBackupEntry selectedEntry = backupAdapter.getItems().get(position);
        // backup option menu
        String[] backupOptions = new String[]{
                getString(R.string.backup_restore), getString(R.string.backup_delete)
        };

        // The index passed back follows the order of backupOptions: 0 restores, 1 deletes.
        DialogUtils.showSingleChoiceDialog(getActivity(), backupOptions,
                -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // restore backup
                                // Logs an analytics event with a fixed category and action before
                                // asking for confirmation.
                                Analytics.getInstance().logEvent("\ud074\ub77c\uc6b0\ub4dc \ubc31\uc5c5",
                                        "\ubc31\uc5c5 \ubcf5\uad6c");
                                confirmRestore(selectedEntry);
                                break;
                            case 1: // delete backup
                                Analytics.getInstance().logEvent("\ud074\ub77c\uc6b0\ub4dc \ubc31\uc5c5",
                                        "\ubc31\uc5c5 \uc0ad\uc81c");
                                confirmDelete(selectedEntry);
                                break;
                        }
                        // Only the options dialog is closed here; the confirmation dialog opened
                        // above is separate.
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onBackupSucceeded() {
        // Re-lists from Drive so the new backup appears in the list; after a sign-out there is no
        // client to ask.
        if(driveClient != null) {
            loadBackups(); // sync with drive
        }
        // The toast shows even when no client is left to reload the list.
        ToastUtils.showToast(getActivity(), R.string.backup_success);
    }

    @Override
    public void onBackupFailed() {
        DialogUtils.showMessage(getActivity(), R.string.left_menu_cloud_backup,
                R.string.cloud_backup_failed);
    }

    @Override
    public void onRestoreSucceeded() {
        // Shows its own toast, then hands the result to the host listener set in onAttach, if any.
        ToastUtils.showToast(getActivity(), R.string.backup_restore_success);
        if(restoreListener != null) {
            restoreListener.onRestoreSucceeded();
        }
    }

    @Override
    public void onRestoreFailed() {
        DialogUtils.showMessage(getActivity(), R.string.backup_restore,
                R.string.cloud_backup_restore_failed);
        // The host is told of the failure after the message dialog has been opened.
        if(restoreListener != null) {
            restoreListener.onRestoreFailed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The progress shown here is dismissed in onSignedIn or onSignInError, whichever the
        // wrapper reports.
        if (id == R.id.google_sign_in_button) {
            ProgressDialog2.showProgress(getContext());
            signInHelper.launchSignIn();
        } else if (id == R.id.signout_button) {
            // just sign out account
            resetAccount();
        } else if (id == R.id.backup_make_button) {
            onMakeBackupClicked();
        }
    }

    private void onMakeBackupClicked() {
        // Logs an analytics event with a fixed category and action, then asks for confirmation.
        Analytics.getInstance().logEvent("\ud074\ub77c\uc6b0\ub4dc \ubc31\uc5c5",
                "\ubc31\uc5c5 \uc0dd\uc131");
        // make backup
        confirmBackup();
    }

    @Override
    public void onSignedIn(GoogleSignInAccount signInAccount) {
        // Follows the same path as a session picked up in setupSignIn: client, views, then quota
        // and list loads.
        ProgressDialog2.dismissProgress();
        updateAccount(signInAccount);
    }

    @Override
    public void onSignInError(String errorMsg) {
        // Dismisses the progress shown when sign-in started; the screen stays in its signed-out
        // state.
        ProgressDialog2.dismissProgress();
    }

    protected void confirmBackup() {
        DialogUtils.showConfirmDialog(getActivity(), R.string.notify, R.string.sure_to_backup,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start backup task
                        if(backupTask != null) {
                            // A backup still running is cancelled first, so only one task reports
                            // back to this fragment.
                            backupTask.cancel();
                        }
                        // Uses the client current at confirmation time; the task keeps that
                        // reference for its whole run.
                        backupTask = new CloudBackupTask(getActivity(), driveClient);
                        backupTask.setListener(CloudBackupFragment.this);
                        backupTask.execute();
                    }
                }, null);
    }

    private void confirmDelete(final DriveBackupEntry entry) {
        DialogUtils.showConfirmDialog(getActivity(), R.string.backup_delete,
                R.string.sure_to_delete_backup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every outcome below dismisses this progress: task success, task failure, and an
                // IOException raised while starting the call.
                ProgressDialog2.showProgress(getContext());
                // delete file from drive
                try {
                    driveClient.deleteFileAsync(entry.getDriveFile().getId())
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    ProgressDialog2.dismissProgress();
                                    // Re-lists from Drive so the deleted file leaves the list.
                                    loadBackups();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    ProgressDialog2.dismissProgress();
                                    DialogUtils.showMessage(getActivity(), getString(R.string.left_menu_backup),
                                            getString(R.string.backup_delete_failed, e.getMessage()));
                                }
                            });
                } catch (IOException e) {
                    // An IOException thrown while starting the request never reaches the task
                    // listeners, so the same message is shown here.
                    ProgressDialog2.dismissProgress();
                    DialogUtils.showMessage(getActivity(), getString(R.string.left_menu_backup),
                            getString(R.string.backup_delete_failed, e.getMessage()));
                }
            }
        }, null);
    }

    private void confirmRestore(final DriveBackupEntry entry) {
        DialogUtils.showConfirmDialog(getActivity(), R.string.backup_restore,
                R.string.backup_restore_check_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start restore from backup file
                        if(restoreTask != null) {
                            // A restore still running is cancelled before the new one starts.
                            restoreTask.cancel();
                        }
                        // Restores the entry captured when the row was tapped, even if the list
                        // has reloaded since.
                        restoreTask = new CloudRestoreTask(getActivity(), entry, driveClient);
                        restoreTask.setListener(CloudBackupFragment.this);
                        restoreTask.execute();
                    }
                }, null);
    }
}
