/*
 * Static helper returning the host app's package name from a context.
 */
package com.talvaren.lib.utils;

import android.content.Context;

public final class DeviceInfo {

    // The host's application id, i.e. its package name.
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
