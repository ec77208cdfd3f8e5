/*
 * Runs the SDK's payment flow from a host activity against the local gateway and checks the
 * screens it opens and what reaches the pay callback, whose entries read code, colon, message.
 */
package com.talvaren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.talvaren.lib.activities.PayHubActivity;
import com.talvaren.lib.activities.PayInfoCollectActivity;
import com.talvaren.lib.activities.SelectCountryActivity;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CashierTest extends HostTestBase {

    private String text(android.app.Activity a, String id) {
        // Casts to TextView, so an id on another view type throws ClassCastException.
        return ((TextView) a.findViewById(ResourceUtils.getId(a, id))).getText().toString();
    }

    @Test
    public void startPayOpensTheCashierWithAmountsAndPayTypes() {
        pay("T1002", 0, "ID,IDR,EN");
        Dialog loading = latestDialog();
        // The loading dialog shows while the gateway is asked and closes once the cashier starts.
        assertTrue(loading.isShowing());
        PayHubActivity hub = started(PayHubActivity.class);
        assertFalse(loading.isShowing());
        assertEquals("USD 10.00", text(hub, "text_order_amount"));
        assertEquals("THB 330.00", text(hub, "text_pay_amount"));
        // ten pay types besides the recent one: eight icons and the "more" tile
        GridView grid = hub.findViewById(ResourceUtils.getId(hub, "paytype_grid"));
        assertEquals(9, grid.getAdapter().getCount());
        // Icons are served from the gateway's base URL.
        assertTrue(((String) grid.getAdapter().getItem(0)).startsWith(gateway.getBaseUrl() + "static/logo_"));
        assertEquals("more", grid.getAdapter().getItem(8));
        // a cell recycled from an icon for the "more" tile drops the icon's URL
        android.view.View cell = grid.getAdapter().getView(8, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(null, ((NetworkImageView) cell.findViewById(ResourceUtils.getId(hub, "paytype_icon"))).getImageURL());
        assertEquals("Saved Card", text(hub, "paytype_name"));
    }

    @Test
    public void aPayTypeAboveZeroOpensItsOwnScreen() {
        pay("T1001", 1, "ID,IDR,EN");
        PayInfoCollectActivity collect = started(PayInfoCollectActivity.class);
        // Pay type 1 goes straight to its collect screen, marked as assigned.
        assertEquals(1, collect.getIntent().getIntExtra("paytype", 0));
        assertTrue(collect.getIntent().getBooleanExtra("isAssigned", false));
    }

    @Test
    public void anUnknownTransidReachesTheCallbackWithTheGatewaysCode() {
        pay("NOPE", 0, "ID,IDR,EN");
        await(() -> !results.isEmpty());
        // The gateway's retcode 201 reaches the callback unchanged; the message argument shows the
        // entry on failure.
        assertTrue(results.get(0), results.get(0).startsWith("201:"));
    }

    @Test
    public void aCountryWithoutPayTypesOpensCountrySelection() {
        pay("T1001", 0, "MY,MYR,EN");
        SelectCountryActivity select = started(SelectCountryActivity.class);
        // The user must choose a country, a toast is shown and no callback has fired yet.
        assertTrue(select.getIntent().getBooleanExtra("isStartPay", false));
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aTamperedSignEndsAsANetworkFailure() {
        gateway.tamperSigns(true);
        try {
            pay("T1001", 0, "ID,IDR,EN");
            await(() -> !results.isEmpty());
        } finally {
            // The gateway is shared by every test, so signing is restored even if the wait fails.
            gateway.tamperSigns(false);
        }
        assertTrue(results.get(0), results.get(0).startsWith("-1:"));
        // No screen opens after the bad sign.
        assertEquals(null, peekStarted());
    }
}
