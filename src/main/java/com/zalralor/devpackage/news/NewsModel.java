/*
 * News feed model: it exposes the feed's featured image as an absolute URL and each row's type
 * string.
 */
package com.zalralor.devpackage.news;

import com.google.gson.JsonObject;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

public class NewsModel extends AbstractDataRowModel {

	/**
	 * The constant names are the strings that getType can return, so a row's type is compared
	 * against name().
	 */
	public enum NewsTypes {
		news, twitter
	}

	public NewsModel(JsonObject feed) {
		super(feed);
	}

	public String getFeaturedImageUrl() {
		return UrlUtils.absolute(getString("featured_image"));
	}

	/**
	 * A row's type, one of NewsTypes' names.
	 */
	public String getType(DataRow row) {
		// Returns the row's raw string as stored, without checking it against NewsTypes.
		return row.getValue(R.string.K_TYPE);
	}
}
