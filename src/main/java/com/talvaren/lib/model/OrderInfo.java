/*
 * Reads an order description from JSON but keeps only the currency, the pay currency and the two
 * tip strings. The other keys it knows are read and discarded.
 */
package com.talvaren.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements JsonModel {

	private String currency;
	private String payCurrency;
	private String showTips;
	private String payShowTips;
	
	public void parse(JSONObject json) throws JSONException {
		if(json.has("transid"))
		{
			json.getString("transid");
		}
		if(json.has("amount"))
		{
			// A present "amount" must be numeric, because getInt otherwise throws JSONException
			// and stops the rest of parse.
			json.getInt("amount");
		}
		if(json.has("currency"))
		{
			currency = json.getString("currency");
		}
		if(json.has("subject"))
		{
			json.getString("subject");
		}
		if(json.has("payamount"))
		{
			json.getString("payamount");
		}
		if(json.has("paycurrency"))
		{
			payCurrency = json.getString("paycurrency");
		}
		if(json.has("showtips"))
		{
			showTips = json.getString("showtips");
		}
		if(json.has("payshowtips"))
		{
			payShowTips = json.getString("payshowtips");
		}
		if(json.has("outtradeno"))
		{
			json.getString("outtradeno");
		}

	}
	public String getCurrency()
	{
		return currency;
	}
   public String getPayCurrency()
   {
	   return payCurrency;
   }
   public String getShowTips()
   {
	   return showTips;
   }
   public String getPayShowTips()
   {
	   return payShowTips;
   }




}
