/*
 * Handles the JSON answer to one POST request whose kind is fixed by ReqType at construction.
 * onSuccess first treats a non-zero "code" as an error. Otherwise it sends the answer to a handler
 * for that type, which decodes it into model objects and writes them into the PaySession singleton
 * or PrefsStore. The handler then passes the shared NetworkResponse field to the RequestListener.
 * Task failures and decode failures go through handleErrorResponse, which builds a separate
 * NetworkResponse and calls listener.onFailure. A null listener means results are stored but not
 * reported.
 */
package com.talvaren.lib.network;

import android.content.Context;
import android.text.TextUtils;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.model.ElementField;
import com.talvaren.lib.model.KeyValue;
import com.talvaren.lib.model.OrderInfo;
import com.talvaren.lib.model.PayChannel;
import com.talvaren.lib.model.PayCountry;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.network.response.NetworkResponse;
import com.talvaren.lib.network.task.JsonRequestTask;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.DecodeSchemaUtil;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TalvaRenPOSTReqTaskListenerImp extends JsonRequestTask {
	
	/**
	 * Chooses which handler onSuccess runs; it is set once per instance.
	 */
	public enum ReqType {BEGIN_SESSION, PAYORDER, SUBMITPAYINFO, QUERYRESULT, QUERYCOUNTRY};
	
	private RequestListener listener;
	/**
	 * Shared by every success path of this instance; data is set only by some paths, so an earlier
	 * value can remain.
	 */
	private NetworkResponse response = new NetworkResponse();
	private ReqType reqType;
	private Context context;

	public TalvaRenPOSTReqTaskListenerImp(Context context, RequestListener listener, ReqType type){
		super();
		this.context = context;
		this.listener = listener;
		this.reqType = type;
	}

	@Override
	public final void onSuccess(JSONObject jsonObject) throws JSONException {
		// A failure is tracked only for BEGIN_SESSION ("10501") and PAYORDER ("10503").
		// handleErrorResponse then reads retcode and errmsg, not code, so {"code":3} alone reaches
		// the listener with a default NetworkResponse.
		if (jsonObject.has("code") && jsonObject.getInt("code") != 0) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("result", "fail");
			if (reqType == ReqType.BEGIN_SESSION) {
				EventTracker.track("10501", map);
			} else if (reqType == ReqType.PAYORDER) {
				EventTracker.track("10503", map);
			}
			handleErrorResponse(jsonObject);
			return;
		}
		// With no type set, a successful answer is dropped and the listener is never called.
		if (reqType == null)
			return;

		switch (reqType) {
		case BEGIN_SESSION:
			handleSessionResult(jsonObject);
			break;
		case PAYORDER:
			handlePayOrderResult(jsonObject);
			break;
		case SUBMITPAYINFO:
			handleSubmitResult(jsonObject);
			break;
		case QUERYRESULT:
			// The whole answer is passed on as data, and the session is not touched.
			response.data = jsonObject;
			if (listener != null) {
				listener.onSuccess(response);
			}
			break;
		case QUERYCOUNTRY:
			// The full JSON is stored under "SupportedCountry" only when "countries" is present.
			// The listener is called either way.
			PrefsStore ps = new PrefsStore(context);
			try {
                if(jsonObject.has("countries")){
                    ps.putString("SupportedCountry", jsonObject.toString());
                }
                if(jsonObject.has("countryversion")){
                    ps.putString("countryversion", jsonObject.getString("countryversion"));
                }
			} catch (JSONException e) {
			}
			
			// The answer is reported as body text, not as data.
			response.setBody(jsonObject.toString());

			if (listener != null) {
				listener.onSuccess(response);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onFailure(JSONObject jsonObject) {
		this.handleErrorResponse(jsonObject);
	}

	@Override
	public final void onCancel() {
		if (this.listener != null) {
			this.listener.dismissDialog();
		}
	}
	
	/**
	 * Builds a new PayApiClient and installs it in PaySession only after every present field has
	 * decoded. A JSONException skips the install and reports a retcode -1 failure instead.
	 */
	private void handleSessionResult(JSONObject jsonObject) {
		PayApiClient session = new PayApiClient();
		try {

			if (jsonObject.has("transinfo")) {
				OrderInfo order = (OrderInfo) DecodeSchemaUtil.decodeSchema(OrderInfo.class, jsonObject.getJSONObject("transinfo"));
				session.setOrderInfo(order);
			}

			if (jsonObject.has("paytypelist")) {
				PayType[] array = (PayType[]) DecodeSchemaUtil.decodeSchemaArray(PayType.class, "paytypelist", jsonObject);
				for (PayType c : array) {
					session.addPayType(c);
				}
			}

			if (jsonObject.has("sessionid")) {
				session.setSessionId(jsonObject.getString("sessionid"));
			}

			if (jsonObject.has("paramlist")) {
				final KeyValue[] array = (KeyValue[]) DecodeSchemaUtil.decodeSchemaArray(KeyValue.class, "paramlist", jsonObject);
				// Each name/value pair overwrites any preference stored under the same name.
				PrefsStore ps = new PrefsStore(context);
				for (KeyValue c : array) {
					ps.putString(c.getName(), c.getValue());
				}
			}

			if (jsonObject.has("countryinfo")) {
				JSONObject countryJson = jsonObject.getJSONObject("countryinfo");
				PayCountry countryInfo = (PayCountry) DecodeSchemaUtil.decodeSchema(PayCountry.class, countryJson);
				PrefsStore ps = new PrefsStore(context);
				
				// The country is written only when the JSON string differs from the stored one.
				// When the server resends the same countryinfo, the UserSelected* keys keep their
				// current values.
				String storedCountryJson = ps.getString("CurrentCountry",""); 
				
				if (!countryJson.toString().equals(storedCountryJson)) {
					ps.putString("CurrentCountry", countryJson.toString());
					ps.putString("UserSelectedCountryCode", countryInfo.getPayCountry());
					ps.putString("UserSelectedCurrencyCode", countryInfo.getPayCurrency());
					ps.putString("UserSelectedLanguageCode", countryInfo.getLang());
					ps.putString("UserSelectedCountryImg", countryInfo.getCountryImg());
				}
			}
			if (jsonObject.has("countryversion")) {
				String countryversion = jsonObject.getString("countryversion");
				PrefsStore ps = new PrefsStore(context);
				String localCountryversion = ps.getString("countryversion", "");
				// refresh the stored country list when the server reports a newer version
				if (!TextUtils.isEmpty(localCountryversion)) {
					if (!countryversion.equals(localCountryversion)) {
						// With an empty local version no query is sent. The listener given here
						// ignores both outcomes.
						PayApiClient.queryCountry(context, localCountryversion, new RequestListener() {
							
							@Override
							public void onSuccess(NetworkResponse response) {
							}
							
							@Override
							public void onFailure(NetworkResponse response) {
							}
						});
					}
				}
			}
			// Reached only when every present field decoded, so a partly decoded session is never
			// installed.
			PaySession.getInstance().setOrder(session);

		} catch (JSONException e) {
			e.printStackTrace();
			// an answer that does not decode is a failure (retcode -1), not a session
			onFailure(new EncryptedHttpClient().readResponse(null));
			return;
		}
		if (listener != null) {
			listener.onSuccess(response);
		}
	}

	/**
	 * Methods and channel are cleared first, so a failed decode leaves them empty rather than
	 * holding the previous order's values.
	 */
	private void handlePayOrderResult(JSONObject jsonObject) {
		PaySession session = PaySession.getInstance();
		session.getPayMethods().clear();
		session.setPayChannel(null);
		try {
			if (jsonObject.has("orderid")) {
				session.setOrderNo(jsonObject.getString("orderid"));
			}
			if (jsonObject.has("paychannelinfo")) {
				PayChannel c = (PayChannel) DecodeSchemaUtil.decodeSchema(PayChannel.class, jsonObject.getJSONObject("paychannelinfo"));
				session.setPayChannel(c);
			}
			if (jsonObject.has("elementlist")) {
				final ElementField[] array = (ElementField[]) DecodeSchemaUtil.decodeSchemaArray(ElementField.class, "elementlist", jsonObject);
				for (ElementField e : array) {
					session.addPayMethod(e);
				}
				// The listener gets the decoded array; without "elementlist", data keeps whatever
				// was set before.
				response.data = array;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onFailure(new EncryptedHttpClient().readResponse(null));
			return;
		}
		if (listener != null) {
			listener.onSuccess(response);
		}
	}

	/**
	 * Like handlePayOrderResult but reads only "elementlist", so the pay channel stays null
	 * afterwards.
	 */
	private void handleSubmitResult(JSONObject jsonObject) {
		PaySession session = PaySession.getInstance();
		session.getPayMethods().clear();
		session.setPayChannel(null);
		if (jsonObject.has("elementlist")) {
			final ElementField[] array = (ElementField[]) DecodeSchemaUtil.decodeSchemaArray(ElementField.class, "elementlist", jsonObject);
			for (ElementField e : array) {
				session.addPayMethod(e);
			}
			response.data = array;
		}

		if (listener != null) {
			listener.onSuccess(response);
		}
	}

	/**
	 * Builds a separate NetworkResponse, so the shared success response is left unchanged. An
	 * "orderid" is stored in PaySession as well as in data.
	 */
	private void handleErrorResponse(JSONObject jsonObject) {
		NetworkResponse errorResponse = new NetworkResponse();
		try {
			GridPayTypeAdapter.ResourceUtils.debugLog(TalvaRenPOSTReqTaskListenerImp.class.getSimpleName(), jsonObject.toString() + reqType);
			// retcode is read first: if it is missing, the exception also skips errmsg and
			// orderid, and the listener gets the defaults.
			errorResponse.setRetCode(jsonObject.getInt("retcode"));
			errorResponse.setErrMsg(jsonObject.getString("errmsg"));
			if (jsonObject.has("orderid")) {
				errorResponse.data = jsonObject.getString("orderid");
				PaySession.getInstance().setOrderNo(jsonObject.getString("orderid"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onFailure(errorResponse);
		}
	}
}
