/*
 * Shared setup for host tests. Each test gets a fresh activity, reset SDK state and gateway
 * settings, plus helpers that pump the main looper while real network threads answer, take the
 * next started activity and capture statistics uploads.
 */
package com.talvaren.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.fentenix.service.trace.TraceSender;
import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.session.PaySession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.PayGateway;
import stubs.StatsCollector;

/** A host app against the stand-in gateway on loopback: starts it once and runs the SDK's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static PayGateway gateway;
    protected static StatsCollector collector;
    /**
     * Copy-on-write because the pay callback may add while the test thread reads.
     */
    protected final List<String> results = new CopyOnWriteArrayList<>();
    protected Activity host;

    @Before
    public void startHost() throws Exception {
        if (gateway == null) {
            // Port 0 lets the system pick a free port; the server is static and reused by later
            // tests.
            gateway = PayGateway.start(0);
        }
        ImageLoadHelper.gatewayUrl = gateway.getBaseUrl();
        ImageLoadHelper.gatewayPublicKey = gateway.getPublicKey();
        ImageLoadHelper.statsUrl = "http://127.0.0.1:9/useractive";
        ImageLoadHelper.timeoutMillis = 100;
        // Clearing the session and the init flag makes every test's pay call initialise the SDK
        // again.
        PaySession.getInstance().reset();
        TalvaRenPay.isInit = false;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected void pay(String transid, int payType, String country) {
        TalvaRenPay.init(host, "M100");
        TalvaRenPay.startPay(host, transid, payType, country, (code, msg) -> results.add(code + ":" + msg));
    }

    /** Runs the main looper until the condition holds, while the network threads answer. */
    protected void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            // idleFor moves the paused main looper's clock on by 50 ms and runs due tasks, and the
            // sleep gives real network threads time; 400 rounds allow 20 s of looper time and 8 s
            // of sleep.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    /** The next activity that the SDK started, created and resumed as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T started(Class<T> type) {
        await(() -> peekStarted() != null);
        // getNextStartedActivity consumes the intent, unlike peekStarted, so a test sees each
        // start once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Points the statistics at the stand-in collector, started once. */
    protected void collectStats() throws Exception {
        if (collector == null) {
            collector = StatsCollector.start(0);
        }
        // Clears any failure mode left by an earlier test.
        collector.setFail(false);
        // Equal primary and secondary URLs mean TraceSender sends each upload once, without a
        // retry.
        TraceSender.primaryUrl = TraceSender.secondaryUrl = ImageLoadHelper.statsUrl = collector.getBaseUrl();
    }

    /** Runs the action and gives the next upload that reaches the collector. */
    protected JSONObject upload(Runnable action) throws Exception {
        List<String> bodies = collector.getBodies();
        // Index n is where the next body lands: with 2 stored, the result is bodies.get(2); the
        // list is read on every check, so it must be the collector's live list.
        int n = bodies.size();
        action.run();
        await(() -> bodies.size() > n);
        return new JSONObject(bodies.get(n));
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
