package com.zalralor.framework;

/**
 * Drives a view of type V.
 */
public interface BaseMvpPresenter<V extends BaseMvpView> {
}
