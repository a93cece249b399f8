/*
 * Each test drives the app from a fresh state through its real screens using AppTest's helpers. A
 * test reaches the wanted screen by clicks and openNext, runs started services to fetch feeds or
 * files from the feed server started before the tests, and then asserts on views, toasts, dialogs,
 * preferences, files and database rows. The expected titles and counts are what that server
 * serves; a guest refresh, for example, yields four items. The helpers at the end find items by
 * title, open Detail for an id and gather the texts shown in a view tree.
 */
package com.novell.inhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.lamerman.FileDialog;
import com.novell.inhand.activities.About;
import com.novell.inhand.activities.BUSelection;
import com.novell.inhand.activities.Browse;
import com.novell.inhand.activities.Detail;
import com.novell.inhand.activities.Downloads;
import com.novell.inhand.activities.DropboxSettings;
import com.novell.inhand.activities.FeedStatus;
import com.novell.inhand.activities.Filters;
import com.novell.inhand.activities.Help;
import com.novell.inhand.activities.LoginConfirmation;
import com.novell.inhand.activities.LoginScreen;
import com.novell.inhand.activities.Main;
import com.novell.inhand.activities.Playlists;
import com.novell.inhand.activities.Search;
import com.novell.inhand.activities.Settings;
import com.novell.inhand.activities.TabbedFeedListing;
import com.novell.inhand.activities.VideoViewer;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.novell.inhand.tasks.DownloadFile;
import com.normevia.togo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** One test for each job the app does, run the way a user runs it. */
public class JobsTest extends AppTest {

	@Test
	public void job01_aNewUserStartsAtTheBusinessUnitScreen() {
		// Setting showSplash before startApp makes Main show the splash dialog that this test
		// checks.
		NovellInHand.showSplash = true;
		BUSelection bu = openNext(startApp(), BUSelection.class);
		// Checks how many child views the business-unit screen built in each of its two
		// containers.
		assertEquals(4, ((LinearLayout) bu.findViewById(R.id.business_units_container)).getChildCount());
		assertEquals(16, ((LinearLayout) bu.findViewById(R.id.scrollable_inner_layout)).getChildCount());

		android.app.Dialog splash = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// Destroying Main while the splash is up must also dismiss the splash; the next assert
		// checks that.
		mainScreen.pause().stop().destroy(); // within the splash's three seconds
		assertFalse(splash.isShowing());
	}

	@Test
	public void job02_businessUnitsAreSavedAndContinueGoesToLogin() {
		BUSelection bu = openNext(startApp(), BUSelection.class);
		((LinearLayout) bu.findViewById(R.id.business_units_container)).getChildAt(2).performClick(); // NetIQ
		// Continue saves the unit choices before it starts the login screen.
		bu.findViewById(R.id.cont_login).performClick();
		SharedPreferences sp = prefs();
		// The clicked row's key and a preset key both read true. The third key reads false even
		// with true as the default, so a false value was actually written, not left absent.
		assertTrue(sp.getBoolean("bu_netiq", false) && sp.getBoolean("bu_suse", false));
		assertFalse(sp.getBoolean("bu_novell", true));
		openNext(bu, LoginScreen.class);
	}

	@Test
	public void job03_aGuestLoginShowsTheEditionThenMainFillsFromTheFeeds() throws Exception {
		LoginScreen login = loginScreen();
		login.findViewById(R.id.login_guest).performClick();
		// The login runs while the progress dialog shows; waitForLogin polls until that dialog
		// closes.
		waitForLogin(login);
		LoginConfirmation confirmation = openNext(login, LoginConfirmation.class);
		assertEquals("You are logged in using the\n\nPublic version", text(confirmation, R.id.conf_text));
		confirmation.findViewById(R.id.login_correct).performClick();
		Main main = openNext(confirmation, Main.class);
		runStartedServices();
		// Header row at position 0 plus four feed items: 1 + 4 = 5.
		assertEquals(1 + 4, homeList(main).getAdapter().getCount());
	}

