/*
 * Callback for DataAccess.getFreshData. Both methods do nothing by default, so a listener
 * overrides only the outcome it handles.
 */
package com.zalralor.events;

/**
 * Hears the result of DataAccess.getFreshData; override what you need.
 */
public abstract class OnDataReadyAdapter {

	/**
	 * @param caller the feed's model
	 * @param type   the feed type it was asked with
	 * @param index  the index it was asked with
	 */
	public void onDataReady(Object caller, String type, Object index) {
	}

	/**
	 * Receives the failure with the same type and index as the request. By default the error is
	 * dropped silently.
	 */
	public void onDataError(Exception e, String type, Object index) {
	}
}
