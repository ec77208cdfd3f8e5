/*
 * Holds one parsed gateway envelope of code, message, body and sign, with setters for building one
 * by hand.
 */
package com.talvaren.lib.network.response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkResponse {

	private int code;
	private String message;
	private String body;
	private String sign;
	public Object data;

	// reads the envelope {retcode, errmsg, body, sign}; a text that does not parse gives code -1
	public final void setResponseText(String text) {
		try {
			JSONObject json = new JSONObject(text);
			// getInt throws when retcode is missing or not numeric, leaving body and sign as they
			// were before this call.
			code = json.getInt("retcode");
			// optString turns a non-string value, such as a numeric body, into its text.
			message = json.optString("errmsg", null);
			body = json.optString("body", null);
			sign = json.optString("sign", null);
		} catch (JSONException e) {
			code = -1;
			message = e.getMessage();
		}
	}

	public final int getCode() {
		return code;
	}

	public final void setRetCode(int code) {
		this.code = code;
	}

	public final String getMessage() {
		return message;
	}

	public final void setErrMsg(String message) {
		this.message = message;
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final String getSign() {
		return sign;
	}
}
