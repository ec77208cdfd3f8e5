/*
 * A static front end for statistics tracing. init sets up PathManager and two FileTracers, one for
 * events and one for header records, which share a session id taken from the current time in
 * milliseconds. It also installs the crash handler and writes the header record, then a background
 * thread resolves the upload URLs and queues the first upload. Before init, the tracking calls do
 * nothing, the file getters return null and readHeader returns an empty string. The cleanup
 * helpers match files by name: FileTracer's message 1028 calls clearHeaders and clearEvents after
 * an upload.
 */
package com.fentenix.service.trace;

import android.app.Activity;

import com.fentenix.common.PathManager;
import com.fentenix.common.UrlUtil;
import com.fentenix.service.data.AppInfo;
import com.fentenix.service.data.DeviceInfoProvider;
import com.fentenix.service.data.HeaderInfo;
import com.fentenix.service.data.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatsManager {
    private static HeaderInfo headerInfo = null;
    private static AppInfo appInfo = null;
    private static UserInfo userInfo = null;
    public static String sessionId;
    private static FileTracer eventTracer;
    private static volatile StatsManager instance = null;
    private static FileTracer headerTracer;
    private static int bufferSize = 4096;

    /**
     * The Map is passed on unchanged to be serialized into the event JSON.
     */
    public static void trackEvent(String eventType, String eventLabel, Map extra) {
        if (PathManager.getInstance().isInitialized() && eventTracer != null) {
            eventTracer.recordEvent(eventType, eventLabel, extra);
        }
    }

    /**
     * Lines are joined without their line breaks. Any IOException yields an empty string, because
     * the result is assigned only after the whole file is read.
     */
    protected static String readFile(File file) {
        String ret = "";
        if (file == null) {
            return ret;
        } else {
            if (file.length() == 0L) {
                return ret;
            } else {
                FileReader in = null;
                BufferedReader reader = null;
                try {
                    in = new FileReader(file);
                    reader = new BufferedReader(in);
                    String line = null;
                    StringBuffer buffer = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    ret = buffer.toString();
                    in.close();
                    reader.close();
                } catch (IOException e) {
                }
                return ret;
            }
        }
    }

    /**
     * Runs only when more than one file exists. It deletes every file whose name does not contain
     * the current session id, e.g. with files 100.log and 200.log and session 200, only 100.log is
     * removed.
     */
    protected static void deleteStaleHeaders() {
        File dir = getHeaderDir();
        if (dir != null && dir.exists() && dir.listFiles().length > 1) {
            File[] files = dir.listFiles();
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File file = files[i];
                if (file.exists() && !file.getName().contains(sessionId)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Empties each file whose name contains the tag, then deletes it unless the tag contains the
     * current session id. The current session's header file is therefore left empty but kept, so
     * its tracer can go on writing to it.
     */
    protected static void clearHeaders(String tag) {
        File dir = getHeaderDir();
        if (dir != null && dir.exists() && dir.listFiles().length > 0) {
            File[] files = dir.listFiles();
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File file = files[i];
                if (file.exists() && file.getName().contains(tag)) {
                    FileWriter out = null;

                    try {
                        out = new FileWriter(file);
                        out.write("");
                        out.flush();
                    } catch (IOException e) {
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }

                    }

                    if (!tag.contains(sessionId)) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Applies the same rule as deleteStaleHeaders to the event directory.
     */
    protected static void deleteStaleEvents() {
        File dir = getEventDir();
        if (dir != null && dir.exists() && dir.listFiles().length > 1) {
            File[] files = dir.listFiles();
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File file = files[i];
                if (file.exists() && !file.getName().contains(sessionId)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Unlike clearHeaders, each matching event file is always deleted after being emptied,
     * including the current session's file.
     */
    protected static void clearEvents(String label) {
        File dir = getEventDir();
        if (dir != null && dir.exists() && dir.listFiles().length > 0) {
            File[] files = dir.listFiles();
            int length = files.length;

            for (int i = 0; i < length; ++i) {
                File file = files[i];
                if (file.exists() && file.getName().contains(label)) {
                    FileWriter out = null;

                    try {
                        out = new FileWriter(file);
                        out.write("");
                        out.flush();
                    } catch (IOException e) {
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }

                    }

                    file.delete();
                }
            }
        }
    }

    public static void scheduleUpload() {
        if (PathManager.getInstance().isInitialized() && eventTracer != null) {
            // The 500 ms delay is handed to FileTracer.scheduleUpload as a 1025 message.
            eventTracer.scheduleUpload(500L);
        }

    }

    public static File getEventLogFile() {
        if (PathManager.getInstance().isInitialized() && eventTracer != null) {
            return eventTracer.getCurrentLogFile();
        }
        return null;
    }

    public static File getEventDir() {
        if (PathManager.getInstance().isInitialized() && eventTracer != null) {
            return eventTracer.getLogDirectory();
        }
        return null;
    }

    public static File getHeaderDir() {
        if (PathManager.getInstance().isInitialized() && headerTracer != null) {
            return headerTracer.getLogDirectory();
        }
        return null;
    }

    public static void init(Activity context, HeaderInfo header, AppInfo app, UserInfo user, String url, String secondaryUrl) {
        PathManager pm = PathManager.getInstance();
        // The isInitialized guard makes every call after the first do nothing, including calls
        // with different URLs or user info.
        if (!pm.isInitialized()) {
            pm.init(context);
            TraceSender.primaryUrl = url;
            // Both URLs start as the raw primary URL; the background thread below replaces them
            // with the resolved pair.
            TraceSender.secondaryUrl = url;
            TraceSender.rawUrl = url;
            TraceSender.rawSecondaryUrl = secondaryUrl;
            // The session id is the current time in ms as a decimal string, e.g. "1712345678901",
            // and names both tracers' log files.
            sessionId = System.currentTimeMillis() + "";
            eventTracer = new FileTracer(bufferSize, "fentenix.statistcs.Tracer", "event", sessionId);
            headerTracer = new FileTracer(bufferSize, "fentenix.statistcs.Tracer.header", "header", sessionId);
            UncaughtExceptionManager.getInstance().install();
            StatsManager.headerInfo = header;
            StatsManager.appInfo = app;
            StatsManager.userInfo = user;
            PathManager.getInstance().startTracking();
            DeviceInfoProvider.init();
            // Must run after the header tracer exists and the info fields are set, since it reads
            // both.
            logHeader();
            (new Thread(new Runnable() {
                public final void run() {
                // URL resolution runs off the calling thread, and the first upload is queued only
                // after the resolved URLs are stored.
                String[] result = UrlUtil.resolveUrls(TraceSender.rawUrl, TraceSender.rawSecondaryUrl);
                TraceSender.primaryUrl = result[0];
                TraceSender.secondaryUrl = result[1];
                scheduleUpload();
            }
            })).start();
        }
    }

    /**
     * Builds one JSON object from the header, device, app and user info. A JSONException stops
     * filling it, but the partial object is still written.
     */
    protected static void logHeader() {
        JSONObject info = new JSONObject();

        try {
            info.put("header", headerInfo.toJson());
            DeviceInfoProvider.refresh();
            info.put("DeviceInfo", DeviceInfoProvider.getDeviceInfo());
            info.put("AppInfo", appInfo.toJson());
            info.put("UserInfo", userInfo.toJson());
        } catch (JSONException e) {
        }

        String content = info.toString();
        if (PathManager.getInstance().isInitialized() && headerTracer != null) {
            headerTracer.appendLine(content);
        }

    }

    /**
     * Returns the contents of the first non-empty header file whose name contains the current
     * session id, or an empty string.
     */
    public static String readHeader() {
        File dir = getHeaderDir();
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();

            for (int i = 0; i < files.length; ++i) {
                if (files[i] != null && files[i].exists() && files[i].length() != 0L && files[i].getName().contains(sessionId)) {
                    return readFile(files[i]);
                }
            }
        }

        return "";
    }
}
