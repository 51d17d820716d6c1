/*
 * Runs a foreground service that mirrors a MediaPlayerHelper in an ongoing notification with a
 * custom RemoteViews player, and turns taps on that player's buttons back into player commands.
 * Taps arrive in onStartCommand as one of the ACTION_ intents and call the helper; the helper's
 * state changes then come back through the inner observer, which edits the shared RemoteViews and
 * reposts the notification. The first PLAYING state creates the builder, posts the notification
 * through startForeground and takes a Wi-Fi lock. The notification field acts as the "shown" flag:
 * removeNotification nulls it, and most update paths do nothing while it is null. TAG.hashCode()
 * is used as the notification id throughout, so every post, update and cancel targets the same
 * notification.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.framework.AbstractService;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

public class MediaPlayerNotificationService extends AbstractService {

    public static final String TAG = MediaPlayerNotificationService.class.getName();
    private MediaPlayerHelper mediaPlayerHelper;
    /**
     * Built in the constructor so it already exists when onCreate registers it; onDestroy
     * unregisters this same instance.
     */
    private MediaPlayerObserverImpl observer;
    /**
     * Last built notification, or null while none is shown; updateNotification and the observer
     * test it before touching anything.
     */
    private Notification notification;
    private NotificationManager notificationMan;
    private WifiManager.WifiLock wifiLock;
    /**
     * One RemoteViews, created lazily and reused, so visibility set by showPlay, showPause or the
     * next-button handlers persists across rebuilds of the notification.
     */
    private RemoteViews notificationPlayer;
    /**
     * URL of the most recent thumbnail request, compared in the Glide callback so an image that
     * finishes loading late cannot overwrite a newer track's.
     */
    private String thumbnailUrl;
    /**
     * Used both when creating the channel on Android O and later and when configuring the builder,
     * so the two must stay equal.
     */
    private static final String CHANNEL_ID = "channel_audio";

    /**
     * Actions carried by the button PendingIntents back to onStartCommand of this service.
     */
    public final static String ACTION_PLAY = "com.zalralor.devpackage.ACTION_PLAY";
    public final static String ACTION_PAUSE = "com.zalralor.devpackage.ACTION_PAUSE";
    public final static String ACTION_NEXT = "com.zalralor.devpackage.ACTION_NEXT";
    public final static String ACTION_CANCEL = "com.zalralor.devpackage.ACTION_CANCEL";
    public final static String ACTION_REWIND_PLUS = "com.zalralor.devpackage.ACTION_PLUS";
    public final static String ACTION_REWIND_MINUS = "com.zalralor.devpackage.ACTION_MINUS";

    /**
     * Null until createNotification runs. The methods that use it are reached only when
     * notification is non-null, which is set only after the builder exists.
     */
    private NotificationCompat.Builder mBuilder;

    public MediaPlayerNotificationService() {
        observer = new MediaPlayerObserverImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayerHelper = new MediaPlayerHelper();
        mediaPlayerHelper.registerObserver(observer);

        notificationMan = (NotificationManager) App.get().getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one has no sound and a zero-length
        // vibration pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(io.rover.R.string.app_name);
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, channelImportance);
            mChannel.setVibrationPattern(new long[]{ 0 });
            mChannel.enableVibration(true);
            mChannel.setSound(null, null);
            notificationMan.createNotificationChannel(mChannel);
        }
        L.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        // Releases foreground state and the Wi-Fi lock before the observer is detached.
        removeNotification();

        mediaPlayerHelper.unRegisterObserver(observer);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent arrives when the system restarts this sticky service; nothing is done
        // then.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // togglePlay flips the state, so the isPlaying checks stop a stale tap, such as a
                // play button not yet hidden, from pausing playback.
                if (!mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                    GATrackingHelper.trackPlayTrack();
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                }
            } else if (ACTION_NEXT.equals(action)) {
                mediaPlayerHelper.playNextItem();
            } else if (ACTION_CANCEL.equals(action)) {
                // Pauses, then removes the notification. Because notification becomes null, the
                // resulting PAUSED state is ignored, and the next PLAYING state recreates
                // everything through createNotification.
                mediaPlayerHelper.pause();
                removeNotification();
            } else if (ACTION_REWIND_PLUS.equals(action)) {
                mediaPlayerHelper.rewindPlus();
            } else if (ACTION_REWIND_MINUS.equals(action)) {
                mediaPlayerHelper.rewindMinus();
            }
        }
        // Asks the system to restart the service after it is killed, with a null intent.
        return START_STICKY;
    }

    /**
     * Only changes the RemoteViews; the caller must repost with updateNotification for the change
     * to appear.
     */
    private void showPlay() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
        }
    }

    private void showPause() {
        if (notificationPlayer != null) {
            notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
            notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
        }
    }

    private void buildNotification() {
        // With nothing playing, the builder and the notification field are left as they were.
        final DataRow nowPlaying = mediaPlayerHelper.getCurrentPlayingItem();
        if (nowPlaying == null) {
            return;
        }
        final String guid = nowPlaying.getValue(R.string.K_GUID);
        final String songName = nowPlaying.getValue(R.string.K_TITLE);
        final String artistName = nowPlaying.getValue(R.string.K_ARTIST);
        final String imageUrl = UrlUtils.getListImageUrl(nowPlaying);
        // Ticker is the now_playing string, then the song name, " - " and the artist name, joined
        // with single spaces.
        mBuilder.setTicker(buildTickerText(artistName, songName));
        mBuilder.setCustomBigContentView(buildNotificationPlayer(artistName, songName, imageUrl));

        // Taps open the music detail screen when the preference says a music section exists,
        // otherwise the home screen.
        Class<?> clazz = prefMan.getBoolean("has_music_section") ?
                MusicDetailActivity.class : HomeActivity.class;

        Intent intent2Activity = new Intent(this, clazz);
        intent2Activity.putExtra("guid", guid);
        intent2Activity.putExtra("artist", artistName);
        intent2Activity.putExtra("song", songName);
        intent2Activity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap always opens the track that is current now.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                intent2Activity, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);
        notification = mBuilder.build();
    }

    private void clearNotification() {
        // Shows the loading text with an empty artist and no image. The null URL also clears
        // thumbnailUrl, so a pending image for the previous track is discarded.
        final String text = getString(R.string.loading);
        mBuilder.setContent(buildNotificationPlayer("", text, null));
        notification = mBuilder.build();
        updateNotification();
    }

    private String buildTickerText(String artistName, String songName) {
        return Strings.build(getResources().getString(R.string.now_playing),
                " ", songName, " ", "-", " ", artistName);
    }

    /**
     * Fills the shared player view with text, image, button visibility and click intents, and
     * returns it. The image is fetched asynchronously and applied later.
     */
    private RemoteViews buildNotificationPlayer(String artistName, String title, String imgUrl) {
        if (notificationPlayer == null) {
            String packageName = getApplicationContext().getPackageName();
            notificationPlayer = new RemoteViews(packageName,
                    R.layout.notification_player);
        }

        notificationPlayer.setTextViewText(R.id.track, title);
        notificationPlayer.setTextViewText(R.id.artist, artistName);
        // Resets to the default icon first, so the previous track's art does not stay visible
        // while the new image loads or if it fails.
        notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
        thumbnailUrl = imgUrl;

        if (!Utils.isEmpty(imgUrl)) {
            Glide.with(getApplicationContext()).load(imgUrl).asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .error(Utils.getPlaceholderId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    GlideAnimation<? super Bitmap> glideAnimation) {
                            // The image arrives asynchronously, so the notification has to be
                            // reposted to show it, unless a later track's image was asked for since.
                            if (imgUrl.equals(thumbnailUrl)) {
                                notificationPlayer.setImageViewBitmap(R.id.thumbnail, resource);
                                updateNotification();
                            }
                        }
                    });
        }
        // Play and pause buttons are mutually exclusive: pause is shown while playing, play
        // otherwise.
        if (mediaPlayerHelper.isPlaying()) {
            showPause();
        } else {
            showPlay();
        }

        // Next is hidden unless the playlist holds at least two items, for example it is hidden
        // with one.
        if (mediaPlayerHelper.getPlaylistCount() > 1) {
            notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
        } else {
            notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
        }

        // set play button onclick listener
        Intent playIntent = new Intent(this, MediaPlayerNotificationService.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent playPIntent = PendingIntent.getService(this, 0, playIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.play_button, playPIntent);

        // set pause button onclick listener
        Intent pauseIntent = new Intent(this, MediaPlayerNotificationService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        PendingIntent pausePIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pausePIntent);

        // set next button onclick listener
        Intent nextIntent = new Intent(this, MediaPlayerNotificationService.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent nextPIntent = PendingIntent.getService(this, 0, nextIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.next_button, nextPIntent);

        // set cancel button onclick listener
        Intent cancelIntent = new Intent(this, MediaPlayerNotificationService.class);
        cancelIntent.setAction(ACTION_CANCEL);
        PendingIntent cancelPIntent = PendingIntent.getService(this, 0, cancelIntent, 0);
        notificationPlayer.setOnClickPendingIntent(com.facebook.R.id.cancel_button, cancelPIntent);

        // set rewind_plus button onclick listener
        Intent rewindPlusIntent = new Intent(this, MediaPlayerNotificationService.class);
        rewindPlusIntent.setAction(ACTION_REWIND_PLUS);
        PendingIntent rewindPlusPIntent = PendingIntent.getService(this, 0, rewindPlusIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_plus, rewindPlusPIntent);

        // set rewind_minus button onclick listener
        Intent rewindMinIntent = new Intent(this, MediaPlayerNotificationService.class);
        rewindMinIntent.setAction(ACTION_REWIND_MINUS);
        PendingIntent rewindMinPIntent = PendingIntent.getService(this, 0, rewindMinIntent, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_minus, rewindMinPIntent);

        return notificationPlayer;
    }

    /**
     * Sets up the builder once, posts the first notification as a foreground service and takes the
     * Wi-Fi lock. Any exception is logged rather than thrown back into the observer callback.
     */
    private void createNotification() {
        try {
            mBuilder = new NotificationCompat.Builder(this);

            mBuilder.setSmallIcon(R.drawable.notification_icon);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOngoing(true);
            mBuilder.setVibrate(new long[]{ 0 });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(CHANNEL_ID);
            }

            buildNotification();
            // Making the service foreground keeps it running while audio plays; the id must match
            // the one used by notify and cancel.
            startForeground(TAG.hashCode(), notification);

            final WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            // The lock keeps Wi-Fi active while streaming. A new lock object is created on each
            // call, so the isHeld check applies to that new lock only.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");

            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            L.e(TAG, "Error in createNotification", e);
        }
    }

    private void removeNotification() {
        // Removes the foreground notification; cancel additionally clears a notification posted by
        // notify.
        stopForeground(true);
        notificationMan.cancel(TAG.hashCode());
        // Marks the notification as not shown, which blocks updateNotification until
        // createNotification runs again.
        notification = null;

        // wifiLock is null when createNotification has never run or failed before creating it.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * While the notification is shown, rebuilds it from the builder on every call, so changes made
     * to the shared RemoteViews become visible. A removed notification stays removed.
     */
    private void updateNotification() {
        if (notification != null) {
            notification = mBuilder.build();
            notificationMan.notify(TAG.hashCode(), notification);
        }
    }

    /**
     * Maps player state changes onto the notification. Most handlers act only while a notification
     * is shown; PLAYING is the one state that can create it.
     */
    private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {

        @Override
        public void handleStateChanged(MediaPlayerStates state) {
            L.d(TAG, "********* New Play State " + state.toString());
            switch (state) {
                case DESTROYED:
                    // DESTROYED replaces the content with the loading placeholder instead of
                    // removing the notification.
                    updatePlayerContent(true);
                    break;
                case COMPLETED:
                    // Intentional fall through!!!
                case PAUSED:
                    // Intentional fall through!!!
                case IDLE:
                    // COMPLETED, PAUSED and IDLE all show the play button.
                    makeControlsForPausedState();
                    break;
                case LOADING:
                    makeControlsForLoadingState();
                    break;
                case PLAYING:
                    makeControlsForPlayingState();
                    break;
                case REFRESH_TITLE:
                    updatePlayerContent(false);
                    break;
                case SHOW_NEXT:
                    showNextControls();
                    break;
                case HIDE_NEXT:
                    hideNextControls();
                    break;
                case REWIND_PLUS:
                    rewindPlus();
                    break;
                case REWIND_MINUS:
                    rewindMinus();
                    break;
                default:
                    // Unhandled states fall back to the loading placeholder.
                    makeControlsForLoadingState();
                    break;
            }
        }

        private void hideNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
                updateNotification();
            }
        }

        private void showNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
                updateNotification();
            }
        }

        /**
         * With remove true it shows the loading placeholder; with false it rebuilds from the
         * current item. Nothing happens while no notification is shown.
         */
        private void updatePlayerContent(boolean remove) {
            if (notification != null) {
                if (remove) {
                    clearNotification();
                } else {
                    buildNotification();
                    updateNotification();
                }
            }
        }

        private void makeControlsForLoadingState() {
            // Loading uses the same placeholder as DESTROYED.
            updatePlayerContent(true);
        }

        private void makeControlsForPausedState() {
            if (notification != null) {
                showPlay();
                updateNotification();
            }
        }

        private void makeControlsForPlayingState() {
            // The first PLAYING state creates and posts the notification; later ones switch to the
            // pause button and rebuild from the current item.
            if(notification == null) {
                createNotification();
            } else {
                showPause();
                updatePlayerContent(false);
            }
        }

        @Override
        public void handleNetworkStateChanged(boolean isConnected) {
            // Whatever isConnected says, the notification is first set to the paused look and then
            // removed; it returns on the next PLAYING state.
            makeControlsForPausedState();
            removeNotification();
        }

        /**
         * REWIND_PLUS and REWIND_MINUS states leave the notification unchanged.
         */
        public void rewindMinus() {}

        public void rewindPlus() {}
    }
}
