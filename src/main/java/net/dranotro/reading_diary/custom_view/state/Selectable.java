/*
 * Marks objects that can report whether they are currently enabled for selection.
 */
package net.dranotro.reading_diary.custom_view.state;

public interface Selectable {
    boolean isEnabled();
}
