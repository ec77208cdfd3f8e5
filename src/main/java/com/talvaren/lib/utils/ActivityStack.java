/*
 * Static list of the SDK's activities so they can all be finished at once; getInstance must run
 * before add or finishAll, since only it creates the list.
 */
package com.talvaren.lib.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class ActivityStack {
    public static List<Activity> activities;
    private static ActivityStack instance;

    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
            activities = new ArrayList<Activity>();
        }
        return instance;
    }

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void finishAll() {
        // Loops over a copy so a change to the list during the loop cannot break iteration.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
