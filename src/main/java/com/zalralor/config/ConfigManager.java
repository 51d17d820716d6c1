/*
 * Reads the bundled config once and answers everything else from it. get() parses the asset on
 * first use and keeps the result, and the getters read its keys on each call. The url builders
 * join the backend address with path parts. Only getTheme is package-private, for ThemeManager.
 */
package com.zalralor.config;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalralor.devpackage.geofencing.GeoFence;
import com.zalralor.helpers.App;
import com.zalralor.helpers.Keys;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's config, read once from assets/config.json: the backend's address, feature flags,
 * tabs, launcher data and geofences, and the backend's url for each feed.
 */
public class ConfigManager {

	public static final String CONFIG_FILE = "config.json";
	private static final String CATEGORIES_SUFFIX = "CategoriesViewController";
	/**
	 * Stays null until a get() succeeds. If reading fails it is still null, so each later call
	 * reads again and throws again.
	 */
	private static ConfigManager instance;

	private final JsonObject config;

	private ConfigManager(JsonObject config) {
		this.config = config;
	}

	/**
	 * Synchronized so that two threads can't both parse the file on first use.
	 */
	public static synchronized ConfigManager get() {
		if (instance == null) {
			instance = new ConfigManager(read(CONFIG_FILE));
		}
		return instance;
	}

	static JsonObject read(String asset) {
		// Any failure, such as a missing asset or JSON that isn't an object, becomes an
		// IllegalStateException naming the asset; the reader is closed either way.
		try (InputStreamReader reader = new InputStreamReader(App.get().getAssets().open(asset), "UTF-8")) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("Can't read " + asset, e);
		}
	}

	/**
	 * A tab whose controller is "<Section>CategoriesViewController" lists that section's
	 * categories: the section's name is returned in lower case. Other tabs give null.
	 */
	public static String getSectionForCategory(String tabController) {
		// For example, "NewsCategoriesViewController" gives "news", while the bare suffix would
		// leave an empty name and gives null.
		if (tabController == null || !tabController.endsWith(CATEGORIES_SUFFIX)
				|| tabController.length() == CATEGORIES_SUFFIX.length()) {
			return null;
		}
		return tabController.substring(0, tabController.length() - CATEGORIES_SUFFIX.length()).toLowerCase();
	}

	public String getBaseUrl() {
		// JsonObject.get returns null for a missing key, so an absent backend_url or flag throws
		// here instead of falling back to a default.
		return config.get("backend_url").getAsString();
	}

	public boolean isSharingFeatureEnabled() {
		return config.get("sharing_enabled").getAsBoolean();
	}

	public boolean isCommentFeatureEnabled() {
		return config.get("comments_enabled").getAsBoolean();
	}

	public DataRow getData(int keyResId) {
		return new DataRow(config.getAsJsonObject(Keys.get(keyResId)));
	}

	public List<DataRow> getTabData() {
		List<DataRow> tabs = new ArrayList<>();
		// The list is built anew on every call, in the config's tab order.
		for (JsonElement tab : config.getAsJsonArray("tabs")) {
			tabs.add(new DataRow(tab.getAsJsonObject()));
		}
		return tabs;
	}

	/**
	 * Compares each tab's controller value exactly; controller must not be null, because equals is
	 * called on it.
	 */
	public boolean hasSection(String controller) {
		for (DataRow tab : getTabData()) {
			if (controller.equals(tab.getValue(R.string.K_TAB_CONTROLLER))) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<GeoFence> getGeoFences() {
		// Gson builds new GeoFence objects on each call, so their dialog flags start false and no
		// two callers share them.
		return new Gson().fromJson(config.get("geofences"), new TypeToken<ArrayList<GeoFence>>() {}.getType());
	}

	JsonObject getTheme() {
		return config.getAsJsonObject("theme");
	}

	private String url(String... parts) {
		// For example, the parts ("music", "0") give "<base>/music/0.json". Parts are joined as
		// given, without escaping.
		return getBaseUrl() + "/" + TextUtils.join("/", parts) + ".json";
	}

	public String getMusicUrl(String page) {
		return url("music", page);
	}

	public String getMusicDetailUrl(String guid) {
		return url("music", "detail", guid);
	}

	public String getNewsUrl(int page, String category) {
		// The category comes before the page: "<base>/news/<category>/<page>.json".
		return url("news", category, String.valueOf(page));
	}

	public String getNewsDetailUrl(String guid) {
		return url("news", "detail", guid);
	}

	public String getCategoriesUrl(String section) {
		// The section is the first path part, for example "<base>/news/categories.json" for
		// "news".
		return url(section, "categories");
	}

	public String getCategorizedSectionUrl(String section, String categoryId) {
		return url(section, "category", categoryId);
	}

	public String getAttendeesUrl(String page) {
		return url("attendees", page);
	}

	public String getFlagUrl(String country) {
		return getBaseUrl() + "/flags/" + country + ".png";
	}

	public String getPhotosUrl(String page) {
		return url("photos", page);
	}

	public String getFeaturesUrl(String page) {
		return url("features", page);
	}

	/**
	 * Latitude, longitude and category narrow the list when given.
	 */
	public String getLocationsUrl(String latitude, String longitude, String page, String category) {
		// With all filters this gives "<base>/locations/<page>.json?lat=..&lon=..&category=..",
		// and whichever part comes first opens the query. A latitude without a longitude is
		// dropped.
		String url = url("locations", page);
		if (latitude != null && longitude != null) {
			url += "?lat=" + latitude + "&lon=" + longitude;
		}
		if (category != null) {
			url += (url.contains("?") ? "&" : "?") + "category=" + category;
		}
		return url;
	}

	public String getLocationsDetailUrl(String id) {
		return url("locations", "detail", id);
	}

	public String getFavoritesUrl(String action, String guid) {
		// A null guid drops the last part: "<base>/favorites/<action>.json".
		return guid == null ? url("favorites", action) : url("favorites", action, guid);
	}

	public String getToursUrl(String page, int type, String from, String to) {
		// The type comes before the page, and from and to follow as query values.
		return url("tour", String.valueOf(type), page) + "?from=" + from + "&to=" + to;
	}

	public String getToursDetailUrl(String guid) {
		return url("tour", "detail", guid);
	}

	public String getRosterUrl(String page) {
		return url("roster", page);
	}

	public String getDiscographyUrl(String page) {
		return url("discography", page);
	}

	public String getDiscographyDetailUrl(String guid) {
		return url("discography", "detail", guid);
	}

	public String getItemsUrl(int type, String page) {
		return url("items", String.valueOf(type), page);
	}

	public String getItemsDetailUrl(String guid) {
		return url("items", "detail", guid);
	}

	public String getMenusUrl(String action, String guid) {
		return guid == null ? url("menus", action) : url("menus", action, guid);
	}

	public String getTopUsersUrl(String period, int page) {
		return url("topusers", period, String.valueOf(page));
	}

	public String getApplicationImageUrl(int width, int height) {
		return getBaseUrl() + "/images/app_" + width + "x" + height + ".png";
	}

	/**
	 * Likes and comments are kept per controller and item.
	 */
	public String getLikesUrl(String controller, String guid, String deviceId) {
		// Built directly, without the .json suffix; the device id goes in as a query value.
		return getBaseUrl() + "/likes/" + controller + "/" + guid + "?device=" + deviceId;
	}

	public String getCommentsUrl(String controller, String guid) {
		return getBaseUrl() + "/comments/" + controller + "/" + guid;
	}

	public String getShareUrl(String shareType, String guid) {
		return getBaseUrl() + "/share/" + shareType + "/" + guid;
	}
}
