/*
 * Reads theme colours and background urls from ConfigManager's theme object on every call, with no
 * caching of its own. Factory turns the navigation bar colour into a drawable.
 */
package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonElement;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.UrlUtils;

import net.manageapps.app_68494.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme part of the config: colours by key and the background images.
 */
public class ThemeManager {

	public static final Factory FACTORY = new Factory();
	private static final ThemeManager INSTANCE = new ThemeManager();

	public static ThemeManager get() {
		return INSTANCE;
	}

	/**
	 * The colour that the theme gives for the key resource, e.g. "#1E446A".
	 */
	public int getColor(int keyResId) {
		// Color.parseColor throws IllegalArgumentException for text it can't read. A missing key
		// fails before that, on the null element.
		return Color.parseColor(ConfigManager.get().getTheme().get(Keys.get(keyResId)).getAsString());
	}

	public List<String> getBackgroundUrls() {
		List<String> urls = new ArrayList<>();
		for (JsonElement url : ConfigManager.get().getTheme().getAsJsonArray("backgrounds")) {
			// Each entry goes through UrlUtils.absolute, kept in the config's order.
			urls.add(UrlUtils.absolute(url.getAsString()));
		}
		return urls;
	}

	public static class Factory {

		/**
		 * The navigation bar's colour; a translucent one lets 60% of it through.
		 */
		public Drawable newActionBarBackground(boolean translucent) {
			ColorDrawable drawable = new ColorDrawable(get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
			if (translucent) {
				// Integer arithmetic: 255 * 60 / 100 = 153 out of 255.
				drawable.setAlpha(255 * 60 / 100);
			}
			return drawable;
		}
	}
}
