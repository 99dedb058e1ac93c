/*
 * Turns a list of DriveBackupEntry objects into rows for a ListView, each showing a backup's time,
 * name and size text. getView reuses the recycled row when one is given and inflates
 * backup_list_row only otherwise, then bindRow fills the three text views for that position. The
 * list passed to the constructor is kept as is and returned by getItems, which the screen uses to
 * find the tapped entry.
 */
package net.dranotro.reading_diary.application.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.ViewUtils;

import java.util.List;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.DriveBackupEntry;

public class BackupAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DriveBackupEntry> items;

    public BackupAdapter(Context context, List<DriveBackupEntry> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids point to places in the list, not to particular
        // backups, and change when the list is rebuilt.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.backup_list_row, parent, false);
        }

        bindRow(position, convertView);

        return convertView;
    }

    private void bindRow(int position, View parent) {
        DriveBackupEntry entry = items.get(position);

        TextView timeTextView = ViewUtils.findViewByIdCached(parent, R.id.time);
        TextView nameTextView = ViewUtils.findViewByIdCached(parent, R.id.name);
        TextView sizeTextView = ViewUtils.findViewByIdCached(parent, R.id.size);

        timeTextView.setText(entry.getTimeText());
        nameTextView.setText(entry.getName());
        sizeTextView.setText(entry.getSizeText());
    }

    public List<DriveBackupEntry> getItems() {
        return items;
    }
}
