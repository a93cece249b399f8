/*
 * Checks the app's database queries, its two XML parsers, the feed item model and several screens
 * and services under Robolectric. Most tests call refreshedMain first so the database holds the
 * parsed feeds. They then read data back through DatabaseHelper queries and compare lists of
 * titles built by titles. Network reachability is switched through the ConnectivityManager shadow,
 * and started services are peeked at or run through the application shadow. The static auth URL
 * and the pending upload item are put back in finally blocks so that later tests see their usual
 * values.
 */
package com.novell.inhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.novell.inhand.activities.FeedStatus;
import com.novell.inhand.activities.LoginScreen;
import com.novell.inhand.activities.Main;
import com.novell.inhand.activities.Search;
import com.novell.inhand.components.Downloader;
import com.novell.inhand.components.FeedDownloader;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.Category;
import com.novell.inhand.models.Feed;
import com.novell.inhand.models.FeedItem;
import com.novell.inhand.models.LoginXML;
import com.novell.inhand.models.Product;
import com.novell.inhand.parsers.LoginXMLParser;
import com.novell.inhand.parsers.RSSFeedParser;
import com.normevia.togo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on: queries, parsers, items, login, search and downloads. */
public class RulesTest extends AppTest {

	/**
	 * Asks DatabaseHelper for the helper on every call. The upgrade test closes the database and
	 * then reads through db() again, which relies on getDB handing back a usable helper.
	 */
	static DatabaseHelper db() {
		return DatabaseHelper.getDB(app());
	}

	/**
	 * Turns each item into the text the assertions compare: the title for a FeedItem or Product,
	 * and toString for anything else. Category lists such as sources, focus areas and media types
	 * are compared this way.
	 */
	static List<String> titles(List<? extends Object> items) {
		List<String> titles = new ArrayList<String>();
		for (Object item : items) {
			titles.add(item instanceof FeedItem ? ((FeedItem) item).getTitle()
					: item instanceof Product ? ((Product) item).getTitle() : item.toString());
		}
		return titles;
	}

	@Test
	public void aSwitchedOffSourceFocusAreaOrMediaTypeHidesItsItemsFromFilteredLists() throws Exception {
		refreshedMain();
		// With every filter switched on, the filtered query returns all four refreshed items.
		assertEquals(4, db().getAllFeedItems(true).size());
		// A value of 0 switches a filter off. The two titles left are the items that do not come
		// from that feed.
		db().setConfigFilter("source", "Video Corner", 0);
		assertEquals(Arrays.asList("Storage Basics", "Identity in Practice"), titles(db().getAllFeedItems(true)));
		// Each filter is switched back to 1 before the next one is switched off, so each assertion
		// shows the effect of only one filter.
		db().setConfigFilter("source", "Video Corner", 1);
		db().setConfigFilter("focus_area", "Security", 0);
		assertEquals(Arrays.asList("Storage Basics", "Cluster Demo"), titles(db().getAllFeedItems(true)));
		db().setConfigFilter("focus_area", "Security", 1);
		// Podcasts is the media type of Storage Basics and Identity in Practice, as the media type
		// test shows, so only the other two items remain.
		db().setConfigFilter("media_type", "Podcasts", 0);
		assertEquals(Arrays.asList("Cluster Demo", "Hardening Guide"), titles(db().getAllFeedItems(true)));
		// Passing false ignores the config filters, so all four items come back even though
		// Podcasts is still off.
		assertEquals(4, db().getAllFeedItems(false).size());
	}

	@Test
	public void mediaTypesMatchEnclosureTypesOrCategoryTags() throws Exception {
		refreshedMain();
		// The media types come back in the same order as the content type tags in the login XML.
		assertEquals(Arrays.asList("Podcasts", "Videos", "Documents", "Demos"), titles(db().getAllFeedCategories("media_type")));
		// Demos maps to the tag "demo" rather than a MIME type, so Cluster Demo matches through a
		// category tag, not through its enclosure.
		assertEquals(Arrays.asList("Cluster Demo"), titles(db().getFeedItemsByMediaType("Demos", true)));
		assertEquals(Arrays.asList("Hardening Guide"), titles(db().getFeedItemsByMediaType("Documents", true)));
		assertEquals(Arrays.asList("Storage Basics", "Identity in Practice"), titles(db().getFeedItemsByMediaType("Podcasts", true)));
		assertEquals(Arrays.asList("Hardening Guide"), titles(db().getFeedItemsByMediaTypeAndProduct("Documents", "Access Guard", true)));
	}

