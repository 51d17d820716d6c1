/*
 * Downloads app content to disk in the background by queuing data-feed and image transactions for
 * each configured section, running them level by level, and showing progress in one notification.
 * start() spawns a runner thread that calls setupTransactions. For each enabled section,
 * setupTransactions calls a prepare method and then startTransactions. The prepare methods put
 * root feeds in firstLevel and attach finished runnables; when a feed's data arrives in
 * onDataReady, these queue follow-up feeds and images in secondLevel and thirdLevel.
 * startTransactions runs each level on a download thread and polls until every transaction in it
 * is complete, so each later level is fully populated before it starts. workDone over totalWork
 * drives the progress percent, and clearing isRunning (by stop() or a lost network) makes every
 * loop exit.
 */
package com.zalralor.batchdownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zalralor.config.ConfigManager;
import com.zalralor.config.ThemeManager;
import com.zalralor.constants.AppSections;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.DownloadManager;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.Keys;
import com.zalralor.helpers.L;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import io.rover.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * <b>Download all content and puts it on disk</b>
 */
public class BatchDownloadManager extends OnDataReadyAdapter {

	/**
	 * TAG.hashCode() is also the notification id, so every notify call in this class replaces the
	 * same single notification.
	 */
	public static final String TAG = BatchDownloadManager.class.getName();
	private static final int TRANSACTION_TIMEOUT = 300000; // = 5 min
	/**
	 * Status codes understood by sendNotification; any other value keeps the default "downloading"
	 * text with no progress settings.
	 */
	private static final int DOWNLOAD_STARTING = 0;
	private static final int DOWNLOAD_FINISHED = 1;
	private static final int DOWNLOAD_INTERRUPTED = 2;
	/**
	 * Registered in the constructor on Android O and later, and set on every builder there, since
	 * notifications on those versions need a channel.
	 */
	private static final String CHANNEL_ID = "channel_batch_download";
	/**
	 * Built eagerly when the class loads, so the constructor's App.get() and component injection
	 * run at that moment and need the application to be set up already.
	 */
	private static final BatchDownloadManager INSTANCE = new BatchDownloadManager();

	//Image thumbnail sizes on batch download:
	private static int IMG_WIDTH = 80;
	private static int IMG_HEIGHT = 80;

	//Setup in the constructor
	private ConfigManager confMan;
	/**
	 * Used both by sendNotification and by updateProgress, always with the same notification id.
	 */
	private NotificationManager notificationMan;

	@Inject
	DownloadManager downloadManager;

	/**
	 * Runs setupTransactions; stop() and checkNetwork interrupt it, but only a cleared isRunning
	 * makes its polling loop exit.
	 */
	private Thread runnerThread;
	/**
	 * Replaced by a new thread on every runTransactions call, that is once per level, so stop()
	 * only interrupts the latest one.
	 */
	private Thread downloadThread;
	/**
	 * The last builder made by sendNotification; updateProgress reuses it so progress updates keep
	 * the same icons, title and text. It is null until the first notification, and updateProgress
	 * does nothing until then.
	 */
	private NotificationCompat.Builder mBuilder;
	private long startTimeMs;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Counts every transaction queued in this run, including those added by finished runnables
	 * while earlier levels are still running.
	 */
	private volatile int totalWork = 0;
	/**
	 * Atomic because the download thread and the data callbacks both increment it. Failed feeds
	 * and failed image loads are not counted.
	 */
	private final AtomicInteger workDone = new AtomicInteger();
	private volatile boolean isRunning;

	/**
	 * The level being run. Callbacks resolve their index against it, so it changes only after
	 * beginLevelAndMonitor has seen every transaction of the level complete, or after a stop.
	 */
	private volatile List<Transaction> activeLevel;
	private volatile List<Transaction> firstLevel;
	private volatile List<Transaction> secondLevel;
	private volatile List<Transaction> thirdLevel;
	/**
	 * Feeds that have been requested but not yet answered. It is synchronized because the download
	 * thread adds to it while callbacks remove from it, and its size throttles new requests.
	 */
	private volatile List<Transaction> running;
	/**
	 * Transactions that have already been retried once. It is reset only in setupTransactions, so
	 * a second error on the same transaction marks it failed.
	 */
	private volatile List<Transaction> retries;

