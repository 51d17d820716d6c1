/*
 * Callback told the new favorite state once the toggle is stored.
 */
package com.zalralor.useractions;

public interface OnUserActionFavorite {

	void onFavoriteSuccess(boolean isFavorite);
}
