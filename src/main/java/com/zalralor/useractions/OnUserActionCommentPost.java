/*
 * Callback for a finished comment post, given its result string.
 */
package com.zalralor.useractions;

public interface OnUserActionCommentPost {

	void onCommentPostedSuccessfully(String result);
}
