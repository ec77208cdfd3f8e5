/*
 * Holds one form field's description read from JSON: identifiers, type codes, length, validation
 * type, list values, prompt and keyboard type.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementField implements JsonModel {

	private String id; 
	private String name;
	private int type;
	/**
	 * The length is kept as the raw string and is not parsed as a number.
	 */
	private String length;
	private String vtype;
	private String listValue;
	private String prompt;
	private int keyboardType;
	public static String SEPARATOR = ",";
	/**
	 * Every key is optional, so an absent key leaves a string null and an int 0. The int keys
	 * "type" and "keyboardtype" throw JSONException when present but not numeric.
	 */
	public void parse(JSONObject json) throws JSONException {
		if(json.has("id"))
			id = json.getString("id");
		if(json.has("name"))
			name = json.getString("name");
		if(json.has("type"))
			type = json.getInt("type");

		if(json.has("length"))
			length = json.getString("length");
		if(json.has("vtype"))
			vtype = json.getString("vtype");
		if(json.has("listvalue"))
			listValue = json.getString("listvalue");
		if(json.has("prompt"))
			prompt = json.getString("prompt");
		if(json.has("keyboardtype"))
			keyboardType = json.getInt("keyboardtype");
	}
	public String getId()
	{
		return id;
	}
	public String getName()
	{
		return name;
	}
	public int getType()
	{
		return type;
	}

	public String getLength()
	{
		return length;
	}
	public String getVtype()
	{
		return vtype;
	}
	public String getListValue()
	{
		return listValue;
	}
	public String getPrompt()
	{
		return prompt;
	}
	public int getKeyboardType()
	{
		return keyboardType;
	}
}
