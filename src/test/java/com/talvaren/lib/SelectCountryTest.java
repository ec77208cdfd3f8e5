/*
 * Tests of the country selection screen that opens when a payment cannot go straight to its pay
 * types, and of the stored country, currency and language behind it. pay() starts a payment. The
 * tests wait for the screen's fields to fill from the country list, pick entries from picker
 * dialogs and submit. They then check the gateway's begin-session parameters, the stored
 * preferences and the next screen started. click() idles the main looper so that posted work has
 * run before the next step.
 */
package com.talvaren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.talvaren.lib.activities.AboutHaloPayActivity;
import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.PayHubActivity;
import com.talvaren.lib.activities.PayInfoCollectActivity;
import com.talvaren.lib.activities.SelectCountryActivity;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.utils.PrefsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SelectCountryTest extends HostTestBase {

    private void click(Activity a, String id) {
        a.findViewById(ResourceUtils.getId(a, id)).performClick();
        // Without idling, posted work such as showing a picker or starting a screen would not have
        // run when click returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(Activity a, String id) {
        return ((TextView) a.findViewById(ResourceUtils.getId(a, id))).getText().toString();
    }

    /** Opens the picker of the row and picks entry i. */
    private void pick(Activity a, String row, int i) {
        click(a, row);
        // The picker's list lives in the latest dialog; getView builds a real row so listeners
        // that read the clicked view get one.
        ListView list = latestDialog().findViewById(ResourceUtils.getId(a, "country_list"));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The screen that a 203 at start opens, preset to MY. */
    private SelectCountryActivity afterNoPayType(int payType) {
        pay("T1001", payType, "MY,MYR,EN");
        SelectCountryActivity select = started(SelectCountryActivity.class);
        // The country list loads asynchronously, so the wait is for the preset MY to appear as
        // Malaysia.
        await(() -> "Malaysia".equals(text(select, "text_country")));
        return select;
    }

    @Test
    public void anotherCountryAndCurrencyBeginASessionAndOpenTheCashier() {
        SelectCountryActivity select = afterNoPayType(0);
        // Entry 0 is Indonesia; picking it resets currency and language to its own, Rupiah and
        // Bahasa Indonesia.
        pick(select, "rl_country", 0);
        assertEquals("Rupiah", text(select, "text_currency"));
        assertEquals("Bahasa Indonesia", text(select, "text_language"));
        pick(select, "rl_currency", 1);
        click(select, "btn_submit");
        started(PayHubActivity.class);
        Map<String, String> begin = gateway.getLastBeginSession();
        // The new session keeps transid T1001 and sends the picked codes, here ID/USD/id.
        assertEquals("ID/USD/id/T1001", begin.get("country") + "/" + begin.get("currency") + "/" + begin.get("language") + "/" + begin.get("transid"));
        PrefsStore prefs = new PrefsStore(select);
        assertEquals("USD", prefs.getString("UserSelectedCurrencyCode", ""));
        assertTrue(select.isFinishing());
    }

    @Test
    public void aFixedPayTypeOpensItsOwnScreenAfterTheSwitch() {
        SelectCountryActivity select = afterNoPayType(1);
        pick(select, "rl_country", 0);
        click(select, "btn_submit");
        // With pay type 1 fixed at start, the switch opens that type's collect screen instead of
        // the hub.
        assertEquals(1, started(PayInfoCollectActivity.class).getIntent().getIntExtra("paytype", 0));
    }

    @Test
    public void noPayTypeDialogSwitchesCountryOrGoesBackToTheApp() {
        SelectCountryActivity select = afterNoPayType(0);
        click(select, "btn_submit");
        // The wait checks for a positive_button so that it settles on the confirm dialog only.
        await(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(ResourceUtils.getId(select, "positive_button")) != null);
        Dialog dialog = latestDialog();
        // Positive only closes the dialog, leaving the screen up with no result; a second submit
        // brings the dialog back, and negative ends with code 2.
        dialog.findViewById(ResourceUtils.getId(select, "positive_button")).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(results.isEmpty());
        click(select, "btn_submit");
        await(() -> latestDialog() != dialog && latestDialog().findViewById(ResourceUtils.getId(select, "negative_button")) != null);
        latestDialog().findViewById(ResourceUtils.getId(select, "negative_button")).performClick();
        assertEquals("2", results.get(0).split(":")[0]);
    }

    @Test
    public void theCashiersEntryPreselectsTheStoredChoiceAndToastsAFailure() {
        PrefsStore prefs = new PrefsStore(host);
        // Stored TH and en preselect Thailand, Baht and English on the screen opened from the
        // hub's payment options.
        prefs.putString("UserSelectedCountryCode", "TH");
        prefs.putString("UserSelectedLanguageCode", "en");
        pay("T1002", 0, "ID,IDR,EN");
        click(started(PayHubActivity.class), "layout_payment_options");
        SelectCountryActivity select = started(SelectCountryActivity.class);
        await(() -> "Thailand".equals(text(select, "text_country")));
        assertEquals("Baht/English", text(select, "text_currency") + "/" + text(select, "text_language"));
        // With transId changed to NOPE the session request fails; its error shows as a toast and
        // no screen starts.
        ImageLoadHelper.transId = "NOPE"; // the order is gone at the gateway
        click(select, "btn_submit");
        await(() -> "unknown transid NOPE".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, peekStarted());
    }

    @Test
    public void theAboutLinkOpensAbout() {
        click(afterNoPayType(0), "about_halopay_text");
        started(AboutHaloPayActivity.class);
    }

    @Test
    public void aNewCountryVersionRefreshesTheStoredCountries() {
        PrefsStore prefs = new PrefsStore(host);
        // A stored version of 0 and an empty list make the start fetch the countries, raising the
        // stored version to 1.
        prefs.putString("countryversion", "0");
        prefs.putString("SupportedCountry", "{}");
        pay("T1002", 0, "ID,IDR,EN");
        await(() -> prefs.getString("SupportedCountry", "").contains("Malaysia"));
        assertEquals("1", prefs.getString("countryversion", ""));
    }

    @Test
    public void aSessionCountryMissingFromTheListSelectsNoCurrency() {
        // BR is not in the list, so language falls back to English and no currency is selected.
        pay("T1001", 0, "BR,BRL,PT");
        SelectCountryActivity select = started(SelectCountryActivity.class);
        await(() -> "English".equals(text(select, "text_language")));
        assertEquals("", text(select, "text_currency"));
    }
}
