/*
 * Robolectric tests of the payment flow, from the hub screen through collect screens, the web page
 * and result dialogs, down to the result callback. Each test starts a payment with hub(), then
 * picks a pay type or taps a button through the id-name helpers. It then sets the order status at
 * the gateway and waits for a dialog or for the first entry in results, written as "code:message".
 * Views and strings are looked up by resource name at run time through ResourceUtils, so a renamed
 * id fails at lookup rather than at compile time. order() and dialog() are the sync points: they
 * block until the gateway records a new order or a new CommonDialog shows, so the assertions after
 * them see settled state.
 */
package com.talvaren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.MorePaytypeActivity;
import com.talvaren.lib.activities.PayHubActivity;
import com.talvaren.lib.activities.PayInfoCollectActivity;
import com.talvaren.lib.activities.WebActivity;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.widgets.CommonDialog;
import com.talvaren.lib.widgets.PickerCollectView;
import com.talvaren.lib.widgets.RadioCollectView;
import com.talvaren.lib.widgets.TextCollectView;

import java.util.Objects;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends HostTestBase {

    /**
     * Resolves a string by resource name against host, so expected texts come from the same
     * resources the screens use rather than from fixed wording.
     */
    private String str(String name) {
        return ResourceUtils.getStringValue(host, name);
    }

    /**
     * Finds a view by id name inside a Dialog, a View or, failing both, an Activity; any other
     * object throws ClassCastException. The id is always resolved against host, so every screen
     * must share the host's resources.
     */
    private View view(Object in, String id) {
        int i = ResourceUtils.getId(host, id);
        return in instanceof Dialog ? ((Dialog) in).findViewById(i)
                : in instanceof View ? ((View) in).findViewById(i) : ((Activity) in).findViewById(i);
    }

    private void click(Object in, String id) {
        // An id name missing from the container gives a null view and fails here with
        // NullPointerException.
        view(in, id).performClick();
    }

    private PayHubActivity hub(String country) {
        // Every hub-based test pays for transid T1001 with pay type 0; only the
        // "country,currency,language" triple varies.
        pay("T1001", 0, country);
        return started(PayHubActivity.class);
    }

    /** Runs the action and waits for the order it makes at the stand-in. */
    private String order(Runnable action) {
        // Taking the last order id before the action lets the wait notice a new order even when
        // earlier steps already made one; Objects.equals copes with a null before any order
        // exists.
        String before = gateway.getLastOrderId();
        action.run();
        await(() -> !Objects.equals(before, gateway.getLastOrderId()));
        return gateway.getLastOrderId();
    }

    /**
     * The hub lists pay types in paytype_grid and other screens in paytype_list; performItemClick
     * with a null view and the position as id fires the list's click listener as a tap would.
     */
    private void choose(Activity screen, int position) {
        ((AdapterView<?>) view(screen, screen instanceof PayHubActivity ? "paytype_grid" : "paytype_list"))
                .performItemClick(null, position, position);
    }

    /** The next CommonDialog shown after prev. */
    private Dialog dialog(Dialog prev) {
        // Requiring a dialog other than prev lets a caller wait for the dialog that replaces one
        // it just clicked; passing null accepts any showing CommonDialog.
        await(() -> latestDialog() != prev && latestDialog() instanceof CommonDialog && latestDialog().isShowing());
        return latestDialog();
    }

    private String text(Object in, String id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    /**
     * Fields are the direct children of payinfo_collect_layout in element order, so i is the
     * element index; in the two-to-a-row layout the children are rows and this cast fails.
     */
    private TextCollectView field(Activity a, int i) {
        return (TextCollectView) ((ViewGroup) view(a, "payinfo_collect_layout")).getChildAt(i);
    }

    private void awaitResult(String expected) {
        // Only the first callback result is checked, so a later duplicate would pass unnoticed.
        await(() -> !results.isEmpty());
        assertEquals(expected, results.get(0));
    }

    @Test
    public void theRecentPayTypeShowsItsCacheTabsAndPays() {
        PayHubActivity hub = hub("ID,IDR,EN");
        TextCollectView card = field(hub, 0);
        // For ID the recent card is cached, so field 0 shows the masked number and its input is
        // disabled.
        assertEquals("4111********1111", card.getValue());
        assertFalse(card.getInputView().isEnabled());
        assertEquals("Use another card", text(hub, "switch_paytype_text"));
        click(hub, "switch_paytype_text");
        PayInfoCollectActivity other = started(PayInfoCollectActivity.class);
        // Switching opens a fresh collect screen flagged isReInit for pay type 2.
        assertTrue(other.getIntent().getBooleanExtra("isReInit", false));
        assertEquals(2, other.getIntent().getIntExtra("paytype", 0));

        // The more tab shows the grid and hides the pay button; the recent tab hides the grid
        // again.
        click(hub, "more_payment_ll");
        assertEquals(View.VISIBLE, view(hub, "paytype_grid").getVisibility());
        assertEquals(View.GONE, view(hub, "pay_order_btn").getVisibility());
        click(hub, "recent_payment_ll");
        assertEquals(View.GONE, view(hub, "paytype_grid").getVisibility());

        // Counting submissions first keeps the check independent of orders that earlier steps left
        // at the gateway.
        int sent = gateway.getSubmitted().size();
        click(hub, "pay_order_btn");
        // With the cvv empty the pay button only toasts; nothing is submitted.
        assertEquals(str("talvaren_submit_payinfo_not_complete"), ShadowToast.getTextOfLatestToast());
        field(hub, 1).getInputView().setText("123");
        String orderid = order(() -> click(hub, "pay_order_btn"));
        assertEquals(sent + 1, gateway.getSubmitted().size());
        // the card number equals its vtype, so only the cvv is sent
        assertEquals("{cvv=123}", gateway.getSubmitted().get(sent).toString());
        // Status 2 ends in result code 0 with the success text, and the hub closes.
        gateway.setStatus(orderid, 2, null);
        awaitResult("0:" + str("talvaren_order_pay_success"));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void aRecentPayTypeWithoutCacheShowsItsElementsAndBackCancels() {
        PayHubActivity hub = hub("TH,THB,EN");
        // With no cache for TH, the first element is an E-mail text field whose label sits in
        // input_left_icon.
        assertEquals("E-mail", text(field(hub, 0), "input_left_icon"));
        assertEquals(2, ((AdapterView<?>) view(hub, "paytype_grid")).getCount());
        // Back is sent through onKeyDown and ends in code 2 with the user-cancel text.
        hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        awaitResult("2:" + str("talvaren_toast_user_cancel"));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void theCollectScreenShowsTheFieldsAndSendsThemAsPayorder() {
        // Position 0 of the ID grid is Bank Transfer, which opens the collect screen with its
        // elements.
        choose(hub("ID,IDR,EN"), 0);
        PayInfoCollectActivity collect = started(PayInfoCollectActivity.class);
        assertEquals("Bank Transfer", text(collect, "paytype_name"));
        assertEquals("IDR 150,000", text(collect, "text_pay_amount"));
        // Icon and help image URLs are relative paths joined to the gateway base URL.
        assertEquals(gateway.getBaseUrl() + "static/logo_bank.png", ((NetworkImageView) view(collect, "paytype_icon")).getImageURL());
        ViewGroup fields = (ViewGroup) view(collect, "payinfo_collect_layout");
        assertTrue(fields.getChildAt(1) instanceof RadioCollectView);
        assertTrue(fields.getChildAt(2) instanceof PickerCollectView);

        click(collect, "paychannel_help");
        // The help dialog is read without waiting, since the click shows it at once.
        NetworkImageView pic = (NetworkImageView) view(latestDialog(), "help_pic");
        assertEquals(gateway.getBaseUrl() + "static/help_bank.png", pic.getImageURL());

        int sent = gateway.getSubmitted().size();
        click(collect, "pay_order_btn");
        assertEquals(str("talvaren_submit_payinfo_not_complete"), ShadowToast.getTextOfLatestToast());
        field(collect, 0).getInputView().setText("Ann");
        String orderid = order(() -> click(collect, "pay_order_btn"));
        assertEquals(sent + 1, gateway.getSubmitted().size());
        // Only holder was typed; bank=BCA and term=1 are the radio and picker defaults, and the
        // keys print in element order.
        assertEquals("{holder=Ann, bank=BCA, term=1}", gateway.getSubmitted().get(sent).toString());
        // Status 4 ends in code 1 with the delay text.
        gateway.setStatus(orderid, 4, null);
        awaitResult("1:" + str("talvaren_order_pay_delay"));
    }

    /** Mobile Billing: its payorder answers a second element list, the SMS code. */
    private PayInfoCollectActivity smsCodeWithOrder() {
        // Position 5 is Mobile Billing; its first screen takes the phone number.
        choose(hub("ID,IDR,EN"), 5);
        PayInfoCollectActivity first = started(PayInfoCollectActivity.class);
        field(first, 0).getInputView().setText("0812345678");
        order(() -> click(first, "pay_order_btn"));
        // The payorder answer opens a second collect screen that carries the new order id, and the
        // first screen closes.
        PayInfoCollectActivity collect = started(PayInfoCollectActivity.class);
        assertEquals(gateway.getLastOrderId(), collect.getIntent().getStringExtra("orderid"));
        assertTrue(first.isFinishing());
        assertEquals("SMS code", text(field(collect, 0), "input_left_icon"));
        field(collect, 0).getInputView().setText("246810");
        return collect;
    }

    @Test
    public void anElementListReopensTheCollectScreenThatSubmitsToTheOrder() {
        PayInfoCollectActivity collect = smsCodeWithOrder();
        int sent = gateway.getSubmitted().size();
        click(collect, "pay_order_btn");
        // The second submission goes to the existing order, so no new order id appears; the wait
        // is on the submission count instead of order().
        await(() -> gateway.getSubmitted().size() > sent);
        assertEquals("{otp=246810}", gateway.getSubmitted().get(sent).toString());
        // no pay channel in the answer: the result is polled
        gateway.setStatus(gateway.getLastOrderId(), 3, "Code expired");
        // Status 3 with a message shows a failure dialog titled with the failure text; no result
        // is sent until its button is pressed.
        Dialog failure = dialog(null);
        assertEquals(str("talvaren_toast_payorder_failure"), text(failure, "text_title"));
        assertEquals("Code expired", text(failure, "dialog_message"));
        assertTrue(results.isEmpty());
        click(failure, "positive_button");
        // The button passes code 999 with the gateway's message and closes the screen.
        awaitResult("999:Code expired");
        assertTrue(collect.isFinishing());
    }

    @Test
    public void submittingToAnOrderPaidMeanwhilePollsIt() {
        PayInfoCollectActivity collect = smsCodeWithOrder();
        // The order is paid before the code is sent, so polling after the submission finds status
        // 2.
        gateway.setStatus(gateway.getLastOrderId(), 2, null);
        click(collect, "pay_order_btn");
        awaitResult("0:" + str("talvaren_order_pay_success"));
    }

    @Test
    public void submittingToAFailedOrderReachesTheCallbackAndClosesTheScreens() {
        PayInfoCollectActivity collect = smsCodeWithOrder();
        gateway.setStatus(gateway.getLastOrderId(), 3, null);
        click(collect, "pay_order_btn");
        // The callback gets 303 with "order settled" straight away, with no dialog in between, and
        // the screen closes.
        awaitResult("303:order settled");
        assertTrue(collect.isFinishing());
    }

    @Test
    public void aPayTypeOfModeZeroOpensItsScreenAndAFailedPayorderOffersARetry() {
        // Voucher: pay mode 0 and no element list
        choose(hub("ID,IDR,EN"), 3);
        PayInfoCollectActivity collect = started(PayInfoCollectActivity.class);
        assertEquals("Voucher", text(collect, "paytype_name"));
        // With tampered signs the payorder fails and a retry dialog appears; the finally
        // switch-off keeps a failed assertion from leaving tampering on for later tests.
        gateway.tamperSigns(true);
        try {
            click(collect, "pay_order_btn");
            Dialog retry = dialog(null);
            assertEquals(str("talvaren_dialog_retry"), text(retry, "positive_button"));
            click(retry, "positive_button");
            assertFalse(retry.isShowing());
        } finally {
            gateway.tamperSigns(false);
        }
        // A retry that is only tapped neither reports a result nor closes the screen.
        assertTrue(results.isEmpty());
        assertFalse(collect.isFinishing());
    }

    @Test
    public void anUnpaidOrderIsPolledUntilThePayingDialogWhoseButtonsWaitOrGoBack() {
        PayHubActivity hub = hub("ID,IDR,EN");
        // E-Wallet, pay mode 1: payorder at once, no screen
        order(() -> choose(hub, 1));
        assertNull(peekStarted());
        Dialog paying = dialog(null);
        assertEquals(str("talvaren_order_is_paying"), text(paying, "dialog_message"));
        // While the order stays unpaid, the positive button polls again and brings up a new paying
        // dialog; the negative button gives up with code 4.
        click(paying, "positive_button");
        Dialog again = dialog(paying);
        assertTrue(results.isEmpty());
        click(again, "negative_button");
        awaitResult("4:" + str("talvaren_order_is_paying"));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void aBusyResultQueryOffersARetryThatAsksAgain() {
        PayHubActivity hub = hub("ID,IDR,EN");
        // Failing queries are switched off in finally before any assertion, so the retry below
        // reaches a normal gateway; the retry dialog shows the gateway's "busy" message.
        gateway.failQueries(true);
        String orderid;
        Dialog retry;
        try {
            orderid = order(() -> choose(hub, 1));
            retry = dialog(null);
        } finally {
            gateway.failQueries(false);
        }
        assertEquals("busy", text(retry, "dialog_message"));
        // Paying the order before the retry makes the repeated query find status 2.
        gateway.setStatus(orderid, 2, null);
        click(retry, "positive_button");
        awaitResult("0:" + str("talvaren_order_pay_success"));
    }

    private WebView webView(WebActivity web) {
        ViewGroup layout = (ViewGroup) view(web, "helpview_layout");
        // The WebView is the last child of helpview_layout, added after the layout's other
        // children.
        return (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void aModeTwoPayTypeOpensItsPageWhosePendingUrlPollsTheResult() {
        PayHubActivity hub = hub("ID,IDR,EN");
        // Online Banking, pay mode 2: payorder at once, its channel opens the page by GET
        String orderid = order(() -> choose(hub, 2));
        WebActivity web = started(WebActivity.class);
        WebView page = webView(web);
        assertEquals(gateway.getBaseUrl() + "web/pay?orderid=" + orderid, shadowOf(page).getLastLoadedUrl());
        // Calling the WebViewClient directly stands in for page navigation; a URL under
        // web/pending starts polling, so the status set next is picked up.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, gateway.getBaseUrl() + "web/pending?x=1");
        gateway.setStatus(orderid, 2, "Paid at the bank");
        Dialog done = dialog(null);
        assertEquals("Paid at the bank", text(done, "dialog_message"));
        // A paid status with a message still waits for the dialog's button before the result is
        // reported.
        assertTrue(results.isEmpty());
        click(done, "positive_button");
        awaitResult("0:" + str("talvaren_order_pay_success"));
    }

    /**
     * Shadow that records WebView.postUrl calls so the POST target and body can be read; the
     * static fields keep the last call, and only the test that configures this shadow uses them.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            PostingWebView.url = url;
            PostingWebView.data = data;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void moreListsTheOtherPayTypesAndAFailureUrlEndsWith999() {
        // Position 8 of the grid opens MorePaytypeActivity, which lists 10 pay types.
        choose(hub("ID,IDR,EN"), 8);
        MorePaytypeActivity more = started(MorePaytypeActivity.class);
        AdapterView<?> list = (AdapterView<?>) view(more, "paytype_list");
        assertEquals(10, list.getCount());
        // Credit Card, pay mode 2 by POST
        assertEquals("Credit Card", ((PayType) list.getItemAtPosition(7)).getPayTypeName());
        String orderid = order(() -> choose(more, 7));
        WebActivity web = started(WebActivity.class);
        WebView page = webView(web);
        assertEquals(gateway.getBaseUrl() + "web/pay", PostingWebView.url);
        // The POST body is the form-encoded order id.
        assertEquals("orderid=" + orderid, new String(PostingWebView.data));
        // Navigating to web/failure reports code 999 with the failure text and closes the web
        // screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, gateway.getBaseUrl() + "web/failure");
        awaitResult("999:" + str("talvaren_toast_payorder_failure"));
        assertTrue(web.isFinishing());
    }

    @Test
    public void payModeZeroSetsTheFieldsTwoToARow() {
        // payMode is static, so it is restored to 1 in finally to keep other tests on one field
        // per child.
        ImageLoadHelper.payMode = 0;
        try {
            choose(hub("ID,IDR,EN"), 0);
            ViewGroup rows = (ViewGroup) view(started(PayInfoCollectActivity.class), "payinfo_collect_layout");
            assertEquals(2, rows.getChildCount());
            // Each row holds two fields, so element 1, the radio, is the second child of row 0.
            assertTrue(((ViewGroup) rows.getChildAt(0)).getChildAt(1) instanceof RadioCollectView);
        } finally {
            ImageLoadHelper.payMode = 1;
        }
    }

    @Test
    public void theCollectScreenOpenedWithoutAnOrderStops() {
        // Runs the collect screen with no intent extras, and so no order, through setup and stop;
        // the test passes as long as neither step throws.
        Robolectric.buildActivity(PayInfoCollectActivity.class).setup().stop();
    }
}
