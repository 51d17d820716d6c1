/*
 * A clickable horizontal view holding a label taken from its Type's string resource and a counter
 * that starts hidden. The label's colour list uses the accent when the selected state applies and
 * the other colour otherwise. Duplicating the parent's state lets setSelected on the button reach
 * the label. Callers set the counter's text and visibility separately.
 */
package com.zalralor.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.manageapps.app_68494.R;

/**
 * A button of the action panel: its word, and a counter beside it. A selected button shows its
 * word in the accent colour.
 */
public class ActionButton extends LinearLayout {

	public enum Type {
		SHARE(R.string.share), FAVORITE(R.string.favorite), LIKE(R.string.like), COMMENT(R.string.comment);

		final int label;

		Type(int label) {
			this.label = label;
		}
	}

	private final Type type;
	private final TextView label;
	private final TextView counter;

	public ActionButton(Context context, Type type) {
		super(context);
		this.type = type;
		setGravity(Gravity.CENTER);
		// Padding values are raw pixels, not density-independent units.
		setPadding(16, 24, 16, 24);
		setClickable(true);
		label = new TextView(context);
		label.setText(type.label);
		label.setTextColor(new ColorStateList(
				new int[][]{{android.R.attr.state_selected}, {}},
				new int[]{Color.parseColor("#E0A020"), Color.parseColor("#1E446A")}));
		label.setDuplicateParentStateEnabled(true);
		counter = new TextView(context);
		counter.setPadding(8, 0, 0, 0);
		// GONE rather than INVISIBLE, so a hidden counter takes no room and the label stays
		// centred alone.
		counter.setVisibility(View.GONE);
		addView(label);
		addView(counter);
	}

	public Type getType() {
		return type;
	}

	public void setCounterValue(String value) {
		counter.setText(value);
	}

	public void setCounterVisible(boolean visible) {
		counter.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
