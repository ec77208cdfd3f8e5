/*
 * Encrypted POST asking for the result of an order within a session; null ids are omitted.
 */
package com.talvaren.lib.network.request.impl;

import com.talvaren.lib.network.task.JsonRequestTask;

public class QueryResultRequest extends EncryptedPostRequest {

	public QueryResultRequest(String url, String sessionid, String orderid, JsonRequestTask task) {
		super(url, task);
		put("sessionid", sessionid);
		put("orderid", orderid);
	}
}
