/*
 * Tests that init uploads a header and its first event, that a failed upload keeps its events for
 * the next one, and that a crash is logged, handed on to the earlier default handler and uploaded.
 * Each test first points statistics uploads at the collector.
 */
package com.talvaren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentenix.service.trace.StatsManager;
import com.fentenix.service.trace.UncaughtExceptionManager;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.utils.EventTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;


public class StatsTest extends HostTestBase {
    @Before
    public void pointAtCollector() throws Exception {
        collectStats();
    }

    @Test
    public void initUploadsHeaderAndEventThenDropsTheEventFile() throws Exception {
        JSONObject body = upload(() -> TalvaRenPay.init(host, "M100"));
        JSONObject header = new JSONObject(body.getString("header"));
        // The header field is a JSON string whose inner header carries the scene, next to
        // DeviceInfo, AppInfo and UserInfo; init's event has type 10000.
        assertEquals("cashierinit", header.getJSONObject("header").getString("scene"));
        assertTrue(header.has("DeviceInfo") && header.has("AppInfo") && header.has("UserInfo"));
        assertTrue(body.getString("events"), body.getString("events").contains("\"type\":\"10000\""));
        await(() -> !StatsManager.getEventLogFile().exists());
    }

    @Test
    public void failedUploadKeepsTheEventsForTheNext() throws Exception {
        TalvaRenPay.init(host, "M100");
        collector.setFail(true);
        upload(() -> {
            EventTracker.track("10401", null);
            EventTracker.flush();
        });
        // The wait is for FileTracer to log a failure, after which the event file must still
        // exist.
        await(() -> ShadowLog.getLogsForTag("FileTracer").stream().anyMatch(l -> l.msg.contains("fail")));
        assertTrue(StatsManager.getEventLogFile().exists());
        collector.setFail(false);
        JSONObject body = upload(EventTracker::flush);
        assertTrue(body.getString("events").contains("\"type\":\"10401\""));
        await(() -> !StatsManager.getEventLogFile().exists());
    }

    @Test
    public void crashLogIsWrittenHandedOnAndUploaded() throws Exception {
        TalvaRenPay.init(host, "M100");
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new java.util.ArrayList<>();
        // The handler set before install() is the one the manager hands the crash on to, so
        // handedOn gets the exception.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        UncaughtExceptionManager.getInstance().install();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        // The original default handler is put back once the crash thread has finished, so other
        // tests do not inherit this one.
        Thread.setDefaultUncaughtExceptionHandler(original);
        assertEquals("boom", handedOn.get(0).getMessage());
        JSONObject body = upload(EventTracker::flush);
        // The crash log goes out in the crash field on the next flush, and its file is then
        // deleted.
        assertTrue(body.getString("crash").contains("IllegalStateException: boom"));
        await(() -> !UncaughtExceptionManager.getInstance().getLogFile().exists());
    }
}
