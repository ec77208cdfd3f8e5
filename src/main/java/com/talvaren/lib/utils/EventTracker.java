/*
 * Forwards to StatsManager: track records an event with null as its second argument, and flush
 * schedules an upload.
 */
package com.talvaren.lib.utils;

import com.fentenix.service.trace.StatsManager;

import java.util.Map;

public final class EventTracker {

    public static void track(String id, Map<String, ?> params) {
        StatsManager.trackEvent(id, null, params);
    }

    public static void flush() {
        StatsManager.scheduleUpload();
    }
}
