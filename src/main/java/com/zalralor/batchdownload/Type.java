/*
 * Picks how a transaction's url is handled; Transaction defaults to DataFeed.
 */
package com.zalralor.batchdownload;

/**
 * What a transaction fetches: a feed through DataAccess, or an image to the disk cache.
 */
public enum Type {
	DataFeed, Image
}
