/*
 * Builds and posts one notification per call from a DTOGeoFence. It ensures the channel exists,
 * picks the tap's target from the fence's url, and keys both the notification and its
 * PendingIntent on the hash of the fence id.
 */
package com.zalralor.devpackage.geofencing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.Utils;

import net.manageapps.app_68494.R;

/**
 * Posts a fence's notification: its message, and a tap that opens its url, or HomeActivity when
 * it has none. One notification a fence.
 */
public class NotifManager {

	private static final String CHANNEL_ID = "channel_geofences";

	public static void showGeoFenceNotification(DTOGeoFence geoFence, Context context) {
		NotificationManager notificationMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist from API 26. Creating one that already exists changes nothing, so this
		// runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationMan.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.location), NotificationManager.IMPORTANCE_DEFAULT));
		}
		String url = geoFence.getUrl();
		// An empty url and the text "null" both mean there is no link.
		Intent intent = Utils.isEmpty(url) || "null".equals(url)
				? new Intent(context, HomeActivity.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed because the context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(geoFence.getMessage())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, geoFence.getId().hashCode(), intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		// The same id gives the same number, so a repeat for that fence replaces its earlier
		// notification, and FLAG_UPDATE_CURRENT refreshes its PendingIntent.
		notificationMan.notify(geoFence.getId().hashCode(), builder.build());
	}
}
