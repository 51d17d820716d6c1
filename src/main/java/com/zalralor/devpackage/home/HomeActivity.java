/*
 * Builds the home screen in onCreate: the music list, the player, geofence watching, and a first
 * fetch of music page 0 whose rows replace the list on the main thread. songs holds the DataRows
 * in the same order as the adapter's labels, so a tapped position finds its song. Location updates
 * run between onStart and onStop, and the broadcast receiver lives from onCreate to onDestroy.
 */
package com.zalralor.devpackage.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.batchdownload.BatchDownloadManager;
import com.zalralor.config.ConfigManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.geofencing.GeoFence;
import com.zalralor.devpackage.geofencing.GeoFenceListener;
import com.zalralor.devpackage.geofencing.GeoFencingHelper;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the music section as "title – artist" rows, a tap opens the song. It starts the
 * player, watches the config's geofences and offers to download all content.
 */
public class HomeActivity extends AppCompatActivity implements GeoFenceListener {

	public static final String TAG = HomeActivity.class.getName();
	private static final int MENU_DOWNLOAD = 1;

	private final List<DataRow> songs = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView message;
	private ArrayList<GeoFence> geoFences;
	private GeoFencingHelper geoFencingHelper;

	/**
	 * GeofenceTransitionsBroadcastReceiver asks for an entered fence's dialog while the app is in
	 * front.
	 */
	private final BroadcastReceiver geoFenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives null, which matches no fence; fences that share an id each get
			// a dialog.
			String id = intent.getStringExtra("geofences_id");
			for (GeoFence geoFence : geoFences) {
				if (geoFence.getId().equals(id)) {
					showDialog(geoFence);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		message = findViewById(R.id.message);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView musicList = findViewById(R.id.music_list);
		musicList.setAdapter(adapter);
		musicList.setOnItemClickListener((parent, view, position, id) -> openSong(songs.get(position)));

		ConfigManager confMan = ConfigManager.get();
		// Stored before the player task starts. It is true only when some tab's controller is
		// exactly "MusicViewController".
		PreferenceManager.get().setBoolean("has_music_section", confMan.hasSection("MusicViewController"));
		MediaPlayerTask.start(this);

		// These are new objects from the config, so their dialog flags start false each time the
		// activity is created.
		geoFences = confMan.getGeoFences();
		geoFencingHelper = new GeoFencingHelper(this, this);
		geoFencingHelper.setGeoFences(geoFences);
		LocalBroadcastManager.getInstance(this).registerReceiver(geoFenceReceiver, new IntentFilter("geofences_msg"));

		// The views and adapter already exist here, because the callback writes to them on the
		// main thread. Page "0" and index 0 are passed as given.
		DataAccess.newInstance().getFreshData(confMan.getMusicUrl("0"), AppSections.MUSIC, new OnDataReadyAdapter() {
			@Override
			public void onDataReady(Object caller, String type, Object index) {
				showSongs(((AbstractDataRowModel) caller).getData());
			}

			@Override
			public void onDataError(Exception e, String type, Object index) {
				// The message stays visible with the error text; only a successful load hides it.
				message.setText(R.string.feed_error);
			}
		}, 0);
	}

	private void showSongs(List<DataRow> rows) {
		songs.clear();
		songs.addAll(rows);
		adapter.clear();
		for (DataRow row : rows) {
			// For example, title "Intro" and artist "Band" give the row "Intro – Band".
			adapter.add(Strings.build(row.getValue(R.string.K_TITLE), " – ", row.getValue(R.string.K_ARTIST)));
		}
		message.setVisibility(View.GONE);
	}

	private void openSong(DataRow song) {
		Intent intent = new Intent(this, MusicDetailActivity.class);
		intent.putExtra("guid", song.getValue(R.string.K_GUID));
		intent.putExtra("artist", song.getValue(R.string.K_ARTIST));
		// The title goes under the key "song", not "title".
		intent.putExtra("song", song.getValue(R.string.K_TITLE));
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so location is watched only while the screen is visible.
		geoFencingHelper.startLocationUpdates();
	}

	@Override
	protected void onStop() {
		// Stopped before super.onStop, the mirror of onStart, which starts after super.
		geoFencingHelper.stopLocationUpdates();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate before the helper is torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(geoFenceReceiver);
		geoFencingHelper.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.content_download);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DOWNLOAD) {
			// Starts the batch download from this activity and consumes the item, so nothing else
			// handles it.
			BatchDownloadManager.get().start(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The fence's message; a fence with a url gets a button that opens it.
	 */
	@Override
	public void showDialog(final GeoFence geoFence) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.location)
				.setMessage(geoFence.getMessage())
				.setNegativeButton(R.string.cancel, null);
		if (!Utils.isEmpty(geoFence.getUrl())) {
			builder.setPositiveButton(R.string.open, (dialog, which) ->
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoFence.getUrl()))));
		}
		builder.show();
	}
}
