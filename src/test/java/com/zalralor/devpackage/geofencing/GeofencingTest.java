/*
 * Drives geofence handling through the home screen and GeofenceTransitionsBroadcastReceiver, with
 * both location providers turned on before each test. With fine location granted, starting the
 * home screen registers the fences through a broadcast PendingIntent, whose saved intent carries
 * parallel lists of fence ids, messages and latitudes. The tests copy that intent, add the extras
 * that a transition carries, and send it themselves. They check that entering a fence posts a
 * notification and an alert with its message. They also check that GPS turned off, an error code
 * or the geofencing preference turned off leads to nothing being registered or posted.
 */
package com.zalralor.devpackage.geofencing;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.App;
import com.zalralor.helpers.PreferenceManager;

import net.manageapps.app_68494.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

	/**
	 * Message of the venue fence in the sample data, expected in both the notification and the
	 * dialog.
	 */
	private static final String VENUE = "Welcome to the venue: the show starts at eight.";
	private NotificationManager notifications;

	@Before
	public void locationOn() {
		// Both providers are on by default here; a test that wants GPS off turns it off again
		// after this runs.
		LocationManager lm = (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		notifications = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The broadcast that the home screen's fences were registered with.
	 */
	private static Intent registeredBroadcast() {
		Intent intent = new Intent().setComponent(new ComponentName(App.get(), GeofenceTransitionsBroadcastReceiver.class));
		// FLAG_NO_CREATE returns the existing PendingIntent or null, so this finds the
		// registration without creating one.
		PendingIntent registered = PendingIntent.getBroadcast(App.get(), 0, intent, PendingIntent.FLAG_NO_CREATE);
		assertNotNull(registered);
		// A copy of the saved intent, so extras a test adds don't change the registered one.
		return new Intent(shadowOf(registered).getSavedIntent());
	}

	private static Intent entered(Intent broadcast, String fenceId) {
		// The builder needs a region, an expiry and a transition type; the test only relies on the
		// request id matching a registered fence.
		Geofence fence = new Geofence.Builder().setRequestId(fenceId).setCircularRegion(51.505, -0.125, 100)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
		ArrayList<byte[]> fences = new ArrayList<>();
		// Fences travel in the intent as serialized byte arrays, listed under the extra keys used
		// below.
		fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
		return broadcast.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
				.putExtra("com.google.android.location.intent.extra.geofence_list", fences)
				.putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
	}

	@Test
	public void registeredFencesNotifyOnEnterAndOpenTheirDialogInFront() {
		shadowOf((android.app.Application) App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(HomeActivity.class).setup();
		Intent broadcast = registeredBroadcast();
		// The lists are parallel: index 0 is the venue and index 1 the shop.
		assertEquals(Arrays.asList("venue", "shop"), broadcast.getStringArrayListExtra("geofences_id"));
		assertEquals(Arrays.asList(VENUE, "The merchandise shop is open."), broadcast.getStringArrayListExtra("geofences_msg"));
		assertEquals(Arrays.asList("51.5", "48.85"), broadcast.getStringArrayListExtra("geofences_latitude"));

		App.get().sendBroadcast(entered(broadcast, "venue"));
		// Idling the main looper lets the receiver's work finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification's id is the fence id's hash code.
		Notification notification = shadowOf(notifications).getNotification("venue".hashCode());
		assertEquals(VENUE, notification.extras.getString(Notification.EXTRA_TEXT));
		// Play services' own error dialog may come in later, as no Play services app answers here.
		Dialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			// Each later AlertDialog replaces the earlier one, so the newest AlertDialog wins.
			dialog = shown instanceof AlertDialog ? shown : dialog;
		}
		assertEquals(VENUE, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void gpsOffShowsTheSettingsDialogAndRegistersNothing() {
		LocationManager lm = (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is switched off; the network provider stays on from the setup.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(App.get().getString(R.string.location_gps_disabled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Intent intent = new Intent().setComponent(new ComponentName(App.get(), GeofenceTransitionsBroadcastReceiver.class));
		// A null here means no fences were registered.
		assertNull(PendingIntent.getBroadcast(App.get(), 0, intent, PendingIntent.FLAG_NO_CREATE));
	}

	@Test
	public void anErrorEventPostsNothing() {
		shadowOf((android.app.Application) App.get()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The error code is added to the registered intent itself, so only the error makes this
		// case differ from a real transition.
		App.get().sendBroadcast(registeredBroadcast().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void nothingIsPostedWhenGeofencingIsDisabled() {
		// No home screen is started in this test, so nothing is registered and only the receiver
		// runs.
		PreferenceManager.get().setBoolean("geofencing_enabled", false);
		// A hand-built intent whose id list holds the fence, so only the turned-off preference can
		// explain why nothing is posted.
		Intent broadcast = new Intent().setComponent(new ComponentName(App.get(), GeofenceTransitionsBroadcastReceiver.class))
				.putStringArrayListExtra("geofences_id", new ArrayList<>(Arrays.asList("shop")));
		App.get().sendBroadcast(entered(broadcast, "shop"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notifications).size());
	}
}
