package net.dranotro.reading_diary.application.event;

/**
 * Carries a single integer count value.
 */
public class CountEvent {

    public int value;

    public CountEvent(int value) {
        this.value = value;
    }
}
