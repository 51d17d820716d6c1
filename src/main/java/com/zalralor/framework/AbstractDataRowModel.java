/*
 * Wraps a feed JSON object. The constructor turns its "rows" array into DataRows once, and
 * subclasses read the feed's other top-level fields through getString.
 */
package com.zalralor.framework;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed: its "rows" as DataRows, and the feed's own fields for the models that read them.
 */
public abstract class AbstractDataRowModel {

	protected final JsonObject feed;
	private final List<DataRow> data = new ArrayList<>();

	public AbstractDataRowModel(JsonObject feed) {
		this.feed = feed;
		// A feed without "rows" gives an empty list, not null.
		if (feed.has("rows")) {
			for (JsonElement row : feed.getAsJsonArray("rows")) {
				// Every element of "rows" must be a JSON object; any other element makes
				// getAsJsonObject throw, and the constructor fails.
				data.add(new DataRow(row.getAsJsonObject()));
			}
		}
	}

	/**
	 * Returns the model's own list, so changes made to it by a caller stay in this model.
	 */
	public List<DataRow> getData() {
		return data;
	}

	protected String getString(String field) {
		JsonElement value = feed.get(field);
		// Returns null when the field is missing or JSON null. A number or boolean comes back as
		// its text, for example 3 gives "3".
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}
}
