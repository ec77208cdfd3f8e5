/*
 * Reads a language's "code" and "local" name from JSON. The "en" key is required too, since
 * getString throws on any missing key.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageCode implements JsonModel {

	private String code;
	private String localName;
	public void parse(JSONObject json) throws JSONException {
		code = json.getString("code");
		json.getString("en");
		localName = json.getString("local");
	}
	public String getCode()
	{
		return code;
	}
	public String getLocalName()
	{
		return localName;
	}

}
