/*
 * Base activity for the MVP screens. Overriding setContentView binds the views with ButterKnife
 * each time a layout is set.
 */
package com.zalralor.framework;

import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Base for the MVP screens: the views are bound once the content is set.
 */
public abstract class BaseMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>>
		extends AppCompatActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Binding must come after super.setContentView, because the views exist only once the
		// layout has been inflated.
		ButterKnife.bind(this);
	}
}
