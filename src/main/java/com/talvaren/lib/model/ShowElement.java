/*
 * Reads an optional id, name and value for one displayed element of a PageLayout; an absent key
 * leaves its field null.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowElement implements JsonModel {

	private String id;
	private String name;
	private String value;
	public void parse(JSONObject json) throws JSONException {
		if(json.has("id"))
			id = json.getString("id");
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
	public String getId()
	{
		return id;
	}

}
