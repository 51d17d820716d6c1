/*
 * An analytics screen name; toString returns it as given.
 */
package com.zalralor.ga;

/**
 * A screen as analytics names it.
 */
public class GAScreen {

	private final String name;

	public GAScreen(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
