/*
 * Receives geofence broadcasts from Play Services, rebuilds the fence list from the parallel
 * string extras GeoFencingHelper attached, and resolves the triggering fence by request id. On an
 * enter transition with the geofencing_enabled preference on, it posts a notification. If the app
 * is in the foreground, it also sends a local broadcast asking the UI to open that fence's dialog.
 */
package com.zalralor.devpackage.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;

import java.util.ArrayList;

public class GeofenceTransitionsBroadcastReceiver  extends BroadcastReceiver {
    /**
     * Fences rebuilt from the intent extras, searched by getGeoFenceById.
     */
    ArrayList<DTOGeoFence> geoFences;
    PreferenceManager prefMan;

    public void onReceive(Context context, Intent intent) {
        L.e("Log.e","GeofenceTransitionsBroadcastReceiver on receive (GeoFencingTask) Geofencing");
        prefMan = PreferenceManager.get();

        // A missing extra throws inside getDtoGeoFenceList. geoFences then keeps its earlier
        // value, and the lookup below falls back to the event's own data.
        try {
            geoFences = getDtoGeoFenceList(intent.getStringArrayListExtra("geofences_latitude"),
                    intent.getStringArrayListExtra("geofences_longitude"),
                    intent.getStringArrayListExtra("geofences_msg"),
                    intent.getStringArrayListExtra("geofences_url"),
                    intent.getStringArrayListExtra("geofences_id"));
        }catch (NullPointerException e){
            Log.e("Log.e", "" + e.getLocalizedMessage());
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no fences and no location.
        if (geofencingEvent.hasError()) {
            return;
        }
        DTOGeoFence geoFence = getGeoFenceById(geofencingEvent);
        if (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
                tryToShowNotification(context, geoFence);
        } 
    }
    /**
     * Entry i of each list forms one fence; the id list sets the count, so the other four lists
     * need at least as many entries.
     */
    private ArrayList<DTOGeoFence> getDtoGeoFenceList(ArrayList<String> latitudes, ArrayList<String> longitudes,ArrayList<String> messages,ArrayList<String> urls, ArrayList<String> ids ){
        ArrayList<DTOGeoFence> dtoGeoFences = new ArrayList<>();
       for (int i = 0; i < ids.size(); i++) {
           DTOGeoFence dtoGeoFence = new DTOGeoFence(latitudes.get(i),longitudes.get(i),messages.get(i), urls.get(i), ids.get(i));
            dtoGeoFences.add(dtoGeoFence);
       }
       return dtoGeoFences;
    }
    /**
     * Matches only the first triggering geofence. With no list or no match, a fallback fence is
     * built from the triggering location, with "Location" as message, an empty url and the request
     * id.
     */
    private DTOGeoFence getGeoFenceById(GeofencingEvent geofencingEvent){
        if(geoFences != null && geoFences.size()>0){
            for (int i = 0; i < geoFences.size(); i++) {
                if(geofencingEvent.getTriggeringGeofences().get(0).getRequestId().equals(geoFences.get(i).getId())){
                    return geoFences.get(i);
                    }
                }
            }
        return new DTOGeoFence(String.valueOf(geofencingEvent.getTriggeringLocation().getLatitude()),String.valueOf(geofencingEvent.getTriggeringLocation().getLongitude()),"Location","",geofencingEvent.getTriggeringGeofences().get(0).getRequestId());
        }

    /**
     * The preference counts as true when it was never stored. The notification is posted whenever
     * it is enabled; the dialog request is added only while the app is not in the background.
     */
    private void tryToShowNotification(Context context,DTOGeoFence geoFence) {

        L.e("Log.e","tryToShowNotification");
        if (prefMan.getBoolean("geofencing_enabled", true)) {
            NotifManager.showGeoFenceNotification(geoFence, context);

            if (!App.isApplicationInBackground()) {
                sendBroadCastToOpenDialog(context,geoFence.getId());
            }
        }
    }
    /**
     * Uses action "geofences_msg" with the fence id as extra; LocalBroadcastManager delivers it
     * only to receivers registered inside this process.
     */
    private void sendBroadCastToOpenDialog(Context context,String id){
        Intent intent = new Intent("geofences_msg");
        intent.putExtra("geofences_id", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
