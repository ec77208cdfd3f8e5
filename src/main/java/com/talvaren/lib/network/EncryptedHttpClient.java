/*
 * Turns raw response text into a JSONObject. decryptResponse parses the envelope into a
 * NetworkResponse, Base64-decodes and AES-decrypts its body, reads retcode and errmsg from the
 * plain JSON and checks a SHA-256 signature. Empty text or any failure yields a fixed error object
 * with retcode -1. The last response that decoded is kept in a field so that getRetCode can report
 * it later.
 */
package com.talvaren.lib.network;

import android.text.TextUtils;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.network.response.NetworkResponse;
import com.talvaren.lib.utils.crypto.AesCipher;
import com.talvaren.lib.utils.crypto.base64.Base64Codec;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedHttpClient {
	private NetworkResponse response;
	private JSONObject responseJson;
	
	/**
	 * Never throws: null, empty or undecodable text all return the errorResponse object.
	 */
	public final JSONObject readResponse(String responseText) {
		if (!TextUtils.isEmpty(responseText)) {
			try {
				// If decryptResponse throws, the response field keeps the earlier value, so
				// getRetCode still reports the previous call.
				response = this.decryptResponse(AesCipher.generateRandomKey(), responseText.trim());
				responseJson = new JSONObject(response.getBody());
			} catch (Exception e) {
				e.printStackTrace();
				responseJson = errorResponse();
			}
		} else {
			responseJson = errorResponse();
		}
		return responseJson;
	}

	/**
	 * The envelope code is checked before any decryption, so a non-zero code fails with the
	 * envelope's own message.
	 */
	private NetworkResponse decryptResponse(final String aesKey, String responseText) throws IOException {

		NetworkResponse response = new NetworkResponse();
		response.setResponseText(responseText);

		if (response.getCode() != 0) {
			throw new IOException(response.getMessage());
		}

		String data = null;
		try {
			GridPayTypeAdapter.ResourceUtils.debugLog(EncryptedHttpClient.class.getSimpleName(), "aesKey = ***");

			// body is Base64 encoded AES cipher text
			byte b[] = AesCipher.decrypt(Base64Codec.decode(response.getBody().getBytes()), aesKey.getBytes());
			data = new String(b, "UTF-8");

			GridPayTypeAdapter.ResourceUtils.debugLog(this.getClass().getSimpleName(), "dataOri == " + data);

			JSONObject obj = new JSONObject(data);
			// The decrypted retcode replaces the envelope code, and errmsg is read only when that
			// code is non-zero.
			response.setRetCode(obj.getInt("retcode"));
			if (response.getCode() != 0) {
				if (obj.has("errmsg")) {
					response.setErrMsg(obj.getString("errmsg"));
				}
			}
		} catch (Exception e) {
			// Wrapping every decode and parse error as an IOException gives readResponse a single
			// failure path.
			throw new IOException("when decrypt response", e);
		}
		
		// the signature is computed over the decrypted data followed by the key
		if (!GridPayTypeAdapter.ResourceUtils.sha256Hex(data+aesKey).equalsIgnoreCase(response.getSign())) {
			throw new IOException("invalid sign");
		}

		// The body is replaced by the plain text, so readResponse parses the decrypted JSON rather
		// than the cipher text.
		response.setBody(data);
		return response;
	}

	/**
	 * Builds the same shape a server error has, retcode -1 plus a user-facing network-failure
	 * message, so callers can treat both alike.
	 */
	private static JSONObject errorResponse() {
		JSONObject response = null;
		try {
			response = new JSONObject();
			response.put("retcode", -1);
			response.put("errmsg", "网络连接失败，请检查网络！");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * -1 until a response has decoded, matching the retcode of errorResponse.
	 */
	public final int getRetCode() {
		if (this.response != null) {
			return this.response.getCode();
		}

		return -1;
	}
}
