/*
 * Encrypted POST asking the gateway for countries, sending the caller's country version.
 */
package com.talvaren.lib.network.request.impl;

import com.talvaren.lib.network.task.JsonRequestTask;

public class QueryCountryRequest extends EncryptedPostRequest {

	public QueryCountryRequest(String url, String countryversion, JsonRequestTask task) {
		super(url, task);
		put("countryversion", countryversion);
	}
}
