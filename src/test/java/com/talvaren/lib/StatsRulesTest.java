/*
 * Tests of the statistics upload rules: how TraceBuffer writes in blocks, where the event file
 * lives and its size cap, the thirty-day first-run clock, URL fallback and the crash log. ready()
 * starts statistics and runs init through its first upload, then waits for that upload's event
 * file to be deleted, so each test begins with no event file. upload() wraps an action and returns
 * the JSON body the collector received, with header, events and crash fields.
 */
package com.talvaren.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.fentenix.common.PathManager;
import com.fentenix.common.UrlUtil;
import com.fentenix.service.trace.FileTracer;
import com.fentenix.service.trace.StatsManager;
import com.fentenix.service.trace.TraceBuffer;
import com.fentenix.service.trace.TraceSender;
import com.fentenix.service.trace.UncaughtExceptionManager;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.utils.EventTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


/** The rules the statistics upload rests on: buffering, storage, event file cap, URL fallback, crash log. */
public class StatsRulesTest extends HostTestBase {
    /** Statistics started, first upload done and its event file dropped. */
    @Before
    public void ready() throws Exception {
        collectStats();
        upload(() -> TalvaRenPay.init(host, "M100"));
        await(() -> !StatsManager.getEventLogFile().exists());
    }

    private long fails() {
        // Counting FileTracer log lines that contain "fail" lets a test wait for one more failure,
        // not just any.
        return ShadowLog.getLogsForTag("FileTracer").stream().filter(l -> l.msg.contains("fail")).count();
    }

    @Test
    public void bufferWritesEntriesBackToBackInBlocksOfBufferSize() throws Exception {
        TraceBuffer buffer = new TraceBuffer();
        // append returns the total length held: 3000, unchanged by the empty append, then 5000.
        assertEquals(3000, buffer.append("a".repeat(3000)));
        buffer.append("");
        assertEquals(5000, buffer.append("b".repeat(2000)));
        List<Integer> writes = new ArrayList<>();
        StringWriter out = new StringWriter() {
            @Override
            public void write(char[] c, int off, int len) {
                writes.add(len);
                super.write(c, off, len);
            }
        };
        buffer.writeTo(out, 4096);
        // 5000 chars with block size 4096 go out as 4096 then 904, joined with no separator.
        assertEquals(List.of(4096, 904), writes);
        assertEquals("a".repeat(3000) + "b".repeat(2000), out.toString());
        buffer.clear();
        // After clear the count restarts at 4, and block size 2 writes it as 2 and 2.
        assertEquals(4, buffer.append("cccc"));
        writes.clear();
        buffer.writeTo(out, 2);
        assertEquals(List.of(2, 2), writes);
    }

    @Test
    public void eventFileStopsPastItsCapStartsAfreshAfterAnUploadAndEmptyIsNotSent() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Twenty header logs from earlier sessions sit in the header dir; the upload's header
            // must still hold this session's cashierinit scene.
            Files.writeString(new File(StatsManager.getHeaderDir(), i + ".log").toPath(), "earlier session");
        }
        // The 5000-char event pushes the file past 4096 bytes, so 10402 is no longer written and
        // only 10401 is sent.
        EventTracker.track("10401", Map.of("k", "x".repeat(5000)));
        await(() -> StatsManager.getEventLogFile().length() > 4096);
        EventTracker.track("10402", null);
        JSONObject body = upload(EventTracker::flush);
        assertTrue(body.getString("header").contains("cashierinit"));
        String events = body.getString("events");
        assertTrue(events.startsWith("{\"type\":\"10401\"") && !events.contains("10402"));
        await(() -> !StatsManager.getEventLogFile().exists());
        // Once the upload deletes the file, new events start a fresh one and are sent back to back
        // in order.
        EventTracker.track("10403", null);
        EventTracker.track("10404", null);
        events = upload(EventTracker::flush).getString("events");
        assertTrue(events, events.matches("\\{\"type\":\"10403\"[^{]*\\}\\{\"type\":\"10404\"[^{]*\\}"));
        await(() -> !StatsManager.getEventLogFile().exists());
        // A flush with no event file sends nothing: the body count is still n after waiting 1.5
        // seconds.
        int n = collector.getBodies().size();
        EventTracker.flush();
        long until = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > until);
        assertEquals(n, collector.getBodies().size());
    }

    @Test
    public void eventFileIsOnExternalStorageWhenMountedAndWritableElseInTheCacheDir() throws Exception {
        String tail = "fentenix/statistics/" + host.getPackageName() + "/event/" + StatsManager.sessionId + ".log";
        assertEquals(new File(PathManager.getInstance().getCacheDir(), tail), StatsManager.getEventLogFile());
        // A mounted state alone keeps the cache dir; the file moves to external storage only once
        // WRITE_EXTERNAL_STORAGE is also granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(new File(PathManager.getInstance().getCacheDir(), tail), StatsManager.getEventLogFile());
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File external = new File(Environment.getExternalStorageDirectory(), tail);
        assertEquals(external, StatsManager.getEventLogFile());
        EventTracker.track("10405", null);
        assertTrue(upload(EventTracker::flush).getString("events").contains("10405"));
        await(() -> !external.exists());
    }

    @Test
    public void firstFlushRestartsTheThirtyDayClockOnceItHasRunOut() throws Exception {
        PathManager pm = PathManager.getInstance();
        // 31 days back, one day past the thirty-day span.
        long old = System.currentTimeMillis() - 31L * 24 * 3600 * 1000;
        pm.getContext().getSharedPreferences("fentenix.statistics", 0).edit().putLong("first_run", old).commit();
        // Just creating this FileTracer is enough for first_run to be rewritten to a later time.
        new FileTracer(4096, "cleanup", "cleanup", StatsManager.sessionId);
        await(() -> pm.getFirstRunTime() > old);
    }

    @Test
    public void uploadFallsBackToTheSecondaryUrlAndFailsOnlyWhenBothFail() throws Exception {
        // An empty or null URL is replaced by the other one, so both slots are always filled.
        assertArrayEquals(new String[] {"b", "b"}, UrlUtil.resolveUrls("", "b"));
        assertArrayEquals(new String[] {"a", "a"}, UrlUtil.resolveUrls("a", null));
        assertArrayEquals(new String[] {"a", "b"}, UrlUtil.resolveUrls("a", "b"));
        // With the primary URL pointed away from the collector and the collector failing, the
        // upload fails and the event file stays for the next flush.
        TraceSender.primaryUrl = "http://127.0.0.1:9/useractive";
        collector.setFail(true);
        long failed = fails();
        EventTracker.track("10401", null);
        upload(EventTracker::flush);
        await(() -> fails() > failed);
        assertTrue(StatsManager.getEventLogFile().exists());
        collector.setFail(false);
        // Once the collector accepts again, the next flush sends the kept 10401.
        assertTrue(upload(EventTracker::flush).getString("events").contains("10401"));
        await(() -> !StatsManager.getEventLogFile().exists());
    }

    @Test
    public void crashWithNoPreviousHandlerIsLoggedOnceThoughInstalledTwice() throws Exception {
        UncaughtExceptionManager manager = UncaughtExceptionManager.getInstance();
        // With no earlier handler, a second install must not chain the manager to itself: the
        // crash appears once, so the split gives 2 parts.
        Thread.setDefaultUncaughtExceptionHandler(null);
        manager.install();
        manager.install();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        String log = Files.readString(manager.getLogFile().toPath());
        assertEquals(log, 2, log.split("IllegalStateException: boom").length);
    }
}
