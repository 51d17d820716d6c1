/*
 * Hands out transactions whose ids count up from 0 after each reset. For example, a reset followed
 * by three calls gives ids 0, 1 and 2.
 */
package com.zalralor.batchdownload;

/**
 * Makes transactions with ids counting up from 0 since the last reset, so that an id is the
 * transaction's position in the level that is filled after the reset.
 */
public class Factory {

	private static int nextId;

	public static synchronized void resetIdGenerator() {
		nextId = 0;
	}

	public static synchronized Transaction newTransaction(String url, Type type) {
		Transaction trx = new Transaction();
		trx.setId(nextId++);
		trx.setUrl(url);
		trx.setType(type);
		return trx;
	}

	/**
	 * Always makes a DataFeed; the feed type is set after the locked call has returned.
	 */
	public static Transaction newTransaction(String url, String feedType) {
		Transaction trx = newTransaction(url, Type.DataFeed);
		trx.setFeedType(feedType);
		return trx;
	}
}
