/*
 * Declares an empty class with no fields or methods.
 */
package net.dranotro.reading_diary.application.event;

public class EventBase {
}
