/*
 * Holds the state of the one payment in progress as a process-wide singleton: the order returned
 * by the server, the order number, the chosen pay channel, collected element fields and the
 * country, currency and language picked for this payment. PayLauncher and the pay screens read and
 * write it through getInstance, and reset puts every field back to its initial value when a flow
 * ends or is cancelled.
 */
package com.talvaren.lib.session;

import android.content.Context;

import com.talvaren.lib.model.ElementField;
import com.talvaren.lib.model.PayChannel;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.network.PayApiClient;
import com.talvaren.lib.utils.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class PaySession {

    private PayApiClient order;
    private String orderNo;
    private PayChannel payChannel;
    /**
     * Only grows through addPayMethod and is cleared in place by reset; getPayMethods returns this
     * live list, not a copy.
     */
    private List<ElementField> payMethods = new ArrayList<ElementField>();

    private Boolean started = false;
    private String countryCode = "";
    private String currencyCode = "";
    private String languageCode = "";


    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PaySession instance;

    public static PaySession getInstance() {
        if (instance == null) {
            synchronized (PaySession.class) {
                if (instance == null) {
                    instance = new PaySession();
                }
            }
        }
        return instance;
    }

    /**
     * Objects made here share no state with the one from getInstance.
     */
    public PaySession() {
    }

    public final PayApiClient getOrder() {
        return order;
    }

    public final void setOrder(PayApiClient payApiClient) {
        this.order = payApiClient;
    }

    public final String getOrderNo() {
        return orderNo;
    }

    public final void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public final PayChannel getPayChannel() {
        return payChannel;
    }

    public final void setPayChannel(PayChannel payChannel) {
        this.payChannel = payChannel;
    }

    public final Boolean getStarted() {
        return started;
    }

    public final void setStarted(Boolean started) {
        this.started = started;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    public final void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public final String getCurrencyCode() {
        return currencyCode;
    }

    public final void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public final String getLanguageCode() {
        return languageCode;
    }

    public final void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public final List<ElementField> getPayMethods() {
        return payMethods;
    }

    public final void addPayMethod(ElementField payMethod) {
        payMethods.add(payMethod);
    }

    /**
     * Matches the field initial values; the list is cleared in place, so anyone holding it from
     * getPayMethods sees it empty.
     */
    public final void reset() {
        order = null;
        orderNo = null;
        payChannel = null;
        started = false;
        countryCode = "";
        currencyCode = "";
        languageCode = "";
        payMethods.clear();
    }

    /**
     * Requires an order to be set. Gives the id of the first element for this pay type, or "" when
     * no pay type matches or its element list is empty.
     */
    public final String getFirstChannelName(int payTypeCode) {
        PayType payType = order.findPayType(payTypeCode);
        return (payType == null || payType.getElementList().length <= 0)
                ? ""
                : payType.getElementList()[0].getId();
    }

    public static String getLocalizedString(String placeholder, Context context) {
        // Reads the placeholder as a key from PrefsStore and gives "" when it is not stored.
        return new PrefsStore(context).getString(placeholder, "");
    }
}
