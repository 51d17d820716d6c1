/*
 * Turns polygon-shaped fences into circular Play Services geofences and registers them with a
 * broadcast PendingIntent. That intent carries each fence's id, first corner, message and url as
 * parallel string lists. setGeoFences must supply the list before startLocationUpdates runs.
 * startLocationUpdates checks that the GPS and network providers are on, asks for fine-location
 * permission and, once it is granted, builds and adds the geofences. Separately, fixes reaching
 * onLocationChange are filtered by isBetterLocation and tested against each fence polygon with a
 * ray-casting check, and the GeoFenceListener is asked to show a dialog once per fence.
 */
package com.zalralor.devpackage.geofencing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zalralor.devpackage.R;
import com.zalralor.helpers.L;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GeoFencingHelper {
	public static final String TAG = GeoFencingHelper.class.getName();
	/**
	 * Age window in milliseconds (120000) that isBetterLocation uses to let a much newer fix win
	 * regardless of accuracy.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Best fix accepted so far; while it is null, the next fix is accepted unconditionally, and
	 * stopLocationUpdates resets it.
	 */
	private Location recentLocation = null;
	private LocationManager myLocationManager;
	private ArrayList<GeoFence> geoFences;
	/**
	 * Held weakly so the helper does not keep a finished activity alive; destroy sets the
	 * reference itself to null, which startLocationUpdates and initGeoFenceClient check before
	 * use.
	 */
	private WeakReference<Activity> activity;
	private GeoFenceListener geoFenceListener;
	
	
	public GeoFencingHelper(Activity activity, GeoFenceListener geoFenceListener) {
		myLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		this.geoFenceListener = geoFenceListener;
		this.activity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * Keeps the per-fence dialogShown flag across reloads: when the current list holds a fence
	 * with the same id that also equals the incoming one, its flag is copied, so isUserInGeoFence
	 * will not show that dialog again. Fences with new ids or unequal content keep their own flag.
	 */
	public void setGeoFences(ArrayList<GeoFence>  geoFences){
		for (GeoFence fence : geoFences) {
			GeoFence geoFence = getGeoFence(fence.getId());
			if(geoFence == null) continue;
			if(fence.equals(geoFence)){
				fence.setDialogShown(geoFence.isDialogShown());
			}
		}
		this.geoFences = geoFences;
	}
	
	/**
	 * Linear search by id; returns null when no list has been set yet or no fence matches.
	 */
	private GeoFence getGeoFence(String id){
		if(geoFences != null){
			for (GeoFence geoFence : geoFences) {
				if(geoFence.getId().equals(id)){
					return geoFence;
				}
			}
		}
		return null;
	}
	
	public void startLocationUpdates() {

		// Runs only while an activity is attached and not finishing; both location providers must
		// be enabled, otherwise the user is offered the location settings screen instead.
		if (activity != null && !activity.get().isFinishing()) {

			if (getGPSEnabled() && getWifiLocationEnabled()) {
				// The filter drops a denial, so initGeoFenceClient runs only after a grant; errors
				// are only logged.
				RxPermissions.getInstance(activity.get())
						.request(Manifest.permission.ACCESS_FINE_LOCATION)
						.filter(aBoolean -> aBoolean)
						.subscribe(aBoolean -> initGeoFenceClient(), throwable -> L.e(TAG,throwable.getMessage()));
			} else {
				showGPSDisabledAlert(activity.get(), activity.get().getString(R.string.location_gps_disabled));
			}
		}
	}
	@SuppressLint("MissingPermission")
	private void initGeoFenceClient() {
		// The permission may be granted after destroy().
		if (activity == null) {
			return;
		}
		GeofencingClient geofencingClient = LocationServices.getGeofencingClient(activity.get());
		List<Geofence> geofenceList = new ArrayList<>();
		// Each polygon becomes a circle centred on the mean of its corners with getRadius as
		// radius; the request id is the fence id, which the receiver later matches.
		for (int i = 0; i < geoFences.size(); i++) {
			ArrayList<Coordinate> bounds = geoFences.get(i).getBounds();
			float radius = getRadius(bounds);
			Log.e("Log.e", "radius " + radius + " coord " + getCentralLat(bounds) + " " + getCentralLon(bounds));
			Geofence geofence = createGeofence(geoFences.get(i).getId(),
					getCentralLat(bounds), getCentralLon(bounds), radius);
			geofenceList.add(geofence);
		}
		// INITIAL_TRIGGER_ENTER makes Play Services fire an enter event at once for a fence the
		// device is already inside when it is added.
		GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofenceList)
				.build();
		// The PendingIntent's extras come from the same geoFences list, so the receiver can look a
		// fence up by the triggering geofence's request id.
		geofencingClient.addGeofences(geofencingRequest, getBroadCastPendingIntent()).
				addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				L.e("Log.e","geofences success add");
			}
		});
	}

	private PendingIntent getServicePendingIntent() {
		return PendingIntent.getService(activity.get(), 0, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its extras,
	 * so the latest fence list replaces the earlier one.
	 */
	private PendingIntent getBroadCastPendingIntent() {
		return PendingIntent.getBroadcast(activity.get().getApplicationContext(), 0,
				getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Explicit intent to GeofenceTransitionsBroadcastReceiver. The five extras are parallel lists
	 * in geoFences order: entry i of each belongs to fence i, and the receiver rebuilds fences by
	 * that index.
	 */
	private Intent getIntent() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(activity.get().getPackageName(),
				GeofenceTransitionsBroadcastReceiver.class.getName()));
		intent.putStringArrayListExtra("geofences_latitude", getLatitudeList(geoFences));
		intent.putStringArrayListExtra("geofences_longitude", getLongitudeList(geoFences));
		intent.putStringArrayListExtra("geofences_msg", getMessageList(geoFences));
		intent.putStringArrayListExtra("geofences_url", getUrlList(geoFences));
		intent.putStringArrayListExtra("geofences_id", getIdList(geoFences));
		return intent;
	}

	/**
	 * Uses each fence's first corner, not the circle centre registered above, so every fence needs
	 * at least one bound here.
	 */
	private ArrayList<String> getLatitudeList(ArrayList<GeoFence> geoFences) {
		ArrayList<String> latitudes = new ArrayList<>();
		for (int i = 0; i < geoFences.size(); i++) {
			latitudes.add(String.valueOf(geoFences.get(i).getBounds().get(0).getLatitude()));
		}
		return latitudes;
	}

	private ArrayList<String> getLongitudeList(ArrayList<GeoFence> geoFences) {
		ArrayList<String> longitudes = new ArrayList<>();
		for (int i = 0; i < geoFences.size(); i++) {
			longitudes.add(String.valueOf(geoFences.get(i).getBounds().get(0).getLongitude()));
		}
		return longitudes;
	}
	private ArrayList<String> getMessageList(ArrayList<GeoFence> geoFences) {
		ArrayList<String> messages = new ArrayList<>();
		for (int i = 0; i < geoFences.size(); i++) {
			messages.add(String.valueOf(geoFences.get(i).getMessage()));
		}
		return messages;
	}
	private ArrayList<String> getUrlList(ArrayList<GeoFence> geoFences) {
		ArrayList<String> urls = new ArrayList<>();
		for (int i = 0; i < geoFences.size(); i++) {
			urls.add(String.valueOf(geoFences.get(i).getUrl()));
		}
		return urls;
	}
	private ArrayList<String> getIdList(ArrayList<GeoFence> geoFences) {
		ArrayList<String> ids = new ArrayList<>();
		for (int i = 0; i < geoFences.size(); i++) {
			ids.add(String.valueOf(geoFences.get(i).getId()));
		}
		return ids;
	}
	/**
	 * The circle never expires and reports only entering; exits and dwelling produce no event.
	 */
	private Geofence createGeofence(String id, double latitude, double longitude, float radius) {
		return new Geofence.Builder()
				.setRequestId(id)
				.setCircularRegion(
						latitude,
						longitude,
						radius
				)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
				.build();
	}


	/**
	 * Arithmetic mean of the corner latitudes; an empty list gives 0/0, which is NaN. Example:
	 * corners at 10 and 10.02, twice each, give 10.01.
	 */
	private double getCentralLat(ArrayList<Coordinate> bounds){

		double centralLat = 0;
		for (int i = 0; i < bounds.size(); i++) {
			centralLat+= bounds.get(i).getLatitude();
		}

		return (centralLat/bounds.size());
	}
	private double getCentralLon(ArrayList<Coordinate> bounds){
		double centralLon = 0;
		for (int i = 0; i < bounds.size(); i++) {
			centralLon+= bounds.get(i).getLongitude();
		}
		return (centralLon/bounds.size());
	}

	//metres
	public double distance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine great-circle distance: R is in kilometres, so the factor 1000 yields metres.
		// Example: points 0.01 degrees of latitude apart give c ≈ 0.000174533 rad, about 1112 m.
		final int R = 6371; // Radius of the earth!

		Double latDistance = Math.toRadians(lat2-lat1);
		Double lonDistance = Math.toRadians(lon2-lon1);
		Double a = Math.sin(latDistance/2) * Math.sin(latDistance/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(lonDistance/2) * Math.sin(lonDistance/2);
		Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		Double distance = R * c*1000;

		distance = Math.pow(distance, 2);
		return Math.sqrt(distance);
	}
	
	/**
	 * With exactly four corners the radius is half the distance from corner 0 to corner 2, half a
	 * diagonal when the corners run around a rectangle; any other count uses a fixed 100 metres.
	 * Example: a diagonal spanning 0.01 degrees of latitude gives about 556 m.
	 */
	private float getRadius(ArrayList<Coordinate> bounds){
		if(bounds.size()==4){
			return (float) (distance(bounds.get(0).getLatitude(), bounds.get(0).getLongitude(), bounds.get(2).getLatitude(), bounds.get(2).getLongitude())/2);
		}
		return 100;
	}
	
	/**
	 * Only unregisters onLocationChange; geofences already registered with Play Services are not
	 * removed here.
	 */
	public void stopLocationUpdates() {
		recentLocation = null;
		if (myLocationManager != null) {
			myLocationManager.removeUpdates(onLocationChange);
		}
	}

	public void destroy() {
		stopLocationUpdates();
		activity = null;
	}

	/**
	 * Any exception from the provider query counts as disabled, whereas getWifiLocationEnabled
	 * lets exceptions propagate.
	 */
	private boolean getGPSEnabled() {
		try {
			return myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {

		}
		return false;
	}

	private boolean getWifiLocationEnabled() {
		return myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Accepts a fix only when isBetterLocation prefers it over the stored one, then rechecks every
	 * fence against it.
	 */
	private LocationListener onLocationChange = new LocationAdapter() {
		@Override
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location, recentLocation)) {
				updateGeoCoordinates(location);
			}
		}
	};

	private void updateGeoCoordinates(Location location) {
		recentLocation = location;
		isUserInGeoFence();
	}

	/**
	 * Fixes more than two minutes newer win and ones more than two minutes older lose; in between,
	 * accuracy decides, where a smaller value is a tighter radius. Differences are truncated to
	 * int, so a gap under one metre counts as equal. Examples: 30 m after 50 m wins; equal
	 * accuracy 10 s later wins; 100 m after 50 m, newer and from the same provider, wins because
	 * 50 is not over 200; 300 m after 50 m loses.
	 */
	private boolean isBetterLocation(Location location, Location prevLocation) {
		if(prevLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - prevLocation.getTime();
		boolean moreThanTwoMinutesNewer = timeDelta > TWO_MINUTES;
		boolean moreThanTwoMinutesOlder = timeDelta < -TWO_MINUTES;
		boolean moreThan0 = timeDelta > 0;

		if (moreThanTwoMinutesNewer) {
			return true;
		} else if (moreThanTwoMinutesOlder) {
			return false;
		}

		boolean lessAccurate = (int) (location.getAccuracy() - prevLocation.getAccuracy()) > 0;
		boolean moreAccurate = (int) (location.getAccuracy() - prevLocation.getAccuracy()) < 0;
		boolean inAccurate = (int) (location.getAccuracy() - prevLocation.getAccuracy()) > 200;
		boolean sameProvider = isSameProvider(location.getProvider(), prevLocation.getProvider());

		if (moreAccurate) {
			return true;
		} else if (moreThan0 && !lessAccurate) {
			return true;
		} else if (moreThan0 && !inAccurate && sameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Null-safe comparison: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Non-cancelable dialog whose positive button opens the system location settings and whose
	 * negative button just closes it; nothing here calls startLocationUpdates again once the user
	 * returns.
	 */
	private void showGPSDisabledAlert(Activity mActivity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(R.string.location);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(mActivity.getString(R.string.location_dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mActivity.startActivity(intent);
			}
		});
		builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Each fence whose dialog is not yet shown and whose polygon holds the latest fix is marked
	 * shown before the listener is notified, so it raises at most one dialog while that flag stays
	 * set. Needs geoFences set and recentLocation non-null.
	 */
	private void isUserInGeoFence() {
		for (GeoFence geoFence : geoFences) {
			Coordinate coordinate = new Coordinate(recentLocation.getLatitude(), recentLocation.getLongitude());
			if(!geoFence.isDialogShown() && contains(coordinate, geoFence)){
				geoFence.setDialogShown(true);
				geoFenceListener.showDialog(geoFence);
			}
		}
	}
	// Ray-casting point-in-polygon test against the fence bounds
	private boolean contains(Coordinate coordinate, GeoFence geoFence){
		ArrayList<Coordinate> arrayList = geoFence.getBounds();
		Coordinate[] bounds  = arrayList
				.toArray(new Coordinate[arrayList.size()]);
        int i;
        int j;
        boolean result = false;
        // Longitude acts as the horizontal axis: an edge counts when the point's longitude lies
        // between its ends and the point lies below the edge's latitude at that longitude. Each
        // crossing flips result, so an odd count means inside. j trails i, starting at the last
        // corner so the polygon closes. An edge with equal longitudes fails the first test, so the
        // division never divides by zero.
        for (i = 0, j = bounds.length - 1; i < bounds.length; j = i++) {
          if ((bounds[i].getLongitude() > coordinate.getLongitude()) != (bounds[j].getLongitude() > coordinate.getLongitude()) &&
              (coordinate.getLatitude() < (bounds[j].getLatitude() - bounds[i].getLatitude()) * (coordinate.getLongitude() - bounds[i].getLongitude()) / (bounds[j].getLongitude() - bounds[i].getLongitude()) + bounds[i].getLatitude())) {
            result = !result;
          }
        }
        return result;
	}
}
