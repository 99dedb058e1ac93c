/*
 * Holds an item's text, an optional label and a start/end pair, and keeps one listener that can be
 * told the item changed. setLabel does not notify anyone, so a caller that changes the item must
 * call notifyListener itself.
 */
package net.dranotro.reading_diary.custom_view.state;

public class ItemState implements Selectable {

    public interface StateListener {
        void onStateChanged(ItemState state);
    }

    private StateListener listener;

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    private String text;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    private boolean enabled = true;
    private int start = -1, end = -1;
    private String label;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public ItemState(String text) {
        this.text = text;
    }

    /**
     * This does nothing while no listener is set. Only the listener from the latest setListener
     * call is invoked.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(this);
        }
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ItemState(String text, String label) {
        this.text = text;
        this.label = label;
    }
}
