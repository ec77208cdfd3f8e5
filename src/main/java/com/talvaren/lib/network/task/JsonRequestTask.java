/*
 * Callbacks of one gateway request: a JSON result on success or failure, and onCancel.
 */
package com.talvaren.lib.network.task;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequestTask {

	public abstract void onSuccess(JSONObject json) throws JSONException;

	public abstract void onFailure(JSONObject json);

	public abstract void onCancel();
}
