/*
 * Process-wide list of event strings whose size and clear both lock the instance, so calls from
 * different threads do not interleave.
 */
package com.fentenix.service.data;

import java.util.ArrayList;
import java.util.List;

// Stored events kept apart from the session's log file.
public final class EventStore {
    private static final EventStore instance = new EventStore();
    private final List<String> events = new ArrayList<String>();

    public static EventStore getInstance() {
        return instance;
    }

    public synchronized int size() {
        return this.events.size();
    }

    public synchronized void clear() {
        this.events.clear();
    }
}
