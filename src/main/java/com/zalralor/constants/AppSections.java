/*
 * String keys passed to DataAccess.getFreshData as a feed's type and handed back to its listener
 * unchanged. DataAccess.newModel matches them with equals: News gives NewsModel, Music and
 * MusicDetail give MusicModel, and every other value gives a plain AbstractDataRowModel.
 */
package com.zalralor.constants;

/**
 * Feed types: each tells DataAccess which model a feed makes.
 */
public class AppSections {

	public static final String CATEGORIES = "Categories";
	public static final String ATTENDEES = "Attendees";
	/**
	 * Matching is exact and case-sensitive, so "news" would get the plain model.
	 */
	public static final String NEWS = "News";
	public static final String NEWS_DETAIL = "NewsDetail";
	public static final String PHOTOS = "Photos";
	public static final String FEATURES = "Features";
	public static final String LOCATIONS = "Locations";
	public static final String LOCATIONS_DETAIL = "LocationsDetail";
	public static final String FAVORITES = "Favorites";
	public static final String TOUR = "Tour";
	public static final String TOUR_DETAIL = "TourDetail";
	public static final String ROSTER = "Roster";
	public static final String DISCOGRAPHY = "Discography";
	public static final String ITEMS_DETAIL = "ItemsDetail";
	public static final String MENUS = "Menus";
	public static final String MENUS_SECTION = "MenusSection";
	public static final String MENUS_ITEM_DETAIL = "MenusItemDetail";
	public static final String TOP_USERS = "TopUsers";
	public static final String MUSIC = "Music";
	public static final String MUSIC_DETAIL = "MusicDetail";
}
