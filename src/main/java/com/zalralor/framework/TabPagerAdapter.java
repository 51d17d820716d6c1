/*
 * Pager adapter backed by two parallel lists. addFragment puts a fragment and its title at the
 * same index, and the title lookups depend on that pairing.
 */
package com.zalralor.framework;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of fragments, each found by its title.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	/**
	 * fragments and titles always have the same length, since addFragment is the only method that
	 * adds to them.
	 */
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment, String title) {
		// Adding the same title twice is allowed, but the lookups by title find only the first of
		// the two.
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	/**
	 * -1 when no tab has that title.
	 */
	public int getPositionByTitle(String title) {
		return titles.indexOf(title);
	}

	public Fragment getFragmentByTitle(String title) {
		int position = getPositionByTitle(title);
		// Returns null, rather than -1 or an exception, when no tab has the title.
		return position == -1 ? null : fragments.get(position);
	}
}
