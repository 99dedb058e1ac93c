/*
 * Wraps an Android View with an enabled flag and one change listener. setEnabled only stores the
 * flag, so callers call notifyChanged to tell the listener.
 */
package net.dranotro.reading_diary.custom_view.state;

import android.view.View;

public class ViewSelector implements Selectable {
    public interface ChangeListener {
        void onSelectionChanged(ViewSelector selector);
    }

    private View view;
    private boolean enabled = true;
    private ChangeListener listener;

    public View getView() {
        return view;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public ViewSelector(View view) {
        this.view = view;
    }

    /**
     * This is a no-op while no listener is set, and a later setListener call replaces the earlier
     * listener.
     */
    public void notifyChanged() {
        if (listener != null) {
            listener.onSelectionChanged(this);
        }
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
