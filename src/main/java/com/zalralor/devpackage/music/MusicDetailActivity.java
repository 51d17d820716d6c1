/*
 * Shows one song. The header is drawn at once from the intent extras and then replaced by the
 * song's detail feed. A Play/Pause button streams the song through MediaPlayerHelper. An observer
 * registered on that helper relabels the button on every player state change until the activity is
 * destroyed. The song row needed to start streaming is known only after getDetail's callback has
 * run.
 */
package com.zalralor.devpackage.music;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.comments.CommentsListFragment;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.BaseDetailMvpActivity;
import com.zalralor.framework.BaseMvpPresenter;
import com.zalralor.framework.BaseMvpView;
import com.zalralor.framework.TabPagerAdapter;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.mediaplayer.IMediaPlayerObserver;
import com.zalralor.mediaplayer.MediaPlayerHelper;
import com.zalralor.mediaplayer.MediaPlayerObserverAdapter;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

/**
 * A song: its header from the music detail feed, the action panel, its comments, and a Play/Pause
 * control that streams it. Opened with extras "guid", "artist" and "song".
 */
public class MusicDetailActivity extends BaseDetailMvpActivity<BaseMvpView, BaseMvpPresenter<BaseMvpView>> {

	private MediaPlayerHelper mediaPlayerHelper;
	/**
	 * Null until the detail feed arrives. Until then, a tap starts nothing unless this song is
	 * already the stream in the player.
	 */
	private DataRow song;
	private Button playPause;

	/**
	 * Every state the player reports, whatever it is, just recomputes the button label.
	 */
	private final IMediaPlayerObserver playerObserver = new MediaPlayerObserverAdapter() {
		@Override
		public void handleStateChanged(MediaPlayerStates state) {
			updatePlayPause();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_detail);
		// itemId must be set before setUpTabs and getDetail, because the comments fragment and the
		// detail URL are both built from it.
		itemId = getIntent().getStringExtra("guid");
		init();
		initAppBar(false);
		setUpTabs();
		// Shows the header from the extras right away, so the screen is not blank. getDetail
		// overwrites it with the feed's title and artist.
		showHeader(getIntent().getStringExtra("song"), getIntent().getStringExtra("artist"));

		mediaPlayerHelper = new MediaPlayerHelper();
		// Paired with unRegisterObserver in onDestroy. Without that call, the observer would keep
		// this destroyed activity reachable and keep relabelling its button.
		mediaPlayerHelper.registerObserver(playerObserver);
		playPause = findViewById(R.id.play_pause);
		playPause.setOnClickListener(v -> {
			// If this song's stream is already loaded, the tap toggles it between playing and
			// paused. Otherwise the tap starts this song in place of whatever was playing.
			if (mediaPlayerHelper.isStreamAlreadyPlaying(itemId)) {
				mediaPlayerHelper.togglePlay();
			} else if (song != null) {
				mediaPlayerHelper.startStreaming(song);
			}
		});
		// Sets the label once before any state change arrives. For example, it shows Pause when
		// the screen is reopened on the song that is playing.
		updatePlayPause();
		getDetail();
	}

	@Override
	protected void onDestroy() {
		mediaPlayerHelper.unRegisterObserver(playerObserver);
		super.onDestroy();
	}

	@Override
	public String getController() {
		return "music";
	}

	/**
	 * The comments under their upper-cased title, each tab with a custom view.
	 */
	private void setUpTabs() {
		viewPager = findViewById(R.id.view_pager);
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(CommentsListFragment.newInstance(getController(), itemId),
				getString(R.string.comments).toUpperCase());
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		// Replaces each tab's default view with a plain TextView that carries the same title.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			TextView tabView = new TextView(this);
			tabView.setText(tab.getText());
			tab.setCustomView(tabView);
		}
	}

	private void showHeader(String songTitle, String artist) {
		title = songTitle;
		setTitle(songTitle);
		titleTV.setText(songTitle);
		descriptionTV.setText(artist);
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(songTitle);
	}

	@Override
	protected void getDetail() {
		DataAccess.newInstance().getFreshData(confMan.getMusicDetailUrl(itemId), AppSections.MUSIC_DETAIL,
				new OnDataReadyAdapter() {
					@Override
					public void onDataReady(Object caller, String type, Object index) {
						// Assumes the detail feed holds this song as its first row. An empty rows
						// list would throw here.
						song = ((AbstractDataRowModel) caller).getData().get(0);
						showHeader(song.getValue(R.string.K_TITLE), song.getValue(R.string.K_ARTIST));
						// The detail image becomes the blurred header background, and the list
						// image fills the thumbnail.
						imageUrl = UrlUtils.getDetailImageUrl(song);
						Glide.with(MusicDetailActivity.this).load(UrlUtils.getListImageUrl(song)).into(thumbnailIV);
						setBlurredHeaderImage(imageUrl);
					}
				}, 0);
	}

	private void updatePlayPause() {
		// Shows Pause only when the player has this song loaded and is playing it. If another song
		// is playing, this screen still offers Play.
		boolean playing = mediaPlayerHelper.isStreamAlreadyPlaying(itemId) && mediaPlayerHelper.isPlaying();
		playPause.setText(playing ? R.string.pause : R.string.play);
	}
}
