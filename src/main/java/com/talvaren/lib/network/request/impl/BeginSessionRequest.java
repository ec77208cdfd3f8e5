/*
 * Encrypted POST that opens a payment session with transaction, pay type, language, config
 * version, country, currency and session id; a null argument is left out of the form.
 */
package com.talvaren.lib.network.request.impl;

import com.talvaren.lib.network.task.JsonRequestTask;
import com.talvaren.lib.utils.crypto.AesCipher;

public class BeginSessionRequest extends EncryptedPostRequest {

	public BeginSessionRequest(String url, String transid, int paytype, String language, String cfgversion,
			String country, String currency, String sessionid, JsonRequestTask task) {
		super(url, task);
		put("transid", transid);
		put("paytype", paytype);
		put("language", language);
		put("cfgversion", cfgversion);
		put("country", country);
		put("currency", currency);
		put("sessionid", sessionid);
	}

	// fixes the process AES key before the network threads read it
	public static void prepare() {
		// The returned key is discarded.
		AesCipher.generateRandomKey();
	}
}
