/*
 * Reads one payment type from JSON: its number, display name, logo name, mode, input fields, help
 * picture, a cached PageLayout and the last-used pay type. Every key is optional, so an absent int
 * stays 0 and an absent object stays null.
 */
package com.talvaren.lib.model;

import com.talvaren.lib.utils.DecodeSchemaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PayType implements JsonModel {

	private int payType;
	private String payTypeName;
	private String logoName;
	private int payMode;
	private ElementField elementList[];
	private String helpPic;
	private PageLayout cache;
	private int latelyPayType;
	
	public void parse(JSONObject json) throws JSONException {
		if(json.has("paytype"))
			payType = json.getInt("paytype");
		if(json.has("paytypename"))
			payTypeName = json.getString("paytypename");
		// A present "grouping" must be numeric, even though its value is not stored.
		if(json.has("grouping"))
			json.getInt("grouping");
		if(json.has("logoname"))
			logoName = json.getString("logoname");
		if(json.has("paymode"))
			payMode = json.getInt("paymode");
		if(json.has("elementlist"))
			elementList =  (ElementField[]) DecodeSchemaUtil.decodeSchemaArray(ElementField.class, "elementlist", json);
		if(json.has("helppic"))
			helpPic = json.getString("helppic");
		// When "cache" exists it must be a JSON object, since getJSONObject throws otherwise. Its
		// content is parsed into a fresh PageLayout that becomes cache; without the key, cache
		// stays null.
		if(json.has("cache"))
		{
			JSONObject tmp = json.getJSONObject("cache");
			cache = new PageLayout();
			if(tmp != null)
			{
				PageLayout m = new PageLayout();
				m.parse(tmp);
				cache = m;
			}
		}
		if(json.has("latelypaytype"))
			latelyPayType = json.getInt("latelypaytype");
		
	}
	
	public int getPayType()
	{
		return payType;
	}
	public String getPayTypeName()
	{
		return payTypeName;
	}
	public String getLogoName()
	{
		return logoName;
	}
	public int getPayMode()
	{
		return payMode;
	}
	public ElementField[] getElementList()
	{
		return elementList;
	}
	public String getHelpPic()
	{
		return helpPic;
	}
	public PageLayout getCache()
	{
		return cache;
	}
	public int getLatelyPayType()
	{
		return latelyPayType;
	}
}
