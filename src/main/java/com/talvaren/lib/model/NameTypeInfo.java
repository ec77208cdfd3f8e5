/*
 * Reads optional "name" and "type" strings from JSON, as used for PageLayout button entries; an
 * absent key leaves its field null.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NameTypeInfo implements JsonModel {

	private String name;
	private String type;
	
	@Override
	public void parse(JSONObject json) throws JSONException {
		// "id" is read only when present, and its value is not kept.
		if(json.has("id"))
			json.getString("id");
		if(json.has("name"))
			name = json.getString("name");
		if(json.has("type"))
			type = json.getString("type");
		
	}
	public String getName()
	{
		return name;
	}
	public String getType()
	{
		return type;
	}

}
