/*
 * Reads a payment channel's number and mode. For mode 2, it unpacks a Base64-encoded JSON
 * parameter block into a URL, a request type and, for POST, a request body.
 */
package com.talvaren.lib.model;

import android.text.TextUtils;

import com.talvaren.lib.utils.crypto.base64.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

public class PayChannel implements JsonModel {

	private int payChannel;
	private int mode;
	private String payParamJson;
	private byte params[];
	private String url;
	private String type;
	
	public void parse(JSONObject json) throws JSONException {
		if(json.has("paychannel"))
			payChannel = json.getInt("paychannel");
		if(json.has("mode"))
			mode = json.getInt("mode");
		// "payparam" is decoded with Base64Codec.decode. Any failure is printed, and
		// payParamJson stays null.
		String temp = null;
		if(json.has("payparam"))
		{
			try{
				temp = json.getString("payparam");
				payParamJson = new String(Base64Codec.decode(temp.getBytes()));
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
		// Only mode 2 with a non-empty decoded payload fills url and type; other modes leave them
		// null. A payload that is not valid JSON throws JSONException out of parse.
		if(mode == 2 && (!TextUtils.isEmpty(payParamJson)))
		{
			JSONObject param = new JSONObject(payParamJson);
			url = param.optString("url");
			type = param.optString("type");
			// optString gives "" for a missing type, so type is never null here. For example,
			// {"type":"post","params":"a=1"} matches and stores the bytes of "a=1", while a POST
			// block without "params" throws.
			if(type.equalsIgnoreCase("POST"))
				params = param.getString("params").getBytes();
		}
	}
	
	public int getPayChannel()
	{
		return payChannel;
	}
	public int getMode()
	{
		return mode;
	}
	public String getType()
	{
		return type;
	}
	public byte[] getParams()
	{
		return params;
	}
	public String getUrl()
	{
		return url;
	}

}
