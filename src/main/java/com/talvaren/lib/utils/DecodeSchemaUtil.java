/*
 * decodeSchemaArray calls decodeSchema for each element and fails as a whole, so callers get
 * either every model or none.
 */
package com.talvaren.lib.utils;

import com.talvaren.lib.model.JsonModel;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JsonModel objects from JSON by reflection.
 */
public final class DecodeSchemaUtil {

	public static Object decodeSchema(Class<?> cls, JSONObject json) throws JSONException {
		JsonModel model;
		try {
			// cls needs a no-argument constructor; reflection failures become JSONException, while
			// a cls that is not a JsonModel throws ClassCastException.
			model = (JsonModel) cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new JSONException(e.toString());
		}
		model.parse(json);
		return model;
	}

	/**
	 * Gives a typed array of the models in the array under key; empty when the key is missing or
	 * an element does not parse.
	 */
	public static Object decodeSchemaArray(Class<?> cls, String key, JSONObject json) {
		JSONArray list = json.optJSONArray(key);
		int size = list == null ? 0 : list.length();
		Object array = Array.newInstance(cls, size);
		try {
			for (int i = 0; i < size; i++) {
				Array.set(array, i, decodeSchema(cls, list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// One bad element empties the whole result: with three elements and the second lacking
			// a required key, the length is 0.
			return Array.newInstance(cls, 0);
		}
		return array;
	}
}
