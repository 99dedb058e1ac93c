/*
 * Shows share targets as grid cells. Each cell holds the app's icon and label, loaded through the
 * PackageManager for its ResolveInfo. There is one cell per entry of the list passed in. The
 * share_item layout supplies the image_view and text_view that the holder binds.
 */
package net.dranotro.reading_diary.application.share;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dranotro.reading_diary.R;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> {

    private List<ResolveInfo> resolveInfos;
    private PackageManager packageManager;

    public ShareAdapter(List<ResolveInfo> resolveInfos, PackageManager packageManager) {
        this.resolveInfos = resolveInfos;
        this.packageManager = packageManager;
    }

    @Override
    public int getItemCount() {
        return resolveInfos.size();
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        // The label and icon are loaded again on every bind, on the calling thread.
        ResolveInfo resolveInfo = resolveInfos.get(position);
        CharSequence name = resolveInfo.loadLabel(packageManager);
        Drawable icon = resolveInfo.loadIcon(packageManager);

        holder.iconView.setImageDrawable(icon);
        holder.labelView.setText(name);
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item, parent, false);
        return new ShareViewHolder(view);
    }

    public class ShareViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView labelView;

        public ShareViewHolder(View view) {
            super(view);

            this.iconView = view.findViewById(R.id.image_view);
            this.labelView = view.findViewById(R.id.text_view);
        }
    }
}