	/**
	 * Posted to the main thread whenever workDone reaches a multiple of 5, and removed from the
	 * handler before the finished or interrupted notification.
	 */
	private Runnable updateProgress = new Runnable() {

		@Override
		public void run() {
			// Rounds to two decimals and then scales. For example, 37 of 120 gives 0.3083, which
			// rounds to 0.31 and yields 31. totalWork must be non-zero here, or the divide throws.
			int percent = new BigDecimal(workDone.get())
					.divide(new BigDecimal(totalWork), 2, BigDecimal.ROUND_HALF_UP)
					.multiply(new BigDecimal(100))
					.intValue();
			// For example, 115 of 120 rounds to 0.96, giving 96, which is skipped. The bar then
			// stays at its last value of 95 or less until a final notification replaces it.
			if (percent > 95 || mBuilder == null) {
				return;
			}
			mBuilder.setProgress(100, percent, false);
			notificationMan.notify(TAG.hashCode(), mBuilder.build());
		}
	};

	/**
	 * Private so that INSTANCE is the only object. The injection has to come first, because it
	 * supplies downloadManager.
	 */
	private BatchDownloadManager() {
		L.i(TAG, "BatchDownloadManager() construction");
		((App) App.get()).getComponent().inject(this);
		confMan = ConfigManager.get();
		notificationMan = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);

