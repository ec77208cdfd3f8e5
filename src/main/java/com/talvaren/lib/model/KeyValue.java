/*
 * Reads an optional "name" and "value" pair from JSON; a missing key leaves the matching field
 * null.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValue implements JsonModel {

	private String name;
	private String value;
	public void parse(JSONObject json) throws JSONException {
		if(json.has("name"))
			name = json.getString("name");
		if(json.has("value"))
			value = json.getString("value");

	}
	
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return value;
	}

}
