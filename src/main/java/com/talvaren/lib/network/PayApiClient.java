/*
 * Sends the payment gateway requests and keeps per-order payment data. Each static request method
 * shows a non-cancelable loading dialog attached to the caller's RequestListener, may record a
 * tracking event, wraps the listener in a TalvaRenPOSTReqTaskListenerImp tagged with the request
 * kind, builds the request from ImageLoadHelper.gatewayUrl plus an endpoint name, and queues it on
 * RequestManager. The instance side holds an order, a session id and a list of PayType entries
 * that the lookup methods search by code or by the lately-pay flag.
 */
package com.talvaren.lib.network;

import android.app.Activity;
import android.content.Context;

import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.model.OrderInfo;
import com.talvaren.lib.model.PayType;
import com.fentenix.service.network.RequestManager;
import com.talvaren.lib.network.request.impl.BeginSessionRequest;
import com.talvaren.lib.network.request.impl.PayOrderRequest;
import com.talvaren.lib.network.request.impl.QueryCountryRequest;
import com.talvaren.lib.network.request.impl.QueryResultRequest;
import com.talvaren.lib.network.request.impl.SubmitPayInfoRequest;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;
import com.talvaren.lib.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class PayApiClient {

	private OrderInfo orderInfo;
	/**
	 * Starts empty; addPayType appends, so insertion order decides which matching entry the find
	 * methods return first.
	 */
	private List<PayType> payTypes = new ArrayList<PayType>();
	private String sessionId;

	// methods business
	private static void showLoading(Context context, RequestListener parseListener) {
		// With no context no dialog is created and the listener gets none, so its later
		// dismissDialog does nothing.
		if (context == null) {
			return;
		}

		LoadingDialog loading = new LoadingDialog(context);
		// Not cancelable, so it stays up until code closes it, such as the listener's
		// dismissDialog once a reply arrives.
		loading.setCancelable(false);
		loading.setMessageText("loading");
		// Attaching before show lets a callback close this dialog; with a null listener the dialog
		// is shown but nothing keeps a reference to it.
		if (parseListener != null) {
			parseListener.setDialog(loading);
		}

		loading.show();
	}

	public static void beginSession(final Context context, String transId, int payType, String language, String country,
	                                String currency, String sessionId, final RequestListener parseListener) {
		showLoading(context, parseListener);

		HashMap<String, Object> params = new HashMap<>();
		params.put("sessionid", sessionId);
		EventTracker.track("10500", params);

		TalvaRenPOSTReqTaskListenerImp tasklistener = new TalvaRenPOSTReqTaskListenerImp(context, parseListener,
				TalvaRenPOSTReqTaskListenerImp.ReqType.BEGIN_SESSION);
		// Sent with the request; it is an empty string when no cfgversion has been stored.
		String cfgversion = new PrefsStore(context).getString("cfgversion", "");
		BeginSessionRequest request = new BeginSessionRequest(
				ImageLoadHelper.gatewayUrl + "beginsession", transId, payType,
				language, cfgversion, country, currency, sessionId, tasklistener);
		BeginSessionRequest.prepare();

		// Each request method calls getInstance with the context before the static addRequest; the
		// returned instance is not used.
		RequestManager.getInstance(context);
		RequestManager.addRequest(request);
	}

	public static void payOrder(final Context context, String sessionId, int payType, String payInfo,
	                            final RequestListener parseListener) {
		showLoading(context, parseListener);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("paytype", payType + "");
		EventTracker.track("10502", params);

		TalvaRenPOSTReqTaskListenerImp tasklistener = new TalvaRenPOSTReqTaskListenerImp(context, parseListener,
				TalvaRenPOSTReqTaskListenerImp.ReqType.PAYORDER);
		PayOrderRequest request = new PayOrderRequest(ImageLoadHelper.gatewayUrl + "payorder",
				sessionId, payType, payInfo, tasklistener);
		RequestManager.getInstance(context);
		RequestManager.addRequest(request);
	}

	public static void submitPayInfo(final Context context, String sessionId, String orderId,
	                                 String payInfo, final RequestListener parseListener) {
		showLoading(context, parseListener);

		TalvaRenPOSTReqTaskListenerImp tasklistener = new TalvaRenPOSTReqTaskListenerImp(context, parseListener,
				TalvaRenPOSTReqTaskListenerImp.ReqType.SUBMITPAYINFO);
		SubmitPayInfoRequest request = new SubmitPayInfoRequest(ImageLoadHelper.gatewayUrl + "submitpayinfo",
				sessionId, orderId, payInfo, tasklistener);
		RequestManager.getInstance(context);
		RequestManager.addRequest(request);
	}

    public static void queryCountry(Context context, String countryVersion, final RequestListener parseListener) {
        showLoading((Activity) context, parseListener);

        TalvaRenPOSTReqTaskListenerImp tasklistener = new TalvaRenPOSTReqTaskListenerImp(context, parseListener,
                TalvaRenPOSTReqTaskListenerImp.ReqType.QUERYCOUNTRY);
        QueryCountryRequest request = new QueryCountryRequest(
                ImageLoadHelper.gatewayUrl + "querycountry", countryVersion,
                tasklistener);
        RequestManager.getInstance(context);
        RequestManager.addRequest(request);
    }

	public static void queryResult(Context context, String sessionId, String orderid,
	                               final RequestListener parseListener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("orderid", orderid + "");
		EventTracker.track("10504", params);

		// Polling calls this repeatedly with the same listener, so an existing dialog is reused
		// and reshown if hidden instead of stacking a new one; with a null listener no loading
		// dialog appears at all.
		if (parseListener != null) {
			if (parseListener.getDialog() == null) {
				showLoading(context, parseListener);
			} else {
				if (!parseListener.getDialog().isShowing()) {
					parseListener.getDialog().show();
				}
			}
		}

		TalvaRenPOSTReqTaskListenerImp tasklistener = new TalvaRenPOSTReqTaskListenerImp(context, parseListener,
				TalvaRenPOSTReqTaskListenerImp.ReqType.QUERYRESULT);
		QueryResultRequest request = new QueryResultRequest(ImageLoadHelper.gatewayUrl + "queryresult",
				sessionId, orderid, tasklistener);
		RequestManager.getInstance(context);
		RequestManager.addRequest(request);
	}

	public final OrderInfo getOrderInfo() {
		return orderInfo;
	}

	public final void setOrderInfo(OrderInfo orderInfo) {
		this.orderInfo = orderInfo;
	}

	public final List<PayType> getPayTypes() {
		return payTypes;
	}

	public final void addPayType(PayType payType) {
		payTypes.add(payType);
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Linear scan that returns the first matching position; with codes [3, 7] a search for 7 gives
	 * 1 and a search for 5 gives -1.
	 */
	private synchronized int indexOfPayType(int payTypeCode) {
		int count = payTypes.size();
		for (int i = 0; i < count; i++) {
			PayType payType = payTypes.get(i);
			if (payType.getPayType() == payTypeCode) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index and the get run under the same lock, so the index still points at the matching
	 * entry; -1 becomes null.
	 */
	public final synchronized PayType findPayType(int payTypeCode) {
		int index = indexOfPayType(payTypeCode);
		if (index == -1) {
			return null;
		} else {
			return payTypes.get(index);
		}
	}

	/**
	 * Returns the first entry whose lately-pay flag equals 1, or null; any other flag value counts
	 * as not active.
	 */
	public final synchronized PayType findActivePayType() {
		for (PayType payType : payTypes) {
			if (payType.getLatelyPayType() == 1) {
				return payType;
			}
		}
		return null;
	}

	/**
	 * Same scan as findActivePayType but yields the entry's code, with -1 when no entry is
	 * flagged.
	 */
	public final synchronized int findActivePayTypeCode() {
		for (PayType payType : payTypes) {
			if (payType.getLatelyPayType() == 1) {
				return payType.getPayType();
			}
		}
		return -1;
	}

}
