/*
 * Creates named threads marked as daemons, so they never keep the process from exiting.
 */
package com.zalralor.helpers;

public class ThreadFactory {

	public static Thread newThread(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}
}
