/*
 * Reads the selected pay country, currency and language from JSON, plus an optional country image.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCountry implements JsonModel {

	private String payCountry;
	private String payCurrency;
	private String lang;
	private String countryImg;
	public void parse(JSONObject json) throws JSONException {
		// A null object leaves every field null. Otherwise the three keys other than the image are
		// required, and a missing one throws JSONException.
		if(json == null)
			return ;
	
		payCountry = json.getString("paycountry");
		payCurrency = json.getString("paycurrency");
		lang = json.getString("lang");
		if(json.has("country_img"))
			countryImg = json.getString("country_img");

	}
	public String getPayCountry()
	{
		return payCountry;
	}
	public String getPayCurrency()
	{
		return payCurrency;
	}
	public String getLang()
	{
		return lang;
	}
	public String getCountryImg()
	{
		return countryImg;
	}

}
