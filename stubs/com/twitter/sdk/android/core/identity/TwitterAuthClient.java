package com.twitter.sdk.android.core.identity;

import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Twitter sign-in client: there is no sign-in service here, so a sign-in
 * screen's result is only logged.
 */
public class TwitterAuthClient {

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TwitterAuthClient.class.getName(), "sign-in result " + resultCode + " for request " + requestCode);
	}
}
