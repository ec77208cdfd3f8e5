/*
 * Encrypted POST that places an order for a session with a pay type and a pay info string.
 */
package com.talvaren.lib.network.request.impl;

import com.talvaren.lib.network.task.JsonRequestTask;

public class PayOrderRequest extends EncryptedPostRequest {

	// separator of the collected id=value pairs
	public static final String SEPARATOR = "&";

	public PayOrderRequest(String url, String sessionid, int paytype, String payinfo, JsonRequestTask task) {
		super(url, task);
		put("sessionid", sessionid);
		put("paytype", paytype);
		put("payinfo", payinfo);
	}
}
