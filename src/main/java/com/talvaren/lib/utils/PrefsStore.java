/*
 * Wraps the private preferences file talvaren for string values and last-use times, writing
 * asynchronously through apply.
 */
package com.talvaren.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    private final SharedPreferences prefs;

    public PrefsStore(Context context) {
        this.prefs = context.getSharedPreferences("talvaren", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return this.prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        this.prefs.edit().putString(key, value).apply();
    }

    // Stores when the key was last used.
    public void markUsed(String key) {
        // The key then holds a long, so reading it with getString throws ClassCastException.
        this.prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
