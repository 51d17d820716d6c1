/*
 * Click listener for a user's avatar. It logs the device id at debug level and shows the nickname
 * in a dialog with one OK button.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * The app has no profile screen: a tap on a user's avatar shows that user's nickname.
 */
public class OnAvatarClickListener implements View.OnClickListener {

	private final Activity activity;
	private final String deviceId;
	private final String nickname;

	public OnAvatarClickListener(Activity activity, String deviceId, String nickname) {
		this.activity = activity;
		this.deviceId = deviceId;
		this.nickname = nickname;
	}

	@Override
	public void onClick(View v) {
		// Only the device id is logged, not the nickname.
		L.d(OnAvatarClickListener.class.getName(), Strings.build("avatar of device ", deviceId));
		new AlertDialog.Builder(activity)
				.setMessage(nickname)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
