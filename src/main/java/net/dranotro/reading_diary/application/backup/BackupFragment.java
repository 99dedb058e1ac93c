/*
 * The fragment lists the zips in the backup dir and asks for confirmation before making a backup
 * or restoring one. The work itself goes to a BackupManager that is created with the view. The
 * fragment is that manager's listener: it passes start and end on to the host, and when a run ends
 * it reads the backup dir again so the list shows the result. When the list is empty, the empty
 * view replaces the list view.
 */
package net.dranotro.reading_diary.application.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DialogUtils;
import app.util.ViewUtils;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.BackupEntry;
import net.dranotro.reading_diary.application.database.FileManager;
import net.dranotro.reading_diary.application.shelf.BookShelfFragment;

/**
 * Screen for local backups: the zips in the backup dir, a button that makes a new one, and a tap
 * on a row that restores from it. Backup start and end are also passed on to the host context
 * when it implements BackupListener.
 */
public class BackupFragment extends BookShelfFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, BackupManager.BackupListener {
    /**
     * The manager is created in onCreateView with this fragment as its listener, so each run
     * reports back here first.
     */
    private BackupManager backupManager;
    /**
     * This is the host, set in onAttach only when it implements BackupListener; otherwise it stays
     * null and the host is not told.
     */
    private BackupManager.BackupListener backupListener;

    private ListView listView;
    private View emptyView;

    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    /**
     * Reads the backup dir again, so a backup made meanwhile shows up.
     */
    private void loadBackups() {
        // Each time, the adapter is rebuilt from a fresh listing instead of being updated in
        // place.
        List<BackupEntry> entries = FileManager.listBackups(getActivity());
        listView.setAdapter(new BackupEntryAdapter(getActivity(), entries));
        // Afterwards exactly one of the list and the empty view is visible.
        if (entries.size() != 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BackupManager.BackupListener) {
            backupListener = (BackupManager.BackupListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.backup_layout, null);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.backup_make_button).setOnClickListener(this);

        // getActivity() is passed as the context, and the manager builds its progress dialog,
        // toasts and messages with it.
        backupManager = new BackupManager(getActivity(), this);
        loadBackups();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the BackupEntryAdapter item for the tapped row, which is a
        // BackupEntry.
        confirmRestore((BackupEntry) parent.getItemAtPosition(position));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backup_make_button) {
            confirmBackup();
        }
    }

    @Override
    public void onBackupStarted() {
        // The call is forwarded as is, and it is skipped when the host is not a listener.
        if (backupListener != null) {
            backupListener.onBackupStarted();
        }
    }

    @Override
    public void onBackupFinished() {
        if (backupListener != null) {
            backupListener.onBackupFinished();
        }
        // A run can end after the fragment was detached; a new view reads the list when it is
        // made.
        if (getContext() == null) {
            return;
        }
        loadBackups();
    }

    /**
     * The negative listener is null, so cancelling only closes the dialog.
     */
    private void confirmBackup() {
        DialogUtils.showConfirmDialog(getActivity(), R.string.notify, R.string.sure_to_backup,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The run shows its own progress dialog and its own success toast or
                        // failure message.
                        backupManager.makeBackup();
                    }
                }, null);
    }

    private void confirmRestore(final BackupEntry entry) {
        DialogUtils.showConfirmDialog(getActivity(), R.string.backup_restore,
                R.string.backup_restore_check_message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry's file is the zip that BackupManager restores from, and only
                        // after the user confirms.
                        backupManager.restoreBackup(entry);
                    }
                }, null);
    }

    /**
     * Binds the same row layout as BackupAdapter, whose items are Drive backups.
     */
    private static class BackupEntryAdapter extends ArrayAdapter<BackupEntry> {
        private LayoutInflater inflater;

        public BackupEntryAdapter(Context context, List<BackupEntry> entries) {
            // The resource is 0 because getView inflates each row itself.
            super(context, 0, entries);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its three texts are bound again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.backup_list_row, parent, false);
            }

            BackupEntry entry = getItem(position);
            // Each id is looked up once per row and kept in the row's tag.
            TextView timeTextView = ViewUtils.findViewByIdCached(convertView, R.id.time);
            TextView nameTextView = ViewUtils.findViewByIdCached(convertView, R.id.name);
            TextView sizeTextView = ViewUtils.findViewByIdCached(convertView, R.id.size);

            timeTextView.setText(entry.getTimeText());
            nameTextView.setText(entry.getName());
            sizeTextView.setText(entry.getSizeText());

            return convertView;
        }
    }
}
