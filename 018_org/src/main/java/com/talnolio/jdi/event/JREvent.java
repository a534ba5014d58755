package com.talnolio.jdi.event;

/**
 * Marks the events that {@link JREventWrapper} hands to the IDE.
 */
public interface JREvent {
}
