/*
 * Starts a payment and routes the user through the pay screens. startPay chooses where the
 * language, country and currency come from, then requestPay opens a session through
 * PayApiClient.beginSession. On success launchPayHub opens the hub, or opens the first pay type
 * directly when a channel is preset. On failure, code 203 sends the user to country selection, and
 * any other code is reported to the result callback before the session and activities are torn
 * down. openPayType decides whether a pay type needs the info collection screen or can be
 * submitted at once through submitOrder.
 */
package com.talvaren.lib.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.PayHubActivity;
import com.talvaren.lib.activities.PayInfoCollectActivity;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.interfaces.TalvaRenResultCallback;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.network.PayApiClient;
import com.talvaren.lib.network.PayFlowHandler;
import com.talvaren.lib.network.RequestListener;
import com.talvaren.lib.network.response.NetworkResponse;
import com.talvaren.lib.utils.ActivityStack;
import com.talvaren.lib.utils.PrefsStore;

import java.util.List;

public class PayLauncher {
    private static PayLauncher instance;

    public static synchronized PayLauncher getInstance() {
        if (instance == null) {
            synchronized (PayLauncher.class) {
                if (instance == null)
                    instance = new PayLauncher();
            }
        }
        return instance;
    }

    /**
     * Source order: a stored country code wins; if there is none, exactly three preset codes are
     * used; any other codes array falls back to the device locale. For example, with no stored
     * country and codes {"XX","YYY","zz"}, the session is marked started and the request uses
     * country XX, currency YYY and language zz.
     */
    public final void startPay(final Activity context, String transId, int payType, String[] codes) {
        if (context == null) {
            return;
        }
        PrefsStore prefsStore = new PrefsStore(context);
        String countryCode = prefsStore.getString("UserSelectedCountryCode", "");
        String currencyCode = prefsStore.getString("UserSelectedCurrencyCode", "");
        String languageCode = prefsStore.getString("UserSelectedLanguageCode", "");
        PayApiClient order = PaySession.getInstance().getOrder();
        // Stays empty when there is no order yet, so a first request opens a new session id.
        String sessionId = "";
        PaySession instance = PaySession.getInstance();
        if (order != null) {
            sessionId = order.getSessionId();
        }

        if (!TextUtils.isEmpty(countryCode)) {
            // With a stored country, the stored currency and language are sent even if they are
            // empty.
            requestPay(context, transId, payType, languageCode, countryCode, currencyCode, sessionId, TalvaRenPay.resultCallback);
        } else if (codes == null || codes.length != 3) {
            // No stored selection and no preset codes: fall back to the device locale
            String country = context.getResources().getConfiguration().locale.getCountry();
            // The device locale gives no currency, so an empty currency is sent.
            requestPay(context, transId, payType, context.getResources().getConfiguration().locale.getLanguage(), country, "", sessionId, TalvaRenPay.resultCallback);
        } else {
            // Preset codes are ordered country, currency, language
            final String selectedCountry = codes[0];
            final String selectedCurrency = codes[1];
            final String selectedLanguage = codes[2];
            instance.setStarted(true);
            instance.setCountryCode(selectedCountry);
            instance.setCurrencyCode(selectedCurrency);
            instance.setLanguageCode(selectedLanguage);
            requestPay(context, transId, payType, selectedLanguage, selectedCountry, selectedCurrency, sessionId, TalvaRenPay.resultCallback);
        }
    }

    private void requestPay(final Context context, String transId, int payType, String languageCode, String countryCode, String currencyCode, String sessionId, final TalvaRenResultCallback callback) {
        PayApiClient.beginSession(context, transId, payType, languageCode, countryCode, currencyCode, sessionId, new RequestListener() {

            @Override
            public final void onSuccess(NetworkResponse response) {
                launchPayHub(context);
            }

            @Override
            public final void onFailure(NetworkResponse response) {
                Intent intent = null;
                // Code 203 opens the country selection screen marked as started from startPay and
                // shows the server message; the callback is not called and the session is kept, so
                // the user can pick a country and retry.
                if (response.getCode() == 203) {
                    try {
                        intent = new Intent(context, Class.forName("com.talvaren.lib.activities.SelectCountryActivity"));
                        intent.putExtra("isStartPay", true);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    context.startActivity(intent);
                    Toast.makeText(context.getApplicationContext(), response.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Any other failure is passed on with its own code, or 104 and an empty message
                // when there is no response.
                int code = response == null ? 104 : response.getCode();
                String message = (response == null || response.getMessage() == null) ? "" : response.getMessage();
                // The session reset and the finishing of activities happen only when a callback
                // exists, so without one the screens stay open.
                if (callback != null) {
                    callback.onPayResult(code, message);
                    PaySession.getInstance().reset();
                    ActivityStack.getInstance();
                    ActivityStack.finishAll();
                }
            }
        });
    }

    /**
     * Does nothing without an order. A positive channelId skips the hub and opens the first
     * pay type as a fixed pay type, so the pay type list must then be non-empty.
     */
    public static void launchPayHub(Context context) {
        PayApiClient order = PaySession.getInstance().getOrder();
        if (order == null) {
            return;
        }
        List<PayType> payTypes = order.getPayTypes();

        if (ImageLoadHelper.channelId > 0) {
            openPayType(context, payTypes.get(0), true);
            return;
        }
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName("com.talvaren.lib.activities.PayHubActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        context.startActivity(intent);
    }

    /**
     * Does nothing without an order; otherwise pays under the current session id and leaves the
     * result to PayFlowHandler.
     */
    public static void submitOrder(Context context, int paytype, String payInfo) {
        PayApiClient order = PaySession.getInstance().getOrder();
        if (order == null) {
            return;
        }
        PayApiClient.payOrder(context, order.getSessionId(), paytype, payInfo, new PayFlowHandler(context, paytype));
    }

    /**
     * The call does nothing for a null pay type, and also for a non-fixed type whose element list
     * is null and whose pay mode is not 0, 1 or 2.
     */
    public static void openPayType(Context context, PayType payType, Boolean isFixedPayType) {
        if (payType == null) {
            return;
        }
        if (isFixedPayType) {
            // For a fixed pay type, the hub opens instead when there are no fields to collect or
            // cached data already exists; otherwise collection runs with isAssigned set.
            if (payType.getElementList() == null || payType.getCache() != null) {
                context.startActivity(new Intent(context, PayHubActivity.class));
                return;
            }
            Intent intent = new Intent(context, PayInfoCollectActivity.class);
            intent.putExtra("paytype", payType.getPayType());
            intent.putExtra("isAssigned", true);
            context.startActivity(intent);
        } else if (payType.getElementList() != null) {
            Intent intent = new Intent(context, PayInfoCollectActivity.class);
            intent.putExtra("paytype", payType.getPayType());
            context.startActivity(intent);
        } else if (payType.getPayMode() == 0) {
            Intent intent = new Intent(context, PayInfoCollectActivity.class);
            intent.putExtra("paytype", payType.getPayType());
            context.startActivity(intent);
        } else if (payType.getPayMode() == 1) {
            submitOrder(context, payType.getPayType(), null);
        } else if (payType.getPayMode() == 2) {
            submitOrder(context, payType.getPayType(), null);
        }
    }
}