	@Test
	public void job04_anAccountLoginIsConfirmedWithTheUsersStatus() throws Exception {
		LoginScreen login = loginScreen();
		((EditText) login.findViewById(R.id.username)).setText("jdoe");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		// The named-account path gives the other edition text in the confirmation.
		login.findViewById(R.id.login).performClick();
		waitForLogin(login);
		LoginConfirmation confirmation = openNext(login, LoginConfirmation.class);
		assertEquals("You are logged in using the\n\nEmployee version", text(confirmation, R.id.conf_text));
	}

	@Test
	public void job05_fiveTapsOnTheLogoSaveACustomFeedUrlAndForgotPasswordOpensTheBrowser() {
		LoginScreen login = loginScreen();
		// Five taps on the first child of main_content open the dialog for a custom login feed
		// address.
		for (int tap = 0; tap < 5; tap++) {
			((ViewGroup) login.findViewById(R.id.main_content)).getChildAt(0).performClick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText url = (EditText) shadowOf(dialog).getView();
		// The field starts out holding the built-in login feed address.
		assertEquals(NovellInHand.SUSE_auth_login_xml, url.getText().toString());
		url.setText("https://auth.feeds.example/ssecure/mobile/feed-netiq.php");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://auth.feeds.example/ssecure/mobile/feed-netiq.php", prefs().getString("feed_custom_auth_url", null));

		login.findViewById(R.id.forgotPassword).performClick();
		// Forgot password starts a view intent for a fixed page, to be opened by a browser.
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://accounts.example/selfreg/jsp/forgotPassword.jsp", browser.getDataString());
	}

	@Test
	public void job06_pullToRefreshLoadsTheFeedsAndFeedStatusListsThem() throws Exception {
		logInAsGuest();
		Main main = startApp();
		ViewGroup pull = main.findViewById(R.id.pull_to_refresh_list_view);
		// All three events share one timestamp. The drag runs straight down 290 pixels, from y=10
		// to y=300, which the test expects to trigger a refresh.
		long now = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
		// The header text changes before any service has run, which shows the drag itself started
		// the refresh.
		assertEquals("Updating data", text(main, R.id.lastRefreshTime));
		runStartedServices();
		assertEquals("Feed data has been refreshed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Last Refresh: Just now", text(main, R.id.lastRefreshTime));
		assertEquals(1 + 4, homeList(main).getAdapter().getCount());
		// After the services finish, any thread named as the refresh service's worker must end
		// within 5 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("IntentService[FeedDownloader]")) {
				thread.join(5000);
				assertFalse("the refresh service's worker outlives it", thread.isAlive());
			}
		}