	@Test
	public void productsListTheirTaggedItemsAndQuicklistsKeepTheirOrder() throws Exception {
		refreshedMain();
		// Products are listed in the order the login XML gives them.
		assertEquals(Arrays.asList("Cluster Server", "Access Guard"), titles(db().getAllProducts()));
		assertEquals(Arrays.asList("Storage Basics", "Cluster Demo"), titles(db().getFeedItemsByProduct("Cluster Server", true)));
		assertEquals(Arrays.asList("Access Guard"), titles(db().getProductsByMediaType("Documents")));
		assertEquals(Arrays.asList("Cluster Demo"), titles(db().getFeedItemsBySourceAndProduct("Video Corner", "Cluster Server", true)));
		assertEquals(Arrays.asList("Hardening Guide", "Identity in Practice"), titles(db().getFeedItemsByFocusAreaAndProduct("Security", "Access Guard", true)));
		// The quicklist tag is looked up by product id, so the title has to be turned into an id
		// first.
		String quicklist = db().getQuicklistTagForProduct(db().getProductIdFromTitle("Cluster Server"));
		assertEquals("clusterstart", quicklist);
		// The quicklist's items are the ones tagged clusterstart; the RSS test shows that Storage
		// Basics carries this tag.
		assertEquals(Arrays.asList("Storage Basics", "Cluster Demo"), titles(db().getFeedItemsForQuicklist(quicklist)));
		// After the quicklist is added, its items appear as new playlist entries, in quicklist
		// order.
		db().addQuicklistToPlaylist(quicklist);
		assertEquals(Arrays.asList("Storage Basics", "Cluster Demo"), titles(db().getNewFeedItemsFromPlaylist()));
	}

	@Test
	public void aRefreshKeepsUnchangedItemsAndReplacesChangedOnes() throws Exception {
		Main main = refreshedMain();
		// Row ids are recorded before the second refresh so that they can be compared with the ids
		// afterwards.
		List<Integer> ids = new ArrayList<Integer>();
		for (FeedItem item : db().getAllFeedItems(false)) {
			ids.add(item.getId());
		}
		// Menu item 0 starts a refresh. The queued service intent must carry the guest login XML
		// URL as its only entry in login_xml_urls.
		shadowOf(main).clickMenuItem(0);
		assertEquals(Arrays.asList(NovellInHand.SUSE_guest_login_xml), shadowOf((android.app.Application) app())
				.peekNextStartedService().getStringArrayListExtra("login_xml_urls"));
		runStartedServices();
		List<Integer> again = new ArrayList<Integer>();
		for (FeedItem item : db().getAllFeedItems(false)) {
			again.add(item.getId());
		}
		// Unchanged items keep their row ids, so the refresh did not delete them and insert them
		// again.
		assertEquals(ids, again);

		// The item is loaded together with its categories, so the only difference from the stored
		// row is the new title.
		FeedItem changed = db().feedItemWithLoadedCategories(db().getFeedItemById(ids.get(0)));
		changed.setTitle("Storage Basics, revised");
		// The item is put on the playlist so the test can show that the playlist entry goes away
		// when the row is replaced.
		db().addFeedItemToPlaylist(ids.get(0));
		// Keep flags are cleared, only the changed item is added, and then old items are removed.
		// This leaves just the revised item: the other three were not added again, and the
		// original row no longer matches.
		db().resetKeepFlags();
		db().addIfUnique(changed);
		db().removeOldFeedItems();
		assertEquals(Arrays.asList("Storage Basics, revised"), titles(db().getAllFeedItems(false)));
		// The playlist entry belonged to the old row, so it is removed along with that row.
		assertEquals(0, db().getFeedItemsFromPlaylist().size());
		// The revised item is stored as a new row with a new id.
		assertNotEquals(ids.get(0), (Integer) db().getAllFeedItems(false).get(0).getId());
	}

