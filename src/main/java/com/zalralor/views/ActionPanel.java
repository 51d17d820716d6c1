/*
 * A horizontal row that builds ActionButtons with their click listeners and lays them out at zero
 * width with weight 1, so each gets the same share of the row.
 */
package com.zalralor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of action buttons, each an equal share of the width.
 */
public class ActionPanel extends LinearLayout {

	public ActionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public ActionButton createDefaultActionButton(ActionButton.Type type, View.OnClickListener listener) {
		ActionButton button = new ActionButton(getContext(), type);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Shows these buttons, in this order, in place of any shown before.
	 */
	public void setUpActionButtons(ActionButton... buttons) {
		// Clearing first keeps a second call from adding buttons after the old ones.
		removeAllViews();
		for (ActionButton button : buttons) {
			// Width 0 with weight 1: three buttons each take a third of the row, whatever their
			// label length.
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
