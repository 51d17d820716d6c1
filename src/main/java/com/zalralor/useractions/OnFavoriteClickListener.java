/*
 * Flips one boolean preference per item on each tap and hands the new value to the callback. The
 * key joins controller and guid, so the same guid under two controllers keeps two separate flags.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * Toggles the item's favorite state, kept under "favortie_<controller>_<guid>".
 */
public class OnFavoriteClickListener implements View.OnClickListener {

	private final String key;
	private final OnUserActionFavorite callback;

	public OnFavoriteClickListener(Activity activity, String guid, String controller, OnUserActionFavorite callback) {
		this.key = Strings.build("favortie", "_", controller, "_", guid);
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		PreferenceManager prefMan = PreferenceManager.get();
		boolean isFavorite = !prefMan.getBoolean(key);
		prefMan.setBoolean(key, isFavorite);
		// The callback runs on the clicking thread, after the new value has been written.
		callback.onFavoriteSuccess(isFavorite);
	}
}
