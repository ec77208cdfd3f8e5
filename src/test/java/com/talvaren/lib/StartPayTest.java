package com.talvaren.lib;

import static org.junit.Assert.assertEquals;

import com.talvaren.lib.interfaces.TalvaRenPay;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartPayTest extends HostTestBase {

    @Test
    public void startPayNeedsInitThenATransid() {
        TalvaRenPay.startPay(host, "T1001", 0, "ID,IDR,EN", (code, msg) -> results.add(code + ":" + msg));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please first init", ShadowToast.getTextOfLatestToast());

        pay(" ", 0, "ID,IDR,EN");
        await(() -> "startPay -- params of transid is null".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, peekStarted());
    }
}
