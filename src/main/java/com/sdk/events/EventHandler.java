package com.sdk.events;

/**
 * Handles a single event.
 */
public interface EventHandler {
    void handle(Object event);
}
