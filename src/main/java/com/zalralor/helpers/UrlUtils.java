/*
 * Builds image URLs from a row's list or detail image key and resolves paths against
 * ConfigManager's base URL.
 */
package com.zalralor.helpers;

import com.zalralor.config.ConfigManager;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

	public static String getListImageUrl(DataRow row) {
		return absolute(row.getValue(R.string.K_LIST_IMAGE));
	}

	public static String getDetailImageUrl(DataRow row) {
		return absolute(row.getValue(R.string.K_DETAIL_IMAGE));
	}

	/**
	 * A path such as "/images/a.png" is resolved against the backend's address; a whole url and
	 * null come back as they are.
	 */
	public static String absolute(String url) {
		if (url == null) {
			return null;
		}
		try {
			// Standard URL resolution: a path starting with "/" replaces the whole path of the
			// base, "a.png" is resolved beside the base's last "/", and a URL with its own scheme
			// ignores the base. If either URL cannot be parsed, the input comes back unchanged.
			return new URL(new URL(ConfigManager.get().getBaseUrl()), url).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}
}
