/*
 * Process-wide holder of the application context that supplies the package name, the cache
 * directory and a first-run time kept in a private preferences file. init must run first: until
 * then getContext returns null and the other getters throw NullPointerException.
 */
package com.fentenix.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class PathManager {
    private static final PathManager instance = new PathManager();
    private Context context;

    public static PathManager getInstance() {
        return instance;
    }

    public void init(Context ctx) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = ctx.getApplicationContext();
    }

    public boolean isInitialized() {
        return this.context != null;
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppKey() {
        return this.context.getPackageName();
    }

    public File getCacheDir() {
        return this.context.getCacheDir();
    }

    private SharedPreferences prefs() {
        return this.context.getSharedPreferences("fentenix.statistics", Context.MODE_PRIVATE);
    }

    public long getFirstRunTime() {
        return prefs().getLong("first_run", 0L);
    }

    public void resetFirstRunTime() {
        prefs().edit().putLong("first_run", System.currentTimeMillis()).apply();
    }

    // Tracking starts at the first run: its time is kept until reset.
    public void startTracking() {
        // 0 means nothing is stored, so a stored time survives later calls; only resetFirstRunTime
        // overwrites it.
        if (getFirstRunTime() == 0L) {
            resetFirstRunTime();
        }
    }
}
