/*
 * Encrypted POST sending collected pay info for an existing order and session; a null argument is
 * left out of the form.
 */
package com.talvaren.lib.network.request.impl;

import com.talvaren.lib.network.task.JsonRequestTask;

public class SubmitPayInfoRequest extends EncryptedPostRequest {

	public SubmitPayInfoRequest(String url, String sessionid, String orderid, String payinfo, JsonRequestTask task) {
		super(url, task);
		put("sessionid", sessionid);
		put("orderid", orderid);
		put("payinfo", payinfo);
	}
}
