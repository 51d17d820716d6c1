/*
 * Passes activity results on to one shared TwitterAuthClient, which finishes the sign-in flow.
 */
package com.zalralor.helpers;

import android.content.Intent;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Hands the Twitter sign-in screen's result (request code 140) to the sign-in client.
 */
public class TwitterHelper {

	/**
	 * A single static client, so every result reaches the same instance.
	 */
	private static final TwitterAuthClient AUTH_CLIENT = new TwitterAuthClient();

	public static void proceedTwitterOperation(int requestCode, int resultCode, Intent data) {
		AUTH_CLIENT.onActivityResult(requestCode, resultCode, data);
	}
}
