/*
 * Builds a plain-text send intent from the activity's current title and the backend share URL for
 * this share type and guid, then lets the user pick a target through the system chooser.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalralor.config.ConfigManager;
import com.zalralor.ga.GAScreen;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;

import net.manageapps.app_68494.R;

/**
 * Shares the item: its screen's title and its link on the backend.
 */
public class OnShareClickListener implements View.OnClickListener {

	private final Activity activity;
	private final String guid;
	private final String shareType;
	private final GAScreen screen;

	public OnShareClickListener(Activity activity, String guid, String shareType, GAScreen screen) {
		this.activity = activity;
		this.guid = guid;
		this.shareType = shareType;
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		// The screen is only logged; it is not part of what gets shared.
		L.i(OnShareClickListener.class.getName(), "share from " + screen);
		// String.valueOf turns a null title into the text "null" rather than throwing.
		String title = String.valueOf(activity.getTitle());
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT,
				Strings.build(title, " ", ConfigManager.get().getShareUrl(shareType, guid)));
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
	}
}
