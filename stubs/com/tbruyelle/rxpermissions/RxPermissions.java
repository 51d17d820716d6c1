package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import rx.Observable;

/**
 * Stand-in for the RxPermissions library, which no registry here serves: answers whether the
 * permissions are granted, and asks the system for them when they aren't (the answer counts from
 * the next request on).
 */
public class RxPermissions {

	private static final int REQUEST_CODE = 42;
	private final Context context;

	private RxPermissions(Context context) {
		this.context = context;
	}

	public static RxPermissions getInstance(Context context) {
		return new RxPermissions(context);
	}

	public Observable<Boolean> request(String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				if (context instanceof Activity) {
					ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_CODE);
				}
				// Emits false at once while a permission is missing, unlike RxPermissions, which
				// waits for the user's answer to the system dialog before emitting.
				return Observable.just(false);
			}
		}
		return Observable.just(true);
	}
}
