/*
 * Holds one text string in a public field set at construction.
 */
package net.dranotro.reading_diary.application.event;

public class TextEvent {

    public String text;

    public TextEvent(String message) {
        text = message;
    }
}
