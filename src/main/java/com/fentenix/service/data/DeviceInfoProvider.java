/*
 * Keeps one shared JSONObject of device details that init and refresh fill in place; either can
 * run first, and a key stays absent until its method has run.
 */
package com.fentenix.service.data;

import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoProvider {
    private static JSONObject deviceInfo = new JSONObject();

    // The fixed part: model and system.
    public static void init() {
        try {
            deviceInfo.put("brand", Build.BRAND).put("model", Build.MODEL)
                    .put("os_version", Build.VERSION.RELEASE).put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
        }
    }

    // The part the user can change: language and time zone.
    public static void refresh() {
        try {
            deviceInfo.put("language", Locale.getDefault().toString()).put("timezone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
        }
    }

    public static JSONObject getDeviceInfo() {
        // Returns the live shared object, so callers see later refreshes and any change they make
        // lands in it.
        return deviceInfo;
    }
}
