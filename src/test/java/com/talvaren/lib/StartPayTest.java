/*
 * Tests of TalvaRenPay.startPay's argument checks and of which country, currency and language a
 * new session is given. Every failed check shows a toast and starts nothing. Sessions that do
 * begin are read back from the gateway's last begin-session parameters.
 */
package com.talvaren.lib;

import static org.junit.Assert.assertEquals;

import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.PrefsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class StartPayTest extends HostTestBase {

    @Test
    public void startPayNeedsInitThenATransid() {
        // Called before any init, startPay only toasts "Please first init".
        TalvaRenPay.startPay(host, "T1001", 0, "ID,IDR,EN", (code, msg) -> results.add(code + ":" + msg));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please first init", ShadowToast.getTextOfLatestToast());

        // A transid of only a space counts as missing.
        pay(" ", 0, "ID,IDR,EN");
        await(() -> "startPay -- params of transid is null".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, peekStarted());
    }

    @Test
    public void startPayNeedsThreeCountryPartsAndACallback() {
        // The country string needs three comma-separated parts; two are rejected.
        pay("T1001", 0, "ID,IDR");
        await(() -> "startPay -- params of country is error".equals(ShadowToast.getTextOfLatestToast()));
        // A null callback is rejected by toast alone: no dialog is shown.
        TalvaRenPay.startPay(host, "T1001", 0, "ID,IDR,EN", null);
        await(() -> "startPay -- TalvaRenResultCallback is null".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, latestDialog());
    }

    private String begun() {
        await(() -> !results.isEmpty());
        Map<String, String> p = gateway.getLastBeginSession();
        // Empty parameters join to empty segments, as in "TH//".
        return p.get("country") + "/" + p.get("currency") + "/" + p.get("language");
    }

    @Test
    public void theStoredCountryWinsOverPresetCodesAndTheLocaleComesLast() {
        new PrefsStore(host).putString("UserSelectedCountryCode", "TH");
        // The stored TH wins over the ID codes, and currency and language go empty; with transid
        // NOPE the session never starts and only a result comes back.
        pay("NOPE", 0, "ID,IDR,EN");
        assertEquals(false, PaySession.getInstance().getStarted());
        assertEquals("TH//", begun());

        new PrefsStore(host).putString("UserSelectedCountryCode", "");
        results.clear();
        // With neither a stored country nor codes, the device locale gives US and en.
        pay("NOPE", 0, "");
        assertEquals("US//en", begun());
    }
}
