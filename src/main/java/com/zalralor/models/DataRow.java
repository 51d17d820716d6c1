/*
 * Wraps one parsed JSON object and reads its fields by key resource id, turning each id into the
 * field name through Keys.get before the lookup.
 */
package com.zalralor.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.helpers.Keys;

/**
 * One row of a feed, read by key resources: a key's value is the field's name.
 */
public class DataRow {

	private final JsonObject fields;

	public DataRow(JsonObject fields) {
		this.fields = fields;
	}

	/**
	 * The field as text; null when the row lacks it.
	 */
	public String getValue(int keyResId) {
		JsonElement value = fields.get(Keys.get(keyResId));
		if (value == null || value.isJsonNull()) {
			return null;
		}
		// Primitives give their plain text, so the number 5 reads as "5"; arrays and objects come
		// back as their JSON text.
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	public int getInt(int keyResId) {
		// A missing or null field makes getValue return null, which parseInt rejects with a
		// NumberFormatException.
		return Integer.parseInt(getValue(keyResId));
	}
}
