/*
 * Downloads an image with HttpClient and writes the bytes to DataAccess's disk cache under its
 * URL.
 */
package com.zalralor.helpers;

import com.zalralor.dataaccess.DataAccess;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Puts images into the disk cache that DataAccess.isOnDisk checks.
 */
public class DownloadManager {

	@Inject
	public DownloadManager() {
	}

	/**
	 * Blocks until the image is on disk; throws when it can't be had.
	 */
	public void loadImage(String url) throws IOException {
		// Runs on the calling thread and gives up after HttpClient.TIMEOUT ms of waiting. Any
		// answer that is not 2xx throws before anything is written.
		DataAccess.writeToDisk(url, HttpClient.get().fetch("GET", url, null, HttpClient.TIMEOUT));
	}
}
