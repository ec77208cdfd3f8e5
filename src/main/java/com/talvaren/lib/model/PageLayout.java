/*
 * Describes a page as three arrays decoded by DecodeSchemaUtil: shown elements, input fields and
 * buttons.
 */
package com.talvaren.lib.model;

import com.talvaren.lib.utils.DecodeSchemaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class PageLayout implements JsonModel {

	private ShowElement showElements[];
	private ElementField elementList[];
	private NameTypeInfo btnElements[];
	public void parse(JSONObject json) throws JSONException {
		// Each array is decoded only when its key exists, so an absent key leaves that getter
		// returning null.
		if(json.has("showelement"))
			showElements =  (ShowElement[]) DecodeSchemaUtil.decodeSchemaArray(ShowElement.class, "showelement", json); 
		if(json.has("elementlist"))
			elementList =  (ElementField[]) DecodeSchemaUtil.decodeSchemaArray(ElementField.class, "elementlist", json);
		if(json.has("btnelement"))
			btnElements =  (NameTypeInfo[]) DecodeSchemaUtil.decodeSchemaArray(NameTypeInfo.class, "btnelement", json);
	}
	
	public ShowElement[] getShowElements()
	{
		return showElements;
	}

	public ElementField[] getElementList()
	{
		return elementList;
	}
	public NameTypeInfo[] getBtnElements()
	{
		return btnElements;
	}

}
