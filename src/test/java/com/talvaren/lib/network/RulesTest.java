/*
 * Checks, under Robolectric, how the network layer turns server text into app state.
 * EncryptedHttpClient unwraps a signed, AES-sealed envelope. TalvaRenPOSTReqTaskListenerImp routes
 * an answer to success or failure and fills the PaySession singleton and PrefsStore. WeakHandler,
 * PayChannel, CountryInfo and GridPayTypeAdapter are each held to their edge cases. The static
 * helpers envelope and sealed build response text in the shape the client reads, and task wires a
 * listener that logs each outcome into heard, which the tests then compare with values traced from
 * the JSON built here.
 */
package com.talvaren.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.model.CountryInfo;
import com.talvaren.lib.model.PayChannel;
import com.talvaren.lib.network.response.NetworkResponse;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.PrefsStore;
import com.talvaren.lib.utils.WeakHandler;
import com.talvaren.lib.utils.crypto.AesCipher;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, which backs PrefsStore, resource lookups and the inflated grid
     * views.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in arrival order: listener results and posted tasks. JUnit makes a new instance per
     * test method, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Fields are pasted in without escaping, so body and sign must hold no quotes (Base64 and hex
     * never do). For example, envelope(5, "", "") gives
     * {"retcode":5,"errmsg":"e","body":"","sign":""}.
     */
    private static String envelope(int retcode, String body, String sign) {
        return "{\"retcode\":" + retcode + ",\"errmsg\":\"e\",\"body\":\"" + body + "\",\"sign\":\"" + sign + "\"}";
    }

    /**
     * Builds a well-formed envelope: body is the Base64 of data AES-encrypted under the key's
     * bytes, and sign is sha256Hex of data followed by the key. The client is never handed this
     * key, so decoding relies on generateRandomKey returning the same key on every call, as
     * CryptoTest asserts.
     */
    private static String sealed(String data) throws Exception {
        String key = AesCipher.generateRandomKey();
        return envelope(0, Base64Codec.encode(AesCipher.encrypt(data.getBytes(), key.getBytes())), ResourceUtils.sha256Hex(data + key));
    }

    @Test
    public void theEnvelopeGivesItsDataOrAFailureOfMinusOne() throws Exception {
        // Each input must fail: empty text, text that is not JSON, an outer retcode other than 0,
        // and a body that is Base64 but not ciphertext, with an empty sign.
        String[] broken = {"", "not json", envelope(5, "", ""), envelope(0, Base64Codec.encode("plain".getBytes()), "")};
        for (String text : broken) {
            // A new client for each input, so getRetCode cannot keep a value from the previous
            // read.
            EncryptedHttpClient client = new EncryptedHttpClient();
            // The input text is the assertion message, naming the case that failed; the failure
            // must show as -1 both in the returned object and in getRetCode.
            assertEquals(text, -1, client.readResponse(text).getInt("retcode"));
            assertEquals(-1, client.getRetCode());
        }
        EncryptedHttpClient client = new EncryptedHttpClient();
        // A readable envelope whose inner answer carries retcode 7 is returned as it is, with
        // errmsg "no" and getRetCode 7. The -1 is kept for envelopes that cannot be read at all.
        JSONObject refused = client.readResponse(sealed("{\"retcode\":7,\"errmsg\":\"no\"}"));
        assertEquals("no", refused.getString("errmsg"));
        assertEquals(7, client.getRetCode());
        // Whitespace around the envelope is tolerated, and getRetCode drops back to 0, so it
        // always reflects the latest read on this client.
        assertEquals("ok", client.readResponse(" " + sealed("{\"retcode\":0,\"v\":\"ok\"}") + "\n").getString("v"));
        assertEquals(0, client.getRetCode());
    }

    /**
     * On success the listener logs "ok"; on failure it logs code, message and data joined by
     * colons. The heard list therefore shows which path onSuccess chose for an answer.
     */
    private TalvaRenPOSTReqTaskListenerImp task(TalvaRenPOSTReqTaskListenerImp.ReqType type) {
        return new TalvaRenPOSTReqTaskListenerImp(context, new RequestListener() {
            @Override
            public void onSuccess(NetworkResponse response) {
                heard.add("ok");
            }

            @Override
            public void onFailure(NetworkResponse response) {
                heard.add(response.getCode() + ":" + response.getMessage() + ":" + response.data);
            }
        }, type);
    }

    /**
     * Session id S1; pay type 2 with a single element "cardno", and pay type 5 flagged
     * latelypaytype with no elements; a staticurl param "u/"; the given country with currency C
     * and language l.
     */
    private static JSONObject session(String country) throws JSONException {
        return new JSONObject("{\"sessionid\":\"S1\",\"paytypelist\":[{\"paytype\":2,\"elementlist\":[{\"id\":\"cardno\"}]},"
                + "{\"paytype\":5,\"latelypaytype\":1,\"elementlist\":[]}],\"paramlist\":[{\"name\":\"staticurl\",\"value\":\"u/\"}],"
                + "\"countryinfo\":{\"paycountry\":\"" + country + "\",\"paycurrency\":\"C\",\"lang\":\"l\"}}");
    }

    @Test
    public void aSessionAnswerFillsTheSessionAndStoresAChangedCountryOnly() throws Exception {
        // This answer has retcode 7, so it goes to onFailure (the log gets "7:no:O9"), yet the
        // order id O9 is still written into PaySession.
        task(TalvaRenPOSTReqTaskListenerImp.ReqType.PAYORDER).onSuccess(new JSONObject("{\"code\":7,\"retcode\":7,\"errmsg\":\"no\",\"orderid\":\"O9\"}"));
        assertEquals("O9", PaySession.getInstance().getOrderNo());

        task(TalvaRenPOSTReqTaskListenerImp.ReqType.BEGIN_SESSION).onSuccess(session("ID"));
        // The failure from the PAYORDER answer comes first, then the success of the session
        // answer; the failure's data part carries the order id.
        assertEquals(Arrays.asList("7:no:O9", "ok"), heard);
        PrefsStore prefs = new PrefsStore(context);
        // The staticurl entry of paramlist is copied into preferences under its own name.
        assertEquals("u/", prefs.getString("staticurl", ""));
        // With no country stored yet, the answer's country ID, currency C and language l are saved
        // under the three UserSelected keys.
        assertEquals("ID/C/l", prefs.getString("UserSelectedCountryCode", "") + "/" + prefs.getString("UserSelectedCurrencyCode", "")
                + "/" + prefs.getString("UserSelectedLanguageCode", ""));
        PaySession paySession = PaySession.getInstance();
        // The parsed session answer becomes the session's order; findPayType gives null for type
        // 9, which the answer lacks.
        PayApiClient order = paySession.getOrder();
        assertEquals("S1", order.getSessionId());
        assertEquals(5, order.findPayType(5).getPayType());
        assertNull(order.findPayType(9));
        // Type 5 is the active type because it alone carries latelypaytype 1.
        assertEquals(5, order.findActivePayType().getPayType());
        assertEquals(5, order.findActivePayTypeCode());
        // Both 5 (no elements) and 9 (absent) give an empty string rather than null, since null
        // would print as "null" here; 2 gives its first element id.
        assertEquals("cardno/", paySession.getFirstChannelName(2) + "/" + paySession.getFirstChannelName(5) + paySession.getFirstChannelName(9));

        // The user picks TH. An answer repeating country ID keeps TH, while an answer with MY,
        // which differs from the previous answer, overwrites it.
        prefs.putString("UserSelectedCountryCode", "TH");
        task(TalvaRenPOSTReqTaskListenerImp.ReqType.BEGIN_SESSION).onSuccess(session("ID"));
        assertEquals("TH", prefs.getString("UserSelectedCountryCode", ""));
        task(TalvaRenPOSTReqTaskListenerImp.ReqType.BEGIN_SESSION).onSuccess(session("MY"));
        assertEquals("MY", prefs.getString("UserSelectedCountryCode", ""));
        // With no pay types, the active type is null and its code falls back to -1.
        order.getPayTypes().clear();
        assertNull(order.findActivePayType());
        assertEquals(-1, order.findActivePayTypeCode());

        // The list is captured before reset so the test can check afterwards that reset empties
        // this same object.
        List<?> methods = paySession.getPayMethods();
        paySession.addPayMethod(null);
        paySession.setCountryCode("ID");
        paySession.setStarted(true);
        paySession.reset();
        // After reset, country, currency and language concatenate to nothing, so each is an empty
        // string, not null; started is false, the order is null and the list is empty.
        assertEquals("/false/null/0", paySession.getCountryCode() + paySession.getCurrencyCode() + paySession.getLanguageCode() + "/"
                + paySession.getStarted() + "/" + paySession.getOrder() + "/" + methods.size());
        // The same list instance is kept, so any holder of it sees it emptied in place.
        assertSame(methods, paySession.getPayMethods());
    }

    @Test
    public void aPostedTaskRunsThoughOnlyTheHandlerHoldsIt() {
        WeakHandler handler = new WeakHandler(Looper.getMainLooper());
        // Only the handler refers to this lambda; the test holds no reference to it.
        handler.postDelayed(() -> heard.add("ran"), 100);
        // Requests a collection, which gives a weakly held task the chance to disappear before it
        // is due.
        System.gc();
        // Advances the paused main looper's clock by exactly the 100 ms delay, which is enough to
        // run the task; the test expects it to have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("ran"), heard);
    }

    @Test
    public void payParamDecodesOnlyInModeTwoAndCountriesNeedTheirNames() throws Exception {
        String param = Base64Codec.encode("{\"url\":\"http://p\",\"type\":\"post\",\"params\":\"a=1\"}".getBytes());
        PayChannel post = new PayChannel();
        post.parse(new JSONObject("{\"paychannel\":9,\"mode\":2,\"payparam\":\"" + param + "\"}"));
        assertEquals("http://p/a=1", post.getUrl() + "/" + new String(post.getParams()));
        PayChannel other = new PayChannel();
        // The same payparam in mode 1 is not decoded, so the url stays null.
        other.parse(new JSONObject("{\"mode\":1,\"payparam\":\"" + param + "\"}"));
        assertNull(other.getUrl());
        PayChannel bad = new PayChannel();
        // "@@@@" is not valid Base64; parse still returns normally and the url stays null.
        bad.parse(new JSONObject("{\"mode\":2,\"payparam\":\"@@@@\"}"));
        assertNull(bad.getUrl());

        CountryInfo country = new CountryInfo();
        try {
            // This JSON lacks a field that parse requires, so parse throws; code is already set by
            // then, so a failed parse leaves partial state behind.
            country.parse(new JSONObject("{\"code\":\"ID\",\"en\":\"Indonesia\"}"));
            fail();
        } catch (JSONException expected) {
            assertEquals("ID", country.getCode());
        }
        try {
            // A string name that does not exist throws NotFoundException rather than giving null
            // or an empty string.
            ResourceUtils.getStringValue(context, "no_such_text");
            fail();
        } catch (android.content.res.Resources.NotFoundException expected) {
        }
    }

    @Test
    public void theGridShowsMoreOnlyFromTheNinthCellAndTheDefaultForAnEmptyItem() {
        // Cell 0 points at a closed loopback port, cell 1 is empty, and "more" sits at position 2
        // and at position 8 (the ninth cell).
        List<String> items = Arrays.asList("http://127.0.0.1:9/a.png", "", "more", "4", "5", "6", "7", "8", "more");
        GridPayTypeAdapter adapter = new GridPayTypeAdapter(context, items);
        int[] defaults = new int[9];
        String[] urls = new String[9];
        for (int i : new int[] {0, 1, 2, 8}) {
            // A null convertView makes the adapter build a fresh cell; the icon is looked up by
            // the resource name paytype_icon.
            NetworkImageView icon = adapter.getView(i, null, new FrameLayout(context)).findViewById(ResourceUtils.getId(context, "paytype_icon"));
            // The default image id is read by reflection.
            defaults[i] = ReflectionHelpers.getField(icon, "mDefaultImageId");
            urls[i] = icon.getImageURL();
        }
        assertEquals(items.get(0), urls[0]);
        // An empty item sets no usable URL and falls back to the default pay-type drawable.
        assertEquals(ResourceUtils.getDrawable(context, "talvaren_icon_paytype_default"), defaults[1]);
        // At position 2, "more" is handled as an ordinary image URL; only the ninth cell gets the
        // "more" treatment.
        assertEquals("more", urls[2]);
        assertEquals(ResourceUtils.getDrawable(context, "talvaren_gridtiem_more"), defaults[8]);
        // The ninth cell shows the "more" drawable and sets no URL at all.
        assertNull(urls[8]);
    }
}
