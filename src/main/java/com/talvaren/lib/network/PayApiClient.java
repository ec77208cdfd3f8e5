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

	private OrderInfo session;
	private List<PayType> callbacks = new ArrayList<PayType>();
	private String sessionId;

	// methods business
	private static void showLoading(Context context, RequestListener parseListener) {
		if (context == null) {
			return;
		}

		LoadingDialog loading = new LoadingDialog(context);
		loading.setCancelable(false);
		loading.setMessageText("loading");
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
		String cfgversion = new PrefsStore(context).getString("cfgversion", "");
		BeginSessionRequest request = new BeginSessionRequest(
				ImageLoadHelper.gatewayUrl + "beginsession", transId, payType,
				language, cfgversion, country, currency, sessionId, tasklistener);
		BeginSessionRequest.prepare();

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

	public final OrderInfo getSession() {
		return session;
	}

	public final void setSession(OrderInfo session) {
		this.session = session;
	}

	public final List<PayType> getCallbacks() {
		return callbacks;
	}

	public final void addCallback(PayType callback) {
		callbacks.add(callback);
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	private synchronized int indexOfCallback(int extParam) {
		int count = callbacks.size();
		for (int i = 0; i < count; i++) {
			PayType callback = callbacks.get(i);
			if (callback.getPayType() == extParam) {
				return i;
			}
		}
		return -1;
	}

	public final synchronized PayType findCallback(int extParam) {
		int index = indexOfCallback(extParam);
		if (index == -1) {
			return null;
		} else {
			return callbacks.get(index);
		}
	}

	public final synchronized PayType findActiveCallback() {
		for (PayType callback : callbacks) {
			if (callback.getLatelyPayType() == 1) {
				return callback;
			}
		}
		return null;
	}

	public final synchronized int findActiveCallbackId() {
		for (PayType callback : callbacks) {
			if (callback.getLatelyPayType() == 1) {
				return callback.getPayType();
			}
		}
		return -1;
	}

}
