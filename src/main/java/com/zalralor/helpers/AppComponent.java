/*
 * Dagger component whose only job is to inject BatchDownloadManager's fields.
 */
package com.zalralor.helpers;

import com.zalralor.batchdownload.BatchDownloadManager;

import dagger.Component;

@Component
public interface AppComponent {

	void inject(BatchDownloadManager batchDownloadManager);
}