		// Options-menu item 1 opens Settings.
		shadowOf(main).clickMenuItem(1);
		Settings settings = openNext(main, Settings.class);
		settings.findViewById(R.id.feed_status).performClick();
		FeedStatus status = openNext(settings, FeedStatus.class);
		LinearLayout feeds = status.findViewById(R.id.scrollable_inner_layout);
		// Expects six child views, the first of which is a TextView holding the first feed's name.
		assertEquals(2 * 3, feeds.getChildCount());
		assertEquals("Tech Talk", ((TextView) feeds.getChildAt(0)).getText().toString());
	}

	@Test
	public void job07_theHomeListShowsNewestFirstOpensDetailAndOffersTheContextMenu() throws Exception {
		Main main = refreshedMain();
		ListView list = homeList(main);
		// Position 1 is the newest item and position 4 the oldest of the four.
		assertEquals("Storage Basics", ((FeedItem) list.getAdapter().getItem(1)).getTitle());
		assertEquals("Identity in Practice", ((FeedItem) list.getAdapter().getItem(4)).getTitle());

		// Position 2 is the second-newest item, so its Detail opens.
		list.performItemClick(null, 2, 0);
		Detail detail = openNext(main, Detail.class);
		assertEquals("Cluster Demo", text(detail, R.id.title));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // the header row
		idle();
		// No alert dialog exists yet in this test, so null here means the header row's long press
		// showed none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// Expects three entries in the item's context menu.
		assertEquals(3, menu.getListView().getAdapter().getCount());

		// Tab 1 switches list_view to a listing with two entries.
		clickTab(main, 1);
		assertEquals(2, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void job08_browseOpensCategoryAndProductListingsAndAddsAQuicklist() throws Exception {
		Main main = refreshedMain();
		((TableRow) main.findViewById(NovellInHand.tabBarViewId)).getChildAt(1).performClick();
		// Child 1 of the tab bar opens Browse.
		Browse browse = openNext(main, Browse.class);
		ListView categories = browse.findViewById(R.id.category_list_view);
		assertEquals(2, categories.getAdapter().getCount()); // Data Center, Security
		// The row is built through the adapter and clicked directly, so no laid-out row is needed.
		categories.getAdapter().getView(0, null, categories).performClick();
		TabbedFeedListing category = openNext(browse, TabbedFeedListing.class);
		assertEquals(2, ((ListView) category.findViewById(R.id.list_view)).getAdapter().getCount());

		clickTab(category, 1);
		ListView products = category.findViewById(R.id.list_view);
		products.getAdapter().getView(0, null, products).performClick(); // Cluster Server
		// Built from the next started intent without openNext's class check.
		ActivityController<TabbedFeedListing> productScreen = Robolectric.buildActivity(TabbedFeedListing.class,
				shadowOf(category).getNextStartedActivity()).setup();
		TabbedFeedListing product = productScreen.get();
		clickTab(product, 1); // Quicklist
		ListView quicklist = product.findViewById(R.id.list_view);
		assertEquals("Storage Basics", ((FeedItem) quicklist.getAdapter().getItem(0)).getTitle());
		DatabaseHelper.getDB(app()).setConfigFilter("source", "Video Corner", 0); // the product's list would lose Cluster Demo
		// Pause and resume make the screen reload under the changed filter. The quicklist is still
		// expected to hold its two entries.
		productScreen.pause().resume();
		assertEquals(2, quicklist.getAdapter().getCount());
		// The filter is restored before the quicklist button adds its items.
		DatabaseHelper.getDB(app()).setConfigFilter("source", "Video Corner", 1);
		product.findViewById(R.id.quicklist_button).performClick();
		// Expects two playlist entries after the quicklist button.
		assertEquals(2, DatabaseHelper.getDB(app()).getFeedItemsFromPlaylist().size());

		// Browse is still alive behind the category screen, so its tabs can be clicked.
		clickTab(browse, 2); // Source
		ListView sources = browse.findViewById(R.id.category_list_view);
		// Tapping information on row 0 expands it. Rebuilding the row, first with the old child as
		// convertView and then from scratch, must still show the description.
		sources.getAdapter().getView(0, null, sources).findViewById(R.id.information).performClick();
		android.view.View expanded = sources.getAdapter().getView(0, sources.getChildAt(0), sources);
		assertEquals("Conversations about the data center.", ((TextView) expanded.findViewById(R.id.description)).getText().toString());
		expanded = sources.getAdapter().getView(0, null, sources); // a row built anew, e.g. scrolled into view
		assertEquals("Conversations about the data center.", ((TextView) expanded.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void job09_detailShowsTheItemStepsThroughTheListAndAddsItToPlaylistAndDownloads() throws Exception {
		Main main = refreshedMain();
		homeList(main).performItemClick(null, 2, 0);
		Detail detail = openNext(main, Detail.class);
		assertEquals("Cluster Demo", text(detail, R.id.title));
		// The first meta line shows the source and the date; the second shows the length as
		// minutes and seconds.
		assertEquals("Video Corner - Dec 01, 2013", text(detail, R.id.meta_information));
		assertEquals("03:40", text(detail, R.id.meta_information2));
		// Next moves to the following home-list item and previous moves back to it.
		detail.findViewById(R.id.next_button).performClick();
		assertEquals("Hardening Guide", text(detail, R.id.title));
		detail.findViewById(R.id.previous_button).performClick();
		assertEquals("Cluster Demo", text(detail, R.id.title));

		detail.findViewById(R.id.playlist_button).performClick();
		// The playlist button is disabled once the item is in the playlist.
		assertFalse(detail.findViewById(R.id.playlist_button).isEnabled());
		detail.findViewById(R.id.download_button).performClick();
		DatabaseHelper db = DatabaseHelper.getDB(app());
		// The item now heads both the playlist and the download queue.
		assertEquals("Cluster Demo", db.getFeedItemsFromPlaylist().get(0).getTitle());
		assertEquals("Cluster Demo", db.getFeedItemsFromDownloadQueue().get(0).getTitle());
	}

	@Test
	public void job10_thePlaylistListsItsItemsWithABadgeAndDeletesAndClearsThem() throws Exception {
		Main main = refreshedMain();
		DatabaseHelper db = DatabaseHelper.getDB(app());
		db.addFeedItemToPlaylist(idOf("Storage Basics"));
		db.addFeedItemToPlaylist(idOf("Cluster Demo"));
		db.addFeedItemToPlaylist(idOf("Hardening Guide"));
		// Three items added and one marked viewed leaves 3 - 1 = 2, the badge value checked below.
		db.setPlaylistItemAsViewed(idOf("Cluster Demo"));
		((TableRow) main.findViewById(NovellInHand.tabBarViewId)).getChildAt(2).performClick();
		Playlists playlists = openNext(main, Playlists.class);
		// shownTexts walks the tab bar's views; the badge is the TextView reading "2".
		assertTrue(shownTexts(playlists.findViewById(NovellInHand.tabBarViewId)).contains("2"));
		ListView list = playlists.findViewById(R.id.playlist);
		assertEquals(3, list.getAdapter().getCount());
		clickTab(playlists, 1);
		// The second tab lists two entries, the same number as the badge.
		assertEquals(2, list.getAdapter().getCount());

		clickTab(playlists, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Delete
		// The count goes 3 to 2 after a delete, 2 to 1 after the completed item is cleared, and 1
		// to 0 after the last delete.
		assertEquals(2, list.getAdapter().getCount());
		db.setMediaComplete(idOf("Cluster Demo"));
		playlists.findViewById(R.id.clear_played).performClick();
		assertEquals(1, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Delete
		assertEquals(0, list.getAdapter().getCount());
		// Clear all on an already empty playlist must leave it at zero.
		playlists.findViewById(R.id.clear_all).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void job11_theQueueDownloadsEachEnclosureIntoTheDownloadFolder() throws Exception {
		Main main = refreshedMain();
		DatabaseHelper db = DatabaseHelper.getDB(app());
		db.addFeedItemToDownloadQueue(idOf("Storage Basics"));
		db.addFeedItemToDownloadQueue(idOf("Hardening Guide"));
		// Both queued items download: 4096 bytes for the audio, 193 for the document, and the
		// queue ends empty.
		runStartedServices();
		assertEquals(4096, new File(downloadPath(), "storage-basics.mp3").length());
		assertEquals(193, new File(downloadPath(), "hardening-guide.pdf").length());
		assertEquals(0, db.getFeedItemsFromDownloadQueue().size());

		((TableRow) main.findViewById(NovellInHand.tabBarViewId)).getChildAt(3).performClick();
		Downloads downloads = openNext(main, Downloads.class);
		ListView list = downloads.findViewById(R.id.list_view);
		// Two downloads are listed.
		assertEquals(2, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // newest download first
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Delete
		assertEquals(1, list.getAdapter().getCount());
		// Deleting row 0 removed the document's file, so row 0 was the item queued second.
		assertFalse(new File(downloadPath(), "hardening-guide.pdf").exists());
	}

	@Test
	public void job12_audioPlaysInTheDrawerPausesGoesBackAndIsMarkedPlayedAtTheEnd() throws Exception {
		Main main = refreshedMain();
		int id = idOf("Storage Basics");
		DatabaseHelper.getDB(app()).addFeedItemToPlaylist(id);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("http://www.feeds.example/media/storage-basics.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The shadow media player was told the audio at this address is 60000 ms long, so play can
		// prepare it.
		Detail detail = detailOf(main, id);
		detail.findViewById(R.id.play_button).performClick();
		idle();
		// Playing audio opens the drawer on the current screen and shows the item's title in it.
		assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.drawer).getVisibility());
		assertEquals("Storage Basics", text(detail, R.id.asset_title));
		assertTrue(NovellInHand.cmp.isPlaying());
		detail.findViewById(R.id.pause_play).performClick();
		assertFalse(NovellInHand.cmp.isPlaying());
		detail.findViewById(R.id.pause_play).performClick();
		assertTrue(NovellInHand.cmp.isPlaying());
		NovellInHand.cmp.setParentActivity(main); // as Main does when it resumes
		// The seekbar's maximum equals the 60000 ms duration.
		assertEquals(60000, ((android.widget.SeekBar) main.findViewById(R.id.seekbar)).getMax());
		// Advancing 61 seconds, one past the length, lets playback complete.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(NovellInHand.cmp.isPlaying());
		// Zero after clearing played items means completion marked the only playlist item as
		// played.
		assertEquals(0, countAfterClearingPlayed());
	}

	@Test
	public void job13_videoPlaysInTheViewerSavesItsPositionAndIsMarkedPlayed() throws Exception {
		Main main = refreshedMain();
		int id = idOf("Cluster Demo");
		DatabaseHelper.getDB(app()).addFeedItemToPlaylist(id);
		Detail detail = detailOf(main, id);
		detail.findViewById(R.id.play_button).performClick();
		// Playing a video starts VideoViewer instead of opening the drawer.
		Intent next = shadowOf(detail).getNextStartedActivity();
		ActivityController<VideoViewer> viewer = Robolectric.buildActivity(VideoViewer.class, next).setup();
		VideoView video = viewer.get().findViewById(R.id.videoview);
		assertEquals("http://www.feeds.example/media/cluster-demo.mp4", shadowOf(video).getVideoURIString());
		// Seeking to 5000 ms and then pausing stores 5000 as the item's playback position.
		video.seekTo(5000);
		viewer.pause();
		assertEquals(5000, DatabaseHelper.getDB(app()).getFeedItemById(id).getPlaybackPosition());
		// Firing completion finishes the viewer and marks the item played.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(viewer.get().isFinishing());
		assertEquals(0, countAfterClearingPlayed());

		// Reopened with the same intent. A player with a 220000 ms length is handed to onPrepared,
		// which is expected to seek to the stored 5000 ms.
		VideoViewer reopened = Robolectric.buildActivity(VideoViewer.class, next).setup().get();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.feeds.example/media/cluster-demo.mp4"),
				new ShadowMediaPlayer.MediaInfo(220000, 0));
		android.media.MediaPlayer player = new android.media.MediaPlayer();
		player.setDataSource("http://www.feeds.example/media/cluster-demo.mp4");
		player.prepare();
		shadowOf((VideoView) reopened.findViewById(R.id.videoview)).getOnPreparedListener().onPrepared(player);
		idle();
		assertEquals(5000, player.getCurrentPosition());

		DatabaseHelper db = DatabaseHelper.getDB(app());
		// The item titled No Media is added, then run through the viewer's whole lifecycle,
		// including saving state; the test expects no exception.
		db.add(new FeedItem(0, "No Media", "d", "2013-01-01 00:00:00", null, null, 0, "no-media", ""));
		Robolectric.buildActivity(VideoViewer.class, new Intent().putExtra("feed_item_id", idOf("No Media")))
				.setup().saveInstanceState(new android.os.Bundle()).pause().stop().destroy();
	}

	@Test
	public void job14_aDocumentIsQueuedThenOpensInAViewerOrShowsAnAlert() throws Exception {
		Main main = refreshedMain();
		Detail detail = detailOf(main, idOf("Hardening Guide"));
		// The first play of a document not yet downloaded queues it and shows a toast.
		detail.findViewById(R.id.play_button).performClick();
		assertEquals("The requested document has been added to your download queue.", ShadowToast.getTextOfLatestToast());
		runStartedServices();
		// Once downloaded, play starts a view intent with the PDF type and the local file path.
		detail.findViewById(R.id.play_button).performClick();
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(new File(downloadPath(), "hardening-guide.pdf").getPath(), viewer.getData().getPath());

		// With activity checking on, starting an intent nothing resolves fails, so the third tap
		// shows the alert.
		shadowOf((android.app.Application) app()).checkActivities(true);
		detail.findViewById(R.id.play_button).performClick();
		assertEquals("Unable to display PDF", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void job15_searchListsMatchesOfThreeOrMoreCharacters() throws Exception {
		refreshedMain();
		// The query "guide" is five letters, above the three-character minimum, and matches one
		// title.
		Search search = Robolectric.buildActivity(Search.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "guide")).setup().get();
		ListView results = search.findViewById(R.id.list_view);
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Hardening Guide", ((FeedItem) results.getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void job16_theRatingDialogPostsTheRatingToTheItemsServer() throws Exception {
		// Deleted first so the file read at the end holds only this test's rating.
		File ratings = new File("target/ratings.log");
		ratings.delete();
		Main main = refreshedMain();
		ListView list = homeList(main);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0); // Storage Basics
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Rate This
		idle();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage Basics", ((TextView) rating.findViewById(R.id.rating_feed_item_title)).getText().toString());
		((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
		rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Expects one line carrying the item's post id and the rating of 4.
		assertEquals("pid=101 rate=4\n", new String(Files.readAllBytes(ratings.toPath())));

		DatabaseHelper.getDB(app()).add(new FeedItem(0, "Offline", "d", "2013-01-01 00:00:00", null, "http://x/o.mp3", 1,
				"http://offline.feeds.example/blog/?p=9", "")); // a server that can't be reached
		NovellInHand.active_feed_item = idOf("Offline");
		// Shows the rating dialog for active_feed_item directly, without going through the menu.
		main.showDialog(NovellInHand.RATE_MENU_ID);
		int toasts = ShadowToast.shownToastCount();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// An unchanged toast count means a failed post shows no toast.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void job17_anItemIsSharedByMailOrOpenedForFeedbackWithTheStoredCredentials() throws Exception {
		Main main = accountMain();
		ListView list = homeList(main);
		// With account credentials, position 1 is an item the guest test data does not put there.
		assertEquals("Roadmap Briefing", ((FeedItem) list.getAdapter().getItem(1)).getTitle());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Share, with no mail app
		assertEquals("Unable to send email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Registers a mail app for message/rfc822 sends, so the second share finds one and starts
		// it.
		Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail.example";
		mailApp.activityInfo.name = "Mail";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("Roadmap Briefing", sent.getStringExtra(Intent.EXTRA_SUBJECT));

		// Registers the browser package for the item's page, so feedback can target it. The header
		// must be "Basic " plus the Base64 of the stored username and password joined by a colon.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://auth.feeds.example/ssecure/blog/?p=301")).setPackage("com.android.browser");
		ResolveInfo browserApp = new ResolveInfo();
		browserApp.activityInfo = new android.content.pm.ActivityInfo();
		browserApp.activityInfo.packageName = "com.android.browser";
		browserApp.activityInfo.name = "BrowserActivity";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browserApp);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Feedback
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals("https://auth.feeds.example/ssecure/blog/?p=301", page.getDataString());
		assertEquals("com.android.browser", page.getPackage());
		assertEquals("Basic " + android.util.Base64.encodeToString("jdoe:secret".getBytes(), android.util.Base64.DEFAULT),
				page.getBundleExtra("com.android.browser.headers").getString("Authorization"));
	}

	@Test
	public void job18_filtersChangeTheListsAndTheDownloadFolderMovesTheFiles() throws Exception {
		Main main = refreshedMain();
		// One file is downloaded first, so the folder change later has something to move.
		DatabaseHelper.getDB(app()).addFeedItemToDownloadQueue(idOf("Storage Basics"));
		runStartedServices();
		shadowOf(main).clickMenuItem(1);
		Settings settings = openNext(main, Settings.class);
		settings.findViewById(R.id.filters).performClick();
		ActivityController<Filters> filters = Robolectric.buildActivity(Filters.class, shadowOf(settings).getNextStartedActivity()).setup();
		LinearLayout rows = filters.get().findViewById(R.id.scrollable_inner_layout);
		// Finds the row whose first child reads "Security" and toggles the button next to it.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof LinearLayout
					&& "Security".equals(((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(0)).getText().toString())) {
				((ToggleButton) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).performClick();
			}
		}
		filters.pause();
		mainScreen.pause().resume();
		runStartedServices();
		// Filters is paused before Main resumes. The list then holds the header plus two items: 1
		// + 2 = 3.
		assertEquals(1 + 2, homeList(main).getAdapter().getCount());
		clickTab(main, 1);
		assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount()); // Access Guard has no items left

		// The chosen folder is a sibling named Chosen, next to the current download folder.
		File folder = new File(downloadPath()).getParentFile();
		File chosen = new File(folder, "Chosen");
		settings.findViewById(R.id.file_location_settings).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(FileDialog.class.getName(), picker.getComponent().getClassName());
		// Delivers the picker's result as an OK result carrying RESULT_FILE.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_FILE", chosen.getPath()));
		assertEquals(chosen.getPath(), downloadPath());
		// The stored path now points at Chosen, and the 4096-byte file has moved into it.
		assertEquals(4096, new File(chosen, "storage-basics.mp3").length());
	}

	@Test
	public void job19_dropboxLinksUploadsShowsTheAccountAndUnlinks() throws Exception {
		Main main = refreshedMain();
		int id = idOf("Storage Basics");
		DatabaseHelper.getDB(app()).addFeedItemToDownloadQueue(id);
		runStartedServices();
		shadowOf(main).clickMenuItem(1);
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// After linking, a pause and resume make the Dropbox settings entry visible.
		settings.get().findViewById(R.id.link_dropbox).performClick();
		settings.pause().resume();
		assertEquals(android.view.View.VISIBLE, settings.get().findViewById(R.id.dropbox_settings).getVisibility());

		Detail detail = detailOf(main, id);
		detail.findViewById(R.id.dropbox_button).performClick();
		idle();
		// The upload lands in the folder named by the dropbox.root system property with all 4096
		// bytes.
		assertEquals(4096, new File(System.getProperty("dropbox.root"), "storage-basics.mp3").length());

		settings.get().findViewById(R.id.dropbox_settings).performClick();
		ActivityController<DropboxSettings> dropbox = Robolectric.buildActivity(DropboxSettings.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		assertEquals("Test Account", text(dropbox.get(), R.id.dropbox_name));
		// Only the end of the quota text is checked, against a total of 2.0 GB and 0.0% used.
		assertTrue(text(dropbox.get(), R.id.dropbox_quota).endsWith(" / 2.0 GB (0.0%)"));
		dropbox.get().findViewById(R.id.unlink_dropbox_button).performClick();
		assertTrue(dropbox.get().isFinishing());

		// After unlinking, Main must still rebuild its rows; the title at position 1 is checked.
		mainScreen.pause().resume();
		ListView list = homeList(main);
		assertEquals("Storage Basics", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title)).getText().toString());
		settings.pause().resume();
		// Linking again after an unlink must make the settings entry visible once more.
		settings.get().findViewById(R.id.link_dropbox).performClick();
		settings.pause().resume();
		assertEquals(android.view.View.VISIBLE, settings.get().findViewById(R.id.dropbox_settings).getVisibility());
	}

	@Test
	public void job20_aboutShowsVersionAndEditionRatesTheAppAndOpensHelp() throws Exception {
		Main main = refreshedMain();
		// Options-menu item 2 opens About.
		shadowOf(main).clickMenuItem(2);
		About about = openNext(main, About.class);
		assertEquals("Normevia ToGo, version 1.0\nPublic Edition", text(about, R.id.about_heading));
		about.findViewById(R.id.rate_this_app).performClick();
		// Rate this app opens the app's store page.
		assertEquals("market://details?id=com.normevia.togo", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.app_feedback).performClick();
		// No mail app is registered in this test, so feedback shows the email alert.
		assertEquals("Unable to send email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		about.findViewById(R.id.app_help).performClick();
		Help help = openNext(about, Help.class);
		assertTrue(shadowOf((android.webkit.WebView) help.findViewById(R.id.helpview)).getLastLoadData().data
				.startsWith("<P>Welcome to the Normevia ToGo mobile app."));
	}

	@Test
	public void job21_logoutClearsCredentialsDatabaseAndFiles() throws Exception {
		Main main = refreshedMain();
		DatabaseHelper.getDB(app()).addFeedItemToDownloadQueue(idOf("Storage Basics"));
		runStartedServices();
		// Options-menu item 3 logs out and returns to the business-unit screen.
		shadowOf(main).clickMenuItem(3);
		openNext(main, BUSelection.class);
		assertNull(prefs().getString("username", null));
		assertFalse(new File(downloadPath(), "storage-basics.mp3").exists());
		assertEquals("Welcome", DatabaseHelper.getDB(app()).getAllFeedItems(false).get(0).getTitle()); // only the shipped row
		assertEquals(1, DatabaseHelper.getDB(app()).getAllFeedItems(false).size());
	}

	@Test
	public void job22_theDownloadTaskSavesTheFileRecordsItAndChecksTheQueue() throws Exception {
		refreshedMain();
		int id = idOf("Identity in Practice");
		// The folder is made here because DownloadFile runs directly, not through the queue
		// service.
		new File(downloadPath()).mkdirs();
		new DownloadFile(app(), id).execute("http://www.feeds.example/media/identity-practice.mp3");
		// The task's work already ran inside execute; idle delivers its result and toast.
		idle();
		assertEquals(4096, new File(downloadPath(), "identity-practice.mp3").length());
		assertEquals("File download complete.", ShadowToast.getTextOfLatestToast());
		assertTrue(DatabaseHelper.getDB(app()).isMarkedAsDownloaded(id));

		int storage = idOf("Storage Basics");
		new DownloadFile(app(), storage).execute("http://www.feeds.example/media/gone.mp3"); // not on the server
		idle();
		// A file the server does not have leaves the item unmarked.
		assertFalse(DatabaseHelper.getDB(app()).isMarkedAsDownloaded(storage));
	}

	// helpers

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static LoginScreen loginScreen() {
		BUSelection bu = openNext(startApp(), BUSelection.class);
		bu.findViewById(R.id.cont_login).performClick();
		return openNext(bu, LoginScreen.class);
	}

	static void waitForLogin(LoginScreen login) throws InterruptedException {
		// Polls up to 200 times at 50 ms (10 seconds). Each idle delivers posted login results to
		// the main looper.
		for (int waited = 0; login.pd.isShowing() && waited < 200; waited++) {
			Thread.sleep(50);
			idle();
		}
	}

	/**
	 * Returns the first item with an exactly matching title and throws AssertionError when none
	 * matches.
	 */
	static int idOf(String title) {
		for (FeedItem item : DatabaseHelper.getDB(app()).getAllFeedItems(false)) {
			if (title.equals(item.getTitle())) {
				return item.getId();
			}
		}
		throw new AssertionError("no item " + title);
	}

	static Detail detailOf(Main main, int id) {
		ListView list = homeList(main);
		// Starts at 1 to skip the header. openNext then takes the screen started by the click.
		for (int position = 1; position < list.getAdapter().getCount(); position++) {
			if (((FeedItem) list.getAdapter().getItem(position)).getId() == id) {
				list.performItemClick(null, position, 0);
			}
		}
		return openNext(main, Detail.class);
	}

	/**
	 * Removes played items and returns what is left; zero means every playlist item had been
	 * marked played.
	 */
	static int countAfterClearingPlayed() {
		DatabaseHelper db = DatabaseHelper.getDB(app());
		db.clearPlayedSegments();
		return db.getFeedItemsFromPlaylist().size();
	}

	/**
	 * Depth-first walk collecting the text of every TextView, buttons included, in child order.
	 */
	static List<String> shownTexts(android.view.View view) {
		List<String> texts = new java.util.ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** A user logged in with an account, on Main with the feeds refreshed. */
	static Main accountMain() throws Exception {
		// Writes account credentials straight into the preferences before Main starts.
		logIn("jdoe", "secret");
		return refreshedMainForLoggedInUser();
	}
}
