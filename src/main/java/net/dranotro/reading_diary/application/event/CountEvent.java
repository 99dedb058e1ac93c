package net.dranotro.reading_diary.application.event;

/**
 * Carries the read-state filter chosen in the toolbar spinner (its position).
 */
public class CountEvent {

    public int value;

    public CountEvent(int value) {
        this.value = value;
    }
}