		// NotificationChannel exists only from Android O on; earlier versions ignore channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = App.get().getResources().getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			notificationMan.createNotificationChannel(channel);
		}

	}

	/**
	 *
	 * @return the singleton instance of this class
	 */
	public static BatchDownloadManager get() {
		return INSTANCE;
	}

	/**
	 * Start the download process
	 *
	 * @param activity context
	 */
	public void start(final Activity activity) {
		// When the network is down, nothing starts and no notification is shown.
		if (Utils.isNetworkUp()) {
			//go into the background so we don't block the UI thread
			runnerThread = ThreadFactory.newThread(new Runnable() {

				@Override
				public void run() {
					// Taken on the runner thread so the elapsed time logged at the end of
					// setupTransactions covers only the batch.
					startTimeMs = System.currentTimeMillis();
					// Notifications are built on the main looper, and the STARTING one also
					// creates mBuilder for later progress updates.
					handler.post(new Runnable() {

						@Override
						public void run() {
							BatchDownloadManager.this.sendNotification(DOWNLOAD_STARTING);
						}

					});
					L.d(TAG, "Batch Download Starting");

					// Set on the runner thread, so stop() does nothing until this line has run.
					isRunning = true;
					setupTransactions();
				}

			}, Strings.build(TAG, "->runnerThread.start()"));
			// Minimum priority keeps the batch from competing with the UI.
			runnerThread.setPriority(Thread.MIN_PRIORITY);
			runnerThread.start();
		}
	}

	/**
	 * Stop the download process
	 */
	public void stop() {
		// Only acts while a batch is running, so a second stop, or a stop before the runner sets
		// the flag, does nothing.
		if (isRunning) {
			// Cleared before the interrupts, so a woken level sees the stop at once.
			isRunning = false;
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {

				@Override
				public void run() {
					BatchDownloadManager.this.sendNotification(DOWNLOAD_INTERRUPTED);
				}

			});
			// downloadThread stays null until the first level has been started.
			if (downloadThread != null) {
				downloadThread.interrupt();
			}
			runnerThread.interrupt();
		}
	}

	private void setupTransactions() {
		// Fresh lists and counters on every run, so nothing from a previous batch is carried over.
		firstLevel = new ArrayList<Transaction>();
		secondLevel = new ArrayList<Transaction>();
		thirdLevel = new ArrayList<Transaction>();
		running = Collections.synchronizedList(new ArrayList<Transaction>());
		retries = new ArrayList<Transaction>();
		totalWork = 0;
		workDone.set(0);

		// Category feeds go first; the block runs only when at least one categorized tab produced
		// a transaction.
		prepareCategories();
		if (!firstLevel.isEmpty()) {
			startTransactions();
		}
		// Each enabled section is prepared and its three levels run to completion before the next
		// section is checked. After a stop, later sections are still prepared, but their download
		// threads break at once and their monitors return immediately.
		if (confMan.hasSection("SpeakersViewController")) {
			// The numbers 5, 6 and 1 are passed to getItemsUrl as the item type for each section.
			prepareItems(5);
			startTransactions();
		}
		if (confMan.hasSection("DirectoryViewController")) {
			prepareItems(6);
			startTransactions();
		}
		if (confMan.hasSection("ItemsViewController")) {
			prepareItems(1);
			startTransactions();
		}
		// Either the tour or the sessions section enables the same tour download.
		if (confMan.hasSection("TourBusViewController") || confMan.hasSection("SessionsViewController")) {
			prepareTour();
			startTransactions();
		}
		if (confMan.hasSection("AttendeesViewController")) {
			prepareAttendees();
			startTransactions();
		}
		if (confMan.hasSection("DiscViewController")) {
			prepareDiscography();
			startTransactions();
		}
		if (confMan.hasSection("FavoritesViewController")) {
			prepareFavorites();
			startTransactions();
		}
		if (confMan.hasSection("FeaturesViewController")) {
			prepareFeatures();
			startTransactions();
		}
		if (confMan.hasSection("MusicViewController")) {
			prepareMusic();
			startTransactions();
		}
		if (confMan.hasSection("NewsViewController")) {
			prepareNews();
			startTransactions();
		}
		if (confMan.hasSection("PhotosViewController")) {
			preparePhotos();
			startTransactions();
		}
		if (confMan.hasSection("LocationsViewController")) {
			prepareLocations();
			startTransactions();
		}

		// The application image and theme backgrounds are queued on every run, whatever sections
		// are configured.
		prepareMiscellaneous();
		startTransactions();

		// Only an exact match sets the flag. Any feed that failed twice, or any image that failed
		// to load, leaves workDone short, and the flag stays unset.
		if (workDone.get() == totalWork) {
			PreferenceManager.get().setBoolean("batchDownloadFinished", true);
		}

		long elapsedMs = System.currentTimeMillis() - startTimeMs;
		long minutes = elapsedMs / (1000 * 60);
		// For example, 125400 ms logs 2 minutes, 5 seconds.
		long remainingMs = elapsedMs % (1000 * 60);
		L.i(TAG, Strings.build("Batch download has finished in -> ", String.valueOf(minutes),
				" minutes, ", String.valueOf(remainingMs / 1000), " seconds"));

		handler.removeCallbacks(updateProgress);
		// isRunning is cleared on the main thread, after the finished notification has been
		// posted. A stopped batch keeps its interrupted notification.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A stop, or a network loss handled earlier on the main thread, has already
				// cleared isRunning, so only a batch that was not interrupted gets the finished
				// notification.
				if (isRunning) {
					BatchDownloadManager.this.sendNotification(DOWNLOAD_FINISHED);
				}
				isRunning = false;
			}
		});
	}

	private void startTransactions() {
		// activeLevel is set before the level starts, because callbacks from its feeds look their
		// transaction up in it.
		activeLevel = firstLevel;
		beginLevelAndMonitor(activeLevel);

		activeLevel = secondLevel;
		beginLevelAndMonitor(activeLevel);

		activeLevel = thirdLevel;
		beginLevelAndMonitor(activeLevel);

		// The lists are emptied in place rather than replaced, so the next prepare call fills the
		// same objects, and activeLevel still refers to thirdLevel.
		clearTransactions();
	}

	private void clearTransactions() {
		firstLevel.clear();
		secondLevel.clear();
		thirdLevel.clear();
	}

	private void beginLevelAndMonitor(final List<Transaction> list) {
		runTransactions(list);
		// Polls every 3 seconds. An interrupt is only logged; this returns once every transaction in
		// the list is complete, or once the batch has been stopped.
		while (isRunning && !isLevelFinished(list)) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// The caught interrupt clears the thread's interrupt flag, so the loop keeps
				// polling unless isRunning has been cleared.
				L.w(TAG, "Batch download manager interrupted", e);
			}
		}
	}

	/**
	 * An empty list counts as finished, so a section with nothing in its second or third level
	 * moves on at once.
	 */
	private boolean isLevelFinished(List<Transaction> list) {
		for (Transaction trx : list) {
			if (!trx.isComplete()) {
				return false;
			}
		}
		return true;
	}

	private void runTransactions(final List<Transaction> list) {
		// Callbacks use the returned index as a position in activeLevel, so the id each
		// transaction passes to getFreshData has to equal its position in the level being run.
		Factory.resetIdGenerator();
		downloadThread = ThreadFactory.newThread(new Runnable() {

			@Override
			public void run() {
				// Stops early when this thread is interrupted by stop() or by checkNetwork, or
				// when isRunning is cleared. The transactions that were skipped are then never
				// completed.
				for (Transaction trx : list) {
					// Find out if we've been interrupted or stopped;
					if (downloadThread.isInterrupted() || !isRunning) {
						break;
					}
					// Wait while too many data transactions are in flight
					while (running.size() > 5) {
						// With six feeds in flight, the loop waits in 250 ms steps until a
						// callback removes one, so a new request starts only when five or fewer
						// are outstanding.
						Utils.sleep(250);
					}
					executeTransaction(trx);
					// Runs after every transaction, so a lost network is caught within one
					// transaction plus the 5 second grace period.
					checkNetwork();
				}
			}
		}, Strings.build(TAG, "-> runTransactions().downloadThread"));
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}

	/**
	 * Synchronized because onDataError can call this from a callback thread while the download
	 * thread also calls it.
	 */
	private synchronized void executeTransaction(Transaction trx) {
		String url = trx.getUrl();
		switch (trx.getType()) {
			case DataFeed:
				// Added before the request goes out, so the throttle in runTransactions counts it
				// at once.
				running.add(trx);
				DataAccess dataAccess = DataAccess.newInstance();
				// Turn off timeout notification. We handle all of that.
				dataAccess.setSuspendTimeoutNotifications(true);
				// Need to increase the time-out to get the larger data-sets.
				dataAccess.extendTimeout(TRANSACTION_TIMEOUT);
				// The result arrives through onDataReady or onDataError of this object, with the
				// transaction id as the index.
				dataAccess.getFreshData(url, trx.getFeedType(), this, trx.getId());
				break;
			case Image:
				// An image that is already on disk counts as done without being downloaded.
				if (!DataAccess.isOnDisk(trx.getUrl())) {
					try {

						// Runs synchronously on the download thread, so images never add to
						// running or to the throttle.
						downloadManager.loadImage(trx.getUrl());
						workDone.incrementAndGet();
					} catch (Exception e) {
						L.e(TAG, e.getMessage());
					}
					// Marked complete even when loading throws, so a failed image never holds its
					// level open; workDone is only increased on success.
					trx.setComplete(true);
				} else {
					trx.setComplete(true);
					workDone.incrementAndGet();
					// Progress is posted only every fifth unit of work, to limit notification
					// updates.
					if (workDone.get() % 5 == 0) {
						handler.post(updateProgress);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Gives the network one 5 second grace period before ending the batch.
	 */
	private void checkNetwork() {
		if (!Utils.isNetworkUp()) {
			Utils.sleep(5000);
		}
		if (!Utils.isNetworkUp()) {
			handler.removeCallbacks(updateProgress);
			handler.post(new Runnable() {

				@Override
				public void run() {
					BatchDownloadManager.this.sendNotification(DOWNLOAD_INTERRUPTED);
					// Clearing the flag on the main thread makes the monitor loop and the later
					// sections stop, and the final runnable in setupTransactions then skips the
					// finished notification.
					isRunning = false;
				}

			});
			// Called from the download thread itself, so this sets its own interrupt flag, and the
			// isInterrupted check in runTransactions breaks out before the next transaction.
			downloadThread.interrupt();
			runnerThread.interrupt();
		}
	}

	@SuppressLint("InlinedApi")
	private void sendNotification(int downloadStatus) {
		Context context = App.get();

		// A fresh builder on every call, stored so updateProgress can reuse the latest one.
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(net.manageapps.app_68494.R.drawable.ic_stat_notify_download);

		// Notification icon.
		int iconWidth = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		// The app icon is scaled to the platform's large-icon width for notifications.
		Bitmap largeIcon = GraphicsHelper.getScaledBitmap(net.manageapps.app_68494.R.drawable.icon, iconWidth);
		mBuilder.setLargeIcon(largeIcon);

		// Other notificaton details
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setContentTitle(context.getString(net.manageapps.app_68494.R.string.content_download));
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder.setChannelId(CHANNEL_ID);
		}

		String text = context.getString(net.manageapps.app_68494.R.string.downloading_all_content);

		// While starting, the notification is ongoing, so the user cannot swipe it away, and it
		// shows an indeterminate bar until updateProgress sets a real percent.
		if (downloadStatus == DOWNLOAD_STARTING) {
			mBuilder.setOngoing(true);
			mBuilder.setPriority(Notification.PRIORITY_HIGH);
			mBuilder.setProgress(100, 0, true);

		} else if (downloadStatus == DOWNLOAD_FINISHED) {
			text = context.getString(net.manageapps.app_68494.R.string.downloading_content_finished);
			// The final states can be dismissed by tapping, and a progress of 0 of 0 removes the
			// bar.
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0, 0, false);

		} else if (downloadStatus == DOWNLOAD_INTERRUPTED) {
			text = context.getString(net.manageapps.app_68494.R.string.downloading_content_interrupted);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(0, 0, false);

		}
		mBuilder.setTicker(text);
		mBuilder.setContentText(text);

		// Tapping the notification returns to HomeActivity; CLEAR_TOP with SINGLE_TOP reuses an
		// existing HomeActivity in the task instead of stacking a new one.
		Intent resultIntent = new Intent(context, HomeActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		mBuilder.setContentIntent(pendingIntent);
		// The same id as updateProgress, so the final state replaces any progress notification.
		notificationMan.notify(TAG.hashCode(), mBuilder.build());
	}

	/**
	 * Collects the section name for every tab that maps to a categorized section. Tabs whose
	 * mapping is empty are skipped.
	 */
	private void prepareCategories() {
		List<DataRow> rows = confMan.getTabData();
		ArrayList<String> tabs = new ArrayList<String>();
		// Get all categorized tab section names
		for (DataRow row : rows) {
			String tabSection = row.getValue(net.manageapps.app_68494.R.string.K_TAB_CONTROLLER);
			tabSection = ConfigManager.getSectionForCategory(tabSection);
			if (!Utils.isEmpty(tabSection)) {
				tabs.add(tabSection);
			}
		}
		for (final String section : tabs) {
			// One categories feed per tab section; its finished runnable turns each category row
			// into image and items transactions.
			final Transaction trx = Factory.newTransaction(confMan.getCategoriesUrl(section), AppSections.CATEGORIES);
			firstLevel.add(trx);
			totalWork++;
			trx.setFinishedRunnable(new Runnable() {

				@Override
				public void run() {
					for (DataRow row : trx.getResults()) {
						String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_FEATURED_IMAGE);
						if (!Utils.isEmpty(imgUrl)) {
							secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
						}
						imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_ROW_IMAGE);
						// The row image is queued without an emptiness check, unlike the featured
						// image.
						secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
						totalWork++;
						String catId = row.getValue(net.manageapps.app_68494.R.string.K_ID);
						String url = confMan.getCategorizedSectionUrl(section, catId);
						// The items feed for a category needs both an id and a built URL. It
						// carries no finished runnable, so only its data is fetched.
						if (!Utils.isEmpty(catId) && !Utils.isEmpty(url)) {
							Transaction itemsTransaction = Factory.newTransaction(url, "Items");
							secondLevel.add(itemsTransaction);
							totalWork++;
						}
					}
				}
			});
		}
	}

	/**
	 * One attendee list feed; each row then adds its list image and, when a country is set, that
	 * country's flag image.
	 */
	private void prepareAttendees() {
		final Transaction trx = Factory.newTransaction(confMan.getAttendeesUrl("0"), AppSections.ATTENDEES);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				Transaction imgTrx;
				for (DataRow row : trx.getResults()) {
					// The list image URL is queued even if it comes back empty.
					String imgUrl = UrlUtils.getListImageUrl(row);
					imgTrx = Factory.newTransaction(imgUrl, Type.Image);
					secondLevel.add(imgTrx);
					totalWork++;
					String country = row.getValue(net.manageapps.app_68494.R.string.K_COUNTRY);
					if (!Utils.isEmpty(country)) {
						String flagUrl = confMan.getFlagUrl(country);
						imgTrx = Factory.newTransaction(flagUrl, Type.Image);
						secondLevel.add(imgTrx);
						totalWork++;
					}
				}
			}
		});
	}

	/**
	 * The first news page is fetched, and each row then adds images and a detail feed in the
	 * second level.
	 */
	private void prepareNews() {
		final Transaction trx = Factory.newTransaction(confMan.getNewsUrl(1, "0"), AppSections.NEWS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				// Cast the model so we can get featured images:
				NewsModel model = (NewsModel) trx.getDataModel();
				for (final DataRow row : trx.getResults()) {
					// First do featured images:
					String fiUrl = model.getFeaturedImageUrl();
					if (!Utils.isEmpty(fiUrl)) {
						secondLevel.add(Factory.newTransaction(fiUrl, Type.Image));
						totalWork++;
					}
					// Now regular images:
					boolean isTwitter = NewsModel.NewsTypes.twitter.toString().equals(model.getType(row));
					String imgUrl;
					if (!isTwitter) {
						imgUrl = UrlUtils.getListImageUrl(row);
					} else {
						imgUrl = UrlUtils.getDetailImageUrl(row);
					}
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
					// Now we download the news detail which should contain more
					// info.
					String detailUrl = confMan.getNewsDetailUrl(row.getValue(net.manageapps.app_68494.R.string.K_GUID));
					final Transaction detailTrx = Factory.newTransaction(detailUrl, AppSections.NEWS_DETAIL);
					secondLevel.add(detailTrx);
					totalWork++;
					if (isTwitter) {
						detailTrx.setFinishedRunnable(new Runnable() {

							@Override
							public void run() {
								// get(0) throws when the detail feed returns no rows; onDataReady
								// catches that and still marks the detail transaction complete.
								DataRow detailRow = detailTrx.getResults().get(0);
								String url = UrlUtils.getListImageUrl(detailRow);
								thirdLevel.add(Factory.newTransaction(url, Type.Image));
								totalWork++;
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Rows without a detail image are skipped entirely, so their list image is not queued either.
	 */
	private void preparePhotos() {
		final Transaction trx = Factory.newTransaction(confMan.getPhotosUrl("0"), AppSections.PHOTOS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = UrlUtils.getDetailImageUrl(row);
					if (Utils.isEmpty(imgUrl)) {
						continue;
					}
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
					secondLevel.add(Factory.newTransaction(UrlUtils.getListImageUrl(row), Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * Each feature row contributes its image URL as one second-level image.
	 */
	private void prepareFeatures() {
		final Transaction trx = Factory.newTransaction(confMan.getFeaturesUrl("0"), AppSections.FEATURES);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_IMGURL);
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * Only the page argument is given; the other filters are passed as null.
	 */
	private void prepareLocations() {
		final Transaction trx = Factory.newTransaction(confMan.getLocationsUrl(null, null, "0", null),
				AppSections.LOCATIONS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_ICON_IMGURL);
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
					String detailUrl = confMan.getLocationsDetailUrl(row.getValue(net.manageapps.app_68494.R.string.K_ID));
					final Transaction detailTrx = Factory.newTransaction(detailUrl, AppSections.LOCATIONS_DETAIL);
					secondLevel.add(detailTrx);
					totalWork++;
					// Each detail feed queues the detail image from its first row in the third
					// level.
					detailTrx.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							DataRow detailRow = detailTrx.getResults().get(0);
							String imgUrl = detailRow.getValue(net.manageapps.app_68494.R.string.K_IMGURL);
							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * The favorites index feed; each row adds its image to the second level.
	 */
	private void prepareFavorites() {
		final Transaction trx = Factory.newTransaction(confMan.getFavoritesUrl("index", null),
				AppSections.FAVORITES);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_IMGURL);
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * The inner trx shadows the outer one, so the nested runnable reads the tour detail feed, not
	 * the tour list.
	 */
	private void prepareTour() {
		final Transaction trx = Factory.newTransaction(confMan.getToursUrl("0", 1, "", ""), AppSections.TOUR);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String guid = row.getValue(net.manageapps.app_68494.R.string.K_GUID);
					String url = confMan.getToursDetailUrl(guid);
					final Transaction trx = Factory.newTransaction(url,
							AppSections.TOUR_DETAIL);
					secondLevel.add(trx);
					totalWork++;
					trx.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							// Reads the flyer image from the first detail row; an empty result
							// throws and is handled in onDataReady.
							DataRow detailRow = trx.getResults().get(0);
							String imgUrl = detailRow.getValue(net.manageapps.app_68494.R.string.K_FLYER_IMAGE);
							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * Fetches the roster list and queues each row's headshot image.
	 */
	private void prepareRoster() {
		final Transaction trx = Factory.newTransaction(confMan.getRosterUrl("0"), AppSections.ROSTER);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_HEADSHOT);
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * Each album adds its cover image and a detail feed to the second level; the detail feed adds
	 * its own cover image to the third level.
	 */
	private void prepareDiscography() {
		final Transaction trx = Factory.newTransaction(confMan.getDiscographyUrl("0"), AppSections.DISCOGRAPHY);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String coverUrl = row.getValue(net.manageapps.app_68494.R.string.K_CFIMAGE);
					secondLevel.add(Factory.newTransaction(coverUrl, Type.Image));
					totalWork++;
					String url = confMan.getDiscographyDetailUrl(row.getValue(net.manageapps.app_68494.R.string.K_GUID));
					final Transaction detailTrx = Factory.newTransaction(url,
							"DiscographyDetailActivity");
					secondLevel.add(detailTrx);
					totalWork++;
					detailTrx.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							DataRow detailRow = detailTrx.getResults().get(0);
							String coverUrl = detailRow.getValue(net.manageapps.app_68494.R.string.K_CFIMAGE);
							thirdLevel.add(Factory.newTransaction(coverUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * The type chooses which item list to fetch; setupTransactions passes 1, 5 or 6 depending on
	 * the section.
	 */
	private void prepareItems(int type) {
		final Transaction trx = Factory.newTransaction(confMan.getItemsUrl(type, "0"), "Items");
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_IMG);
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
					String url = confMan.getItemsDetailUrl(row.getValue(net.manageapps.app_68494.R.string.K_GUID));
					final Transaction detailTrx = Factory.newTransaction(url, AppSections.ITEMS_DETAIL);
					secondLevel.add(detailTrx);
					totalWork++;
					detailTrx.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							DataRow detailRow = detailTrx.getResults().get(0);
							String imgUrl = detailRow.getValue(net.manageapps.app_68494.R.string.K_IMG);

							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;

							// check the HMTL for images and get them as well
							String html = detailRow.getValue(net.manageapps.app_68494.R.string.K_DESCRIPTION);
							// Create a pattern to match image tags
							Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*(?:>.*?</img>|>)");
							if (!TextUtils.isEmpty(html)) {
								Matcher m = p.matcher(html);
								// Every src found in the description becomes its own third-level
								// image transaction.
								while (m.find()) {
									imgUrl = m.group(1);
									if (!TextUtils.isEmpty(imgUrl)) {
										// Add a single image transaction
										thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
										totalWork++;
									}
								}
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Menu sections and item details are queued in firstLevel itself rather than in a later level.
	 */
	private void prepareMenus() {
		final Transaction trx = Factory.newTransaction(confMan.getMenusUrl("index", null), AppSections.MENUS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String url = confMan.getMenusUrl("section", row.getValue(net.manageapps.app_68494.R.string.K_GUID));
					final Transaction sectionTrx = Factory.newTransaction(url, AppSections.MENUS_SECTION);
					firstLevel.add(sectionTrx);
					totalWork++;
					sectionTrx.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							// Iterates the index feed's rows (trx), building item-detail URLs from
							// their GUIDs.
							for (DataRow row : trx.getResults()) {
								Transaction newTrx = new Transaction();
								newTrx.setFeedType(AppSections.MENUS_ITEM_DETAIL);
								newTrx.setUrl(confMan.getMenusUrl("itemDetail", row.getValue(net.manageapps.app_68494.R.string.K_GUID)));
								firstLevel.add(newTrx);
								totalWork++;
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Queues one top-users feed for each of the four filters.
	 */
	private void prepareTopUsers() {
		prepareTopUserFiltered(net.manageapps.app_68494.R.string.ALL);
		prepareTopUserFiltered(net.manageapps.app_68494.R.string.MONTHLY);
		prepareTopUserFiltered(net.manageapps.app_68494.R.string.WEEKLY);
		prepareTopUserFiltered(net.manageapps.app_68494.R.string.DAILY);
	}

	private void prepareTopUserFiltered(int type) {
		// The resource id is turned into the key string passed to getTopUsersUrl.
		String key = Keys.get(type);
		final Transaction trx = Factory.newTransaction(confMan.getTopUsersUrl(key, 1), AppSections.TOP_USERS);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgUrl = row.getValue(net.manageapps.app_68494.R.string.K_PROFILE_IMAGE);
					secondLevel.add(Factory.newTransaction(imgUrl, Type.Image));
					totalWork++;
				}
			}
		});
	}

	/**
	 * The music feed may carry a header image in its model, and each row adds a detail feed whose
	 * first row supplies a third-level image.
	 */
	private void prepareMusic() {
		final Transaction trx = Factory.newTransaction(confMan.getMusicUrl("0"), AppSections.MUSIC);
		firstLevel.add(trx);
		totalWork++;
		trx.setFinishedRunnable(new Runnable() {

			@Override
			public void run() {
				MusicModel model = (MusicModel) trx.getDataModel();
				// The header is queued only when the model cast succeeded to a non-null value and
				// the header is non-empty.
				if (model != null && !Utils.isEmpty(model.getHeader())) {
					secondLevel.add(Factory.newTransaction(model.getHeader(), Type.Image));
					totalWork++;
				}
				for (DataRow row : trx.getResults()) {
					String url = confMan.getMusicDetailUrl(row.getValue(net.manageapps.app_68494.R.string.K_GUID));
					final Transaction trx = Factory.newTransaction(url, AppSections.MUSIC_DETAIL);
					secondLevel.add(trx);
					totalWork++;
					trx.setFinishedRunnable(new Runnable() {

						@Override
						public void run() {
							DataRow row = trx.getResults().get(0);
							String imgUrl = UrlUtils.getListImageUrl(row);
							thirdLevel.add(Factory.newTransaction(imgUrl, Type.Image));
							totalWork++;
						}
					});
				}
			}
		});
	}

	/**
	 * These images go straight into firstLevel, so they load during the first level of the final
	 * startTransactions call.
	 */
	private void prepareMiscellaneous() {
		String url = confMan.getApplicationImageUrl(IMG_WIDTH, IMG_HEIGHT);
		firstLevel.add(Factory.newTransaction(url, Type.Image));
		totalWork++;
		// Every theme background URL is queued as a separate image.
		List<String> bgUrls = ThemeManager.get().getBackgroundUrls();
		for (String bgUrl : bgUrls) {
			firstLevel.add(Factory.newTransaction(bgUrl, Type.Image));
			totalWork++;
		}
	}

	/**
	 * Levels are compared by reference. After clearTransactions, activeLevel still refers to
	 * thirdLevel, so errors in between report "3rd level".
	 */
	private String buildLevelLogString() {
		StringBuilder sb = new StringBuilder("Active Level: ");
		if (activeLevel == firstLevel) {
			sb.append("1st level");
		} else if (activeLevel == secondLevel) {
			sb.append("2nd level");
		} else if (activeLevel == thirdLevel) {
			sb.append("3rd level");
		}
		return sb.toString();
	}

	/**
	 * String.valueOf(workDone) prints the atomic counter's current value.
	 */
	private void logWork() {
		L.d(TAG, Strings.build("Batch work done: ", String.valueOf(workDone), " of ", String.valueOf(totalWork)));
	}

	/**
	 * A feed's first error triggers one retry; a second error marks it complete without counting
	 * it in workDone.
	 */
	@Override
	public void onDataError(Exception e, String type, Object index) {
		try {
			// The index is the transaction id passed to getFreshData, used here as a position in
			// activeLevel.
			int idx = (Integer) index;
			Transaction trx = activeLevel.get(idx);
			running.remove(trx);

			// retries lives for the whole batch, so each transaction gets at most one retry.
			if (!retries.contains(trx)) {

				// retry once
				L.w(TAG, "Retrying batch transaction: " + trx.getUrl());
				retries.add(trx);
				// The retry runs on the callback's thread and re-adds the transaction to running.
				executeTransaction(trx);

			} else {

				// error twice, flag as failure
				L.e(TAG, "Batch transaction failed: " + trx.getUrl());
				logWork();
				// Completing it lets beginLevelAndMonitor move on even though the feed never
				// returned data.
				trx.setComplete(true);
				L.e(TAG, buildLevelLogString(), e);
				if (workDone.get() % 5 == 0) {
					handler.post(updateProgress);
				}
			}
		} catch (Exception ex) {
			L.e(TAG, buildLevelLogString(), ex);
		}
	}

	/**
	 * Counts the feed, copies its rows into the transaction, runs its finished runnable and then
	 * marks it complete.
	 */
	@Override
	public void onDataReady(Object caller, String type, Object index) {
		Transaction trx = null;
		try {
			// Counted before the lookup, so the feed counts as done even if the lookup below
			// fails.
			workDone.incrementAndGet();
			logWork();
			int idx = (Integer) index;
			trx = activeLevel.get(idx);
			running.remove(trx);

			// Only row-based models supply results; for other callers, getResults stays as it was,
			// and finished runnables iterate over nothing new.
			if (caller instanceof AbstractDataRowModel) {
				AbstractDataRowModel model = (AbstractDataRowModel) caller;
				trx.getResults().addAll(model.getData());
				L.v(TAG, "Model count: type=" + type + ", count=" + trx.getResults().size());
			}

			// Stored for finished runnables that cast it, such as the news and music ones.
			trx.setDataModel(caller);
			// Run any callbacks or post-processing we need to do
			Runnable runnable = trx.getFinishedRunnable();
			if (runnable != null) {
				runnable.run();
			}

			// Marked complete only after the runnable has queued its next-level transactions, so
			// the monitor cannot move on to a level that is still being filled.
			trx.setComplete(true);
			// Same every-fifth-unit cadence as the image path.
			if (workDone.get() % 5 == 0) {
				handler.post(updateProgress);
			}
		} catch (Exception e) {
			L.e(TAG, buildLevelLogString(), e);
			// A failed finished runnable must not hold the level open.
			if (trx != null) {
				trx.setComplete(true);
			}
		}
	}
}
