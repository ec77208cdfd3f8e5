/*
 * Contract for models that parse fills in place from a JSON object.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonModel {
	
	void parse(JSONObject json) throws JSONException;
}