	@Test
	public void theDownloadQueueAndPlaylistKeepOneEntryEachAndTheirOrder() throws Exception {
		refreshedMain();
		int storage = JobsTest.idOf("Storage Basics");
		int guide = JobsTest.idOf("Hardening Guide");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // nothing downloads while this runs
		db().addFeedItemToDownloadQueue(storage);
		db().addFeedItemToDownloadQueue(storage);
		db().addFeedItemToDownloadQueue(guide, true);
		// Adding Storage Basics a second time had no effect, so the queue holds each item once, in
		// the order they were added.
		assertEquals(Arrays.asList("Storage Basics", "Hardening Guide"), titles(db().getFeedItemsFromDownloadQueue()));
		// The item at the head of the queue, Storage Basics, is moved to the end.
		db().moveToBottomOfDownloadQueue();
		assertEquals(Arrays.asList("Hardening Guide", "Storage Basics"), titles(db().getFeedItemsFromDownloadQueue()));
		// Completing a download removes the item from the queue, stores its file name, puts it on
		// the upload list and marks it as downloaded.
		db().moveToCompletedDownloads(guide, "hardening-guide.pdf");
		assertEquals(Arrays.asList("Hardening Guide"), titles(db().getDownloadsForDropbox()));
		assertTrue(db().isMarkedAsDownloaded(guide));
		assertEquals(Arrays.asList("Storage Basics"), titles(db().getFeedItemsFromDownloadQueue()));

		db().addFeedItemToPlaylist(storage);
		db().addFeedItemToPlaylist(storage);
		db().addFeedItemToPlaylist(guide);
		// The repeated playlist add was ignored, so there are two entries and not three.
		assertEquals(2, db().getFeedItemsFromPlaylist().size());
		// Once Hardening Guide is marked as viewed, only one new item is left, and the playlists
		// badge count drops to match.
		db().setPlaylistItemAsViewed(guide);
		assertEquals(Arrays.asList("Storage Basics"), titles(db().getNewFeedItemsFromPlaylist()));
		assertEquals(1, NovellInHand.playlistsBadgeCount);
	}

	@Test
	public void theLoginXmlParserReadsStatusFeedsTagsAndProducts() {
		startApp();
		// Parses the guest login XML the app itself uses.
		LoginXML login = new LoginXMLParser(app(), NovellInHand.SUSE_guest_login_xml).parse();
		assertEquals("Public", login.getUserStatus());
		assertEquals(Arrays.asList("http://www.feeds.example/feeds/techtalk.xml", "http://www.feeds.example/feeds/videocorner.xml"),
				login.getFeeds());
		// Focus area and content type tags are kept as display name and tag joined by ##.
		assertEquals(Arrays.asList("Data Center##datacenter", "Security##security"), login.getFocusAreaTags());
		assertEquals(Arrays.asList("Podcasts##audio/mpeg", "Videos##video/mp4", "Documents##application/pdf", "Demos##demo"),
				login.getContentTypeTags());
		Product cluster = login.getProducts().get(0);
		assertEquals("Cluster Server", cluster.getTitle());
		assertEquals(Arrays.asList("clusterstart"), cluster.getQuicklists());
		// The first product has an extra description. The second has none and returns null, not an
		// empty string.
		assertEquals("Partner questions: partners@feeds.example", cluster.getExtraDescription());
		assertNull(login.getProducts().get(1).getExtraDescription());
	}

	@Test
	public void theRssParserReadsEnclosuresPostersCategoriesAndLanguages() throws Exception {
		startApp();
		// The parser takes the feed URL and fetches the feed itself.
		Feed feed = new RSSFeedParser("http://www.feeds.example/feeds/techtalk.xml").parse();
		assertEquals("Tech Talk", feed.getTitle());
		FeedItem storage = feed.getFeedItems().get(0);
		assertEquals("http://www.feeds.example/media/storage-basics.mp3", storage.getEnclosureUrl());
		assertEquals(4096, storage.getEnclosureSize());
		// The media type is only the leading part of the MIME type, here "audio".
		assertEquals("audio", storage.getMediaType());
		assertEquals("12:30", storage.getEnclosureDuration());
		// Only the first ten characters, the yyyy-MM-dd part, are compared, so the time part is
		// not checked.
		assertEquals("2013-12-02 10:00:00".substring(0, 10), storage.getDate().substring(0, 10));
		assertEquals("http://www.feeds.example/images/storage.png", storage.getImagePath());
		assertEquals("<p>How storage pools grow with the cluster.</p>", storage.getLongDescription());
		assertEquals("[datacenter, clusterserver, clusterstart]", storage.getCategories().toString());
		assertEquals(1, storage.getCategories().get(2).getOrder());
		// The second item's image path is the feed-level image, not an image of its own.
		assertEquals("http://www.feeds.example/images/techtalk.png", feed.getFeedItems().get(1).getImagePath());
		FeedItem german = feed.getFeedItems().get(2);
		assertEquals("de", german.getLanguage());
		// The item's first category is the language tag, language_de, which is also the preference
		// key that the localized test switches on.
		assertEquals("language_de", german.getCategories().get(0).tag);
	}

