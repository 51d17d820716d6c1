/*
 * A support Toolbar with helpers to set its background and tint its navigation and overflow icons.
 */
package com.zalralor.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The detail screens' toolbar; its layout holds the title view toolbar_title.
 */
public class ToolbarView extends Toolbar {

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBg(Drawable background) {
		setBackground(background);
	}

	/**
	 * Tints the navigation and overflow icons.
	 */
	public void setIconsColor(int color) {
		// Either icon may be null when none is set, hence the check below.
		for (Drawable icon : new Drawable[]{getNavigationIcon(), getOverflowIcon()}) {
			if (icon != null) {
				// mutate keeps the tint from reaching other drawables that share the same state;
				// SRC_ATOP colours the icon's pixels and keeps its transparent parts.
				icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
}
