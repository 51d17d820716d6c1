/*
 * Holds a marker snippet's title and image URL, for reading only; each field stays null until it
 * is filled in.
 */
package com.zalralor.devpackage.locations;

/**
 * What a location marker's snippet holds, as JSON: {"title": "…", "imgUrl": "…"}.
 */
public class MarkerSnippet {

	private String title;
	private String imgUrl;

	public String getTitle() {
		return title;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
