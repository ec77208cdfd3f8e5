/*
 * One tracked event, stamped with its creation time and rendered as a JSON string.
 */
package com.fentenix.service.data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TraceEvent {
    private final String type;
    private final String action;
    private final Map param;
    /**
     * Set when the object is built, so the time is that of creation, not of serialisation.
     */
    private final long time = System.currentTimeMillis();

    public TraceEvent(String type, String action, Map param) {
        this.type = type;
        this.action = action;
        this.param = param;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("action", action).put("time", time);
            if (param != null) {
                json.put("param", new JSONObject(param));
            }
        } catch (JSONException e) {
        }
        // On a JSONException the string holds only the keys put before it.
        return json.toString();
    }
}
