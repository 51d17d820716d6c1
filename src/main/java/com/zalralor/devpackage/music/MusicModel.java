/*
 * Music feed model: the song rows come from AbstractDataRowModel, and this class adds the feed's
 * header image resolved to an absolute URL.
 */
package com.zalralor.devpackage.music;

import com.google.gson.JsonObject;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.UrlUtils;

public class MusicModel extends AbstractDataRowModel {

	public MusicModel(JsonObject feed) {
		super(feed);
	}

	/**
	 * The music section's header image url.
	 */
	public String getHeader() {
		// Gives null when the feed has no "header" field or that field is JSON null.
		return UrlUtils.absolute(getString("header"));
	}
}
