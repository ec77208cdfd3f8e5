/*
 * Uploads one statistics report. startUpload gathers the header, the event log and the crash log
 * into a JSON body, and send posts it through the shared request queue, retrying once on the
 * secondary URL before the handler is told the outcome. The four URL fields are static and set
 * from outside, so every upload reads whatever was last assigned.
 */
package com.fentenix.service.trace;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fentenix.common.PathManager;
import com.fentenix.service.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class TraceSender {
    public static String primaryUrl;
    public static String secondaryUrl;
    public static String rawUrl;
    public static String rawSecondaryUrl;

    /**
     * Posts the header, this session's events and the crash log; answers the handler with 1026 on
     * success, 1027 once the primary and then the secondary URL have failed.
     */
    public static void startUpload(Handler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("header", StatsManager.readHeader());
            body.put("events", StatsManager.readFile(StatsManager.getEventLogFile()));
            body.put("crash", StatsManager.readFile(UncaughtExceptionManager.getInstance().getLogFile()));
        } catch (JSONException e) {
        }
        // A JSONException leaves out the later keys, but the partial body is still sent.
        send(handler, primaryUrl, secondaryUrl, body.toString());
    }

    private static void send(final Handler handler, final String url, final String nextUrl, final String body) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                reply(handler, 1026);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // The retry is sent with nextUrl null, so at most two attempts are made; equal
                // primary and secondary URLs skip the retry.
                if (nextUrl != null && !nextUrl.equals(url)) {
                    send(handler, nextUrl, null, body);
                } else {
                    reply(handler, 1027);
                }
            }
        }) {
            public byte[] getBody() {
                return body.getBytes(java.nio.charset.Charset.forName("UTF-8"));
            }

            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        request.setShouldCache(false);
        // The returned instance is ignored; the call runs for its effect with the context before
        // the static addRequest.
        RequestManager.getInstance(PathManager.getInstance().getContext());
        RequestManager.addRequest(request);
    }

    private static void reply(Handler handler, int what) {
        Message msg = handler.obtainMessage(what);
        Bundle data = new Bundle();
        // The same key carries the session id for both 1026 and 1027.
        data.putString("what_data_success", StatsManager.sessionId);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
