/*
 * Immutable request header turned into a new JSONObject on each toJson call, with keys
 * sdk_version, client_version, client_id, appid and scene.
 */
package com.fentenix.service.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeaderInfo {
    private final String sdkVersion;
    private final String clientVersion;
    private final String clientId;
    private final String appId;
    private final String scene;

    public HeaderInfo(String sdkVersion, String clientVersion, String clientId, String appId, String scene) {
        this.sdkVersion = sdkVersion;
        this.clientVersion = clientVersion;
        this.clientId = clientId;
        this.appId = appId;
        this.scene = scene;
    }

    public JSONObject toJson() throws JSONException {
        // The key appid has no underscore, unlike the rest; a null field drops its key instead of
        // writing null.
        return new JSONObject().put("sdk_version", sdkVersion).put("client_version", clientVersion)
                .put("client_id", clientId).put("appid", appId).put("scene", scene);
    }
}
