/*
 * Immutable app description turned into a new JSONObject on each toJson call, with keys name,
 * package, version, install_time and channel.
 */
package com.fentenix.service.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo {
    private final String name;
    private final String packageName;
    private final String versionName;
    private final String installTime;
    private final String channel;

    public AppInfo(String name, String packageName, String versionName, String installTime, String channel) {
        this.name = name;
        this.packageName = packageName;
        this.versionName = versionName;
        this.installTime = installTime;
        this.channel = channel;
    }

    public JSONObject toJson() throws JSONException {
        // org.json removes a key whose value is null, so an unset field is missing from the result
        // rather than written as null.
        return new JSONObject().put("name", name).put("package", packageName).put("version", versionName)
                .put("install_time", installTime).put("channel", channel);
    }
}