	@Test
	public void aLocalizedItemIsStoredOnlyWithItsLanguageOnAndShowsItsFlag() throws Exception {
		Main main = refreshedMain();
		// The German item is not stored while its language preference is off.
		assertFalse(titles(db().getAllFeedItems(false)).contains("Speicher Grundlagen"));
		// The preference is switched on and then a refresh is run, so that the German item is
		// stored this time.
		prefs().edit().putBoolean("language_de", true).commit();
		shadowOf(main).clickMenuItem(0);
		runStartedServices();
		ListView list = homeList(main);
		assertEquals("Speicher Grundlagen", ((FeedItem) list.getAdapter().getItem(5)).getTitle());
		View row = list.getAdapter().getView(5, null, list);
		// Only localized rows show the flag: it is visible on the German row and gone on row 1.
		assertEquals(View.VISIBLE, row.findViewById(R.id.flag_view).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.flag_view).getVisibility());

		// A Swedish item goes through the same adapter. Its flag view gets no drawable, so no
		// image is shown.
		FeedItem swedish = new FeedItem(0, "Lagring", "d", "2013-12-01 00:00:00", null, "http://www.feeds.example/media/lagring.mp3", 1, "sv-1", "sv");
		View unflagged = new com.novell.inhand.adapters.FeedItemAdapter(main, R.layout.feed_item, Arrays.asList(swedish)).getView(0, null, list);
		assertNull(((android.widget.ImageView) unflagged.findViewById(R.id.flag_view)).getDrawable());
	}

	@Test
	public void aFeedThatFailsToParseIsLeftUncheckedInFeedStatus() throws Exception {
		// Switching on this preference makes the feed status screen also list the retired feed
		// that is checked below.
		prefs().edit().putBoolean("bu_netiq", true).commit();
		refreshedMain();
		// loadFeed returns null for a feed that cannot be parsed.
		assertNull(new Feed("http://www.feeds.example/feeds/retired.xml").loadFeed());
		FeedStatus status = Robolectric.buildActivity(FeedStatus.class).setup().get();
		LinearLayout feeds = status.findViewById(R.id.scrollable_inner_layout);
		List<String> shown = JobsTest.shownTexts(feeds);
		// In the shown texts each feed's title comes just before its URL, so the entry before the
		// retired URL is its title.
		int retired = shown.indexOf("http://www.feeds.example/feeds/retired.xml");
		assertEquals("No Title", shown.get(retired - 1));
		// Each feed takes three children in the layout; the second one is the row holding the URL
		// text and the checkbox.
		for (int i = 0; i < feeds.getChildCount(); i += 3) {
			LinearLayout row = (LinearLayout) feeds.getChildAt(i + 1);
			String url = ((TextView) row.getChildAt(0)).getText().toString();
			// Every feed's checkbox is checked except the retired one, and the URL is used as the
			// failure message.
			assertEquals(url, !url.endsWith("retired.xml"), ((android.widget.CheckBox) row.getChildAt(1)).isChecked());
		}
	}

	@Test
	public void feedItemsNeedTheirFieldsSortNewestFirstAndHashTheirCategories() {
		startApp();
		SharedPreferences sp = prefs();
		FeedItem older = new FeedItem(1, "Older", "d", "2013-01-01 00:00:00", null, "http://x/a.mp3", 1, "g1", "");
		FeedItem newer = new FeedItem(2, "Newer", "d", "2013-02-01 00:00:00", null, "http://x/b.mp3", 1, "g2", "");
		FeedItem noGuid = new FeedItem(3, "No guid", "d", "2013-02-01 00:00:00", null, "http://x/c.mp3", 1, null, "");
		assertTrue(older.isValid(sp));
		// An item without a guid is not valid.
		assertFalse(noGuid.isValid(sp));
		List<FeedItem> items = new ArrayList<FeedItem>(Arrays.asList(older, newer));
		// Sorting puts the February item ahead of the January one, so items sort newest first.
		Collections.sort(items);
		assertEquals("Newer", items.get(0).getTitle());
		FeedItem copy = older.copy();
		// A copy has the same hash until a category is added. This shows that categories are part
		// of both hashCode and equals.
		assertEquals(older.hashCode(), copy.hashCode());
		copy.addCategoryTag("security");
		assertNotEquals(older.hashCode(), copy.hashCode());
		assertNotEquals(older, copy);
	}

	@Test
	public void aWrongPasswordShowsTheNoticeAndClearsThePasswordAndNoServerShowsTheConnectionNotice() throws Exception {
		LoginScreen login = JobsTest.loginScreen();
		((EditText) login.findViewById(R.id.username)).setText("jdoe");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		// A wrong password shows the notice and clears the password field. The username is kept
		// and no other activity is started.
		login.findViewById(R.id.login).performClick();
		JobsTest.waitForLogin(login);
		assertEquals("Incorrect username or password.", JobsTest.text(login, R.id.notice));
		assertEquals("", JobsTest.text(login, R.id.password));
		assertEquals("jdoe", JobsTest.text(login, R.id.username));
		assertNull(shadowOf(login).getNextStartedActivity());

		String server = NovellInHand.auth_url;
		// Pointing the auth URL at port 1 makes the login request fail to connect. The finally
		// block puts the URL back for later tests.
		NovellInHand.auth_url = "https://auth.feeds.example:1/ssecure/mobile/feed.php";
		try {
			((EditText) login.findViewById(R.id.password)).setText("secret");
			login.findViewById(R.id.login).performClick();
			JobsTest.waitForLogin(login);
		} finally {
			NovellInHand.auth_url = server;
		}
		assertEquals("Error connecting to Novell authentication server. Are you connected to the internet?",
				JobsTest.text(login, R.id.notice));
	}

	@Test
	public void aSearchOfFewerThanThreeCharactersShowsTheToast() throws Exception {
		refreshedMain();
		// The query has only two characters, so the toast is shown and no search runs.
		Search search = Robolectric.buildActivity(Search.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gu")).setup().get();
		assertEquals("Search strings must be at least 3 characters in length.", ShadowToast.getTextOfLatestToast());
		// The list never gets an adapter, which shows that no results were loaded.
		assertNull(((ListView) search.findViewById(R.id.list_view)).getAdapter());
	}

	@Test
	public void aFailedDownloadIsDroppedWithANoticeAndAConnectionComingBackRestartsTheQueue() throws Exception {
		refreshedMain();
		// An item whose media URL cannot be downloaded, so that the failure path runs.
		FeedItem gone = new FeedItem(0, "Gone", "d", "2013-01-01 00:00:00", null,
				"http://www.feeds.example/media/gone.mp3", 10, "gone", "");
		gone.setEnclosureType("audio/mpeg");
		gone.addCategoryTag("datacenter");
		db().add(gone);
		db().addFeedItemToDownloadQueue(JobsTest.idOf("Gone"));
		runStartedServices();
		assertEquals("The download was not successful. Do you have an SD card installed?", ShadowToast.getTextOfLatestToast());
		// The failed item is dropped from the queue instead of being retried.
		assertEquals(0, db().getFeedItemsFromDownloadQueue().size());

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be restored after the offline part of the
		// test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		db().addFeedItemToDownloadQueue(JobsTest.idOf("Storage Basics"));
		// With no active network, queueing an item starts no download service.
		assertNull(shadowOf((android.app.Application) app()).peekNextStartedService());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is restored and a connectivity broadcast is sent. idle() lets the receiver
		// run, which then starts Downloader for the waiting queue.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
		idle();
		assertEquals(Downloader.class.getName(),
				shadowOf((android.app.Application) app()).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mainRefreshesOnStartOnlyWhenTheLastRefreshIsOverADayOld() {
		logInAsGuest();
		SharedPreferences sp = prefs();
		// 3600000 ms is one hour, which is under a day, so starting the app starts no service.
		sp.edit().putLong("last_refresh", System.currentTimeMillis() - 3600000L).commit();
		startApp();
		assertNull(shadowOf((android.app.Application) app()).getNextStartedService());
		// Two days ago, 2 × 86400000 ms, is more than a day, so starting the app launches
		// FeedDownloader.
		sp.edit().putLong("last_refresh", System.currentTimeMillis() - 2 * 86400000L).commit();
		startApp();
		assertEquals(FeedDownloader.class.getName(),
				shadowOf((android.app.Application) app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resettingAppDataEmptiesTheDatabaseAndTheRefreshTime() throws Exception {
		Main main = refreshedMain();
		// Menu item 1 opens Settings.
		shadowOf(main).clickMenuItem(1);
		com.novell.inhand.activities.Settings settings = openNext(main, com.novell.inhand.activities.Settings.class);
		settings.findViewById(R.id.reset_app_data).performClick();
		assertEquals("Application data has been reset.", ShadowToast.getTextOfLatestToast());
		// After the reset only the Welcome item is left.
		assertEquals(Arrays.asList("Welcome"), titles(db().getAllFeedItems(false)));
		// The default of -1 would show a missing key, so 0 means last_refresh was written back as
		// zero.
		assertEquals(0, prefs().getLong("last_refresh", -1));
	}

	@Test
	public void browseListsOnlyFocusAreasWithItemsAndSourcesThatAreOn() throws Exception {
		refreshedMain();
		// Only focus areas that have items are listed.
		assertEquals(Arrays.asList("Data Center", "Security"), titles(db().getAllFeedCategories("focus_area")));
		db().setConfigFilter("source", "Tech Talk", 0);
		// With Tech Talk switched off, only Video Corner is returned, along with its description.
		List<Category> sources = db().getAllFeeds(true);
		assertEquals(Arrays.asList("Video Corner"), titles(sources));
		assertEquals("Demos and guides.", sources.get(0).getDescription());
	}

	@Test
	public void theRssParserGivesEachItemOnlyItsOwnFieldsAndSkipsWhatItCannotRead() throws Exception {
		startApp();
		List<FeedItem> items = new RSSFeedParser("http://www.feeds.example/feeds/mixed.xml").parse().getFeedItems();
		assertEquals(Arrays.asList("Roundup", "Notes", "Undated"), titles(items));
		// The first item gets its tag plus a second category built from a display name, and it is
		// valid.
		assertEquals("[datacenter, data_center]", items.get(0).getCategories().toString());
		assertTrue(items.get(0).isValid(prefs()));
		FeedItem notes = items.get(1);
		// An item without an enclosure has a null URL, an empty duration and a plain-text
		// description, and it is not valid.
		assertNull(notes.getEnclosureUrl());
		assertEquals("", notes.getEnclosureDuration());
		assertEquals("Notes: a short summary.", notes.getLongDescription());
		assertFalse(notes.isValid(prefs()));
		// An item without a date is parsed but is not valid.
		assertFalse(items.get(2).isValid(prefs()));
	}

	@Test
	public void anOlderInstalledDatabaseIsReplacedByTheShippedOneAndKeepsWhatIsWrittenAfter() throws Exception {
		java.io.File file = app().getDatabasePath("main");
		file.getParentFile().mkdirs();
		// Installs the shipped database asset, changes a title and gives the file schema version
		// 9.
		java.nio.file.Files.copy(app().getAssets().open("main"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null, 0);
		old.execSQL("update feed_items set title = 'Old Welcome'");
		old.setVersion(9);
		old.close();

		// The helper treats version 9 as older and copies the shipped database over it, so the
		// changed title is gone.
		assertEquals(Arrays.asList("Welcome"), titles(db().getAllFeedItems(false)));
		db().add(new FeedItem(0, "Written after", "d", "2013-01-01 00:00:00", null, "http://x/a.mp3", 1, "after", ""));
		db().close();
		// A row written after the upgrade survives close and reopen, so the upgrade does not copy
		// the database again.
		assertEquals(Arrays.asList("Welcome", "Written after"), titles(db().getAllFeedItems(false)));
	}

	@Test
	public void aDetailForAnItemThatIsGoneGoesBackToMainEvenWithAnUploadWaiting() throws Exception {
		refreshedMain();
		// A stored key together with a pending upload item sets up the upload case that the test
		// name describes.
		app().getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE).edit().putString("dropbox_key", "key").commit();
		com.novell.inhand.components.DropboxWrapper.feedItemToBeUploaded = db().getAllFeedItems(false).get(0);
		try {
			// Id 9999 is not in the database, so Detail shows the error toast and opens Main even
			// though an upload is waiting.
			com.novell.inhand.activities.Detail detail = Robolectric.buildActivity(com.novell.inhand.activities.Detail.class,
					new Intent().putExtra("feed_item_id", 9999).putExtra("feed_items_list", new ArrayList<Integer>(Arrays.asList(9999))))
					.setup().get();
			assertEquals("There was an error with that feed item.", ShadowToast.getTextOfLatestToast());
			assertEquals(Main.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// The static pending upload is cleared so that later tests start without one.
			com.novell.inhand.components.DropboxWrapper.feedItemToBeUploaded = null;
		}
	}

	@Test
	public void anAudioItemThatCannotBeOpenedLeavesAPlayerThatStillAnswers() throws Exception {
		Main main = refreshedMain();
		org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
				org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE)); // a released player throws, as on a device
		// Opening this item's media URL throws IOException.
		org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(app(),
				android.net.Uri.parse("http://www.feeds.example/media/identity-practice.mp3")), new java.io.IOException("no connection"));
		com.novell.inhand.activities.Detail detail = JobsTest.detailOf(main, JobsTest.idOf("Identity in Practice"));
		detail.findViewById(R.id.play_button).performClick();
		idle();
		// After the failed open the drawer is hidden and the shared player reports that it is not
		// playing, without throwing.
		assertEquals(View.GONE, detail.findViewById(R.id.drawer).getVisibility());
		assertFalse(NovellInHand.cmp.isPlaying());
		// The shared static player is destroyed so later tests do not inherit it.
		NovellInHand.cmp.destroy();
	}

	@Test
	public void oneDownloaderServiceDownloadsEachItemItIsHanded() throws Exception {
		refreshedMain();
		// A single service instance handles two intents one after the other. The second file is
		// written in full, 4096 bytes.
		Downloader downloader = Robolectric.buildService(Downloader.class).create().get();
		downloader.onHandleIntent(new Intent().setData(android.net.Uri.parse("http://www.feeds.example/media/storage-basics.mp3")));
		downloader.onHandleIntent(new Intent().setData(android.net.Uri.parse("http://www.feeds.example/media/identity-practice.mp3")));
		assertEquals(4096, new java.io.File(downloadPath(), "identity-practice.mp3").length());
	}

	@Test
	public void aSecureDownloadGivesTheStoredCredentialsOnlyToItsOwnHostOverHttps() throws Exception {
		JobsTest.accountMain();
		db().addFeedItemToDownloadQueue(JobsTest.idOf("Roadmap Briefing"));
		runStartedServices();
		// The download for the secure item completes.
		assertEquals(4096, new java.io.File(downloadPath(), "roadmap.mp3").length());
		// After the download, the default Authenticator returns no credentials for a plain http
		// request to the same host on port 80.
		assertNull(java.net.Authenticator.requestPasswordAuthentication("www.feeds.example", null, 80, "http", "feeds", "basic"));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xhdpi")
	public void feedStatusTextIsScaledOnceOnADenseScreen() throws Exception {
		refreshedMain();
		LinearLayout feeds = Robolectric.buildActivity(FeedStatus.class).setup().get().findViewById(R.id.scrollable_inner_layout);
		// At xhdpi the density is 2, so 14sp text gives 28px and 13sp gives 26px. Scaling twice
		// would give 56 and 52, which the 0.5 tolerance rejects.
		assertEquals(14 * 2, ((TextView) feeds.getChildAt(0)).getTextSize(), 0.5);
		assertEquals(13 * 2, ((TextView) ((LinearLayout) feeds.getChildAt(1)).getChildAt(0)).getTextSize(), 0.5);
	}
}
