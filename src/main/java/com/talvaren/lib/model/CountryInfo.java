/*
 * Fills in a country's code, local name and its currency and language lists from a JSON object;
 * the lists are decoded by DecodeSchemaUtil from "cinfs" and "linfs".
 */
package com.talvaren.lib.model;

import com.talvaren.lib.utils.DecodeSchemaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryInfo implements JsonModel {

	private String code;
	private String localName;
	private CurrencyCode cinfs[];
	private LanguageCode linfs[];
	public void parse(JSONObject json) throws JSONException {
		// A null object leaves every field null. Otherwise "code", "en" and "local" must all be
		// present, because getString throws JSONException on a missing key, even though the "en"
		// value is not stored.
		if(json == null)
			return ;
		code = json.getString("code");
		json.getString("en");
		localName = json.getString("local");		
		if(json.has("country_img"))
			json.getString("country_img");
		cinfs = (CurrencyCode[]) DecodeSchemaUtil.decodeSchemaArray(CurrencyCode.class, "cinfs", json);
		linfs = (LanguageCode[]) DecodeSchemaUtil.decodeSchemaArray(LanguageCode.class, "linfs", json);

	}
	public String getCode()
	{
		return code;
	}
	public String getLocalName()
	{
		return localName;
	}
	public CurrencyCode[] getCinfs()
	{
		return cinfs;
	}
	public LanguageCode[] getLinfs()
	{
		return linfs;
	}
}
