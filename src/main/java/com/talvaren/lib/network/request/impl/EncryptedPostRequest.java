/*
 * Base for the gateway requests. Subclass constructors fill a form map, Volley sends it as a POST,
 * and the answer is parsed on a worker thread and delivered to a JsonRequestTask, which gets
 * success or failure by retcode. Response, error and cancel each call task.onCancel first.
 */
package com.talvaren.lib.network.request.impl;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.network.EncryptedHttpClient;
import com.talvaren.lib.network.task.JsonRequestTask;
import com.talvaren.lib.utils.crypto.AesCipher;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST form request to the gateway: the params plus "key", the AES key RSA-encrypted with the
 * gateway's public key. The answer is decrypted by EncryptedHttpClient and handed to the task.
 */
abstract class EncryptedPostRequest extends Request<JSONObject> {

	private final Map<String, String> params = new HashMap<String, String>();
	private final JsonRequestTask task;

	EncryptedPostRequest(String url, JsonRequestTask task) {
		// The error listener is null because deliverError is overridden and never calls it.
		super(Method.POST, url, null);
		this.task = task;
		setShouldCache(false);
	}

	final void put(String name, Object value) {
		if (value != null) {
			// Values become strings, so paytype 3 is sent as "3"; a repeated name replaces the
			// earlier value.
			params.put(name, String.valueOf(value));
		}
	}

	@Override
	protected Map<String, String> getParams() {
		byte[] key = ResourceUtils.encryptRsa(ResourceUtils.parsePublicKey(
				Base64Codec.decode(ImageLoadHelper.gatewayPublicKey.getBytes())), AesCipher.generateRandomKey().getBytes());
		// Each call rebuilds and overwrites the key entry.
		params.put("key", Base64Codec.encode(key));
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(com.android.volley.NetworkResponse response) {
		try {
			// Any text that decodes counts as a success here, whatever its retcode; the cache
			// entry is null since caching is off.
			return Response.success(new EncryptedHttpClient().readResponse(new String(response.data, "UTF-8")), null);
		} catch (UnsupportedEncodingException e) {
			return Response.error(new VolleyError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject json) {
		// the answer is in: the task closes its loading dialog before handing it on
		task.onCancel();
		// A missing retcode counts as -1, so only an explicit 0 reaches onSuccess; retcode 201,
		// for example, goes to onFailure.
		if (json.optInt("retcode", -1) != 0) {
			task.onFailure(json);
			return;
		}
		try {
			task.onSuccess(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		task.onCancel();
		// an empty text gives EncryptedHttpClient's network error (retcode -1)
		task.onFailure(new EncryptedHttpClient().readResponse(null));
	}

	@Override
	public void cancel() {
		super.cancel();
		task.onCancel();
	}
}
