/*
 * Drives the main screen and keeps app-wide state in static fields: preferences, database handle,
 * analytics tracker, media player and tab row. Because of this, the static helpers depend on
 * onCreate having set context first. Feed refreshes and filter recounts run as services. They
 * report back through a Messenger wrapping activity_indicator_handler, which shows or removes the
 * header spinner and broadcasts a local "refresh_view" intent. Downloads go one queue item at a
 * time: checkDownloadQueue starts the Downloader service, and its replies reach the static
 * handler, which updates the database queue, the downloads badge and the queue adapter.
 */
package com.novell.inhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.novell.inhand.activities.About;
import com.novell.inhand.activities.BUSelection;
import com.novell.inhand.activities.Settings;
import com.novell.inhand.adapters.FeedItemAdapter;
import com.novell.inhand.components.CustomMediaPlayer;
import com.novell.inhand.components.Downloader;
import com.novell.inhand.components.DropboxWrapper;
import com.novell.inhand.components.FeedDownloader;
import com.novell.inhand.components.FiltersCounter;
import com.novell.inhand.components.IconContextMenu;
import com.novell.inhand.components.RatingDialog;
import com.novell.inhand.components.TabView;
import com.novell.inhand.components.TabbarView;
import com.novell.inhand.helpers.AuthenticationHelper;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NovellInHand extends Activity {
    /**
     * Gates the BugSense session started in onCreate.
     */
    public static final boolean DEBUG_MODE = true;

    /**
     * View id given to the spinner that showActivityIndicator adds to the header.
     */
    private static final int ACTIVITY_INDICATOR_ID = 11;

	/**
	 * Both point at the latest created instance of this activity; the static helpers below use
	 * context for services, toasts and the database.
	 */
	public static Context context;
	public static Activity parent;

	/**
	 * Filled once in onCreate, only while still null, so a re-created activity keeps the first
	 * values.
	 */
	public static String APPLICATION_NAME = null;
	public static String APPLICATION_DIRECTORY = null;
	public static String PACKAGE_NAME = null;
	public static String FEEDBACK_EMAIL = null;

	public static GoogleAnalytics googleAnalytics;
	public static Tracker googleTracker;

	public static Resources res;

	public static Intent download_intent;
	public static Intent feed_downloader_intent;
	public static Intent filters_updater_intent;
	public static DatabaseHelper db;
	public static PullToRefreshListView pullToRefreshListView;

	public static boolean isKindle;

	public static String guest_url = "http://www.feeds.example/mobile/feed.php";
	public static String auth_url = "https://auth.feeds.example/ssecure/mobile/feed.php";

	public static String Novell_guest_login_xml = "http://www.feeds.example/mobile/feed-novell.php";
	public static String SUSE_guest_login_xml = "http://www.feeds.example/mobile/feed-suse.php";
	public static String NetIQ_guest_login_xml = "http://www.feeds.example/mobile/feed-netiq.php";

	public static String Novell_auth_login_xml = "https://auth.feeds.example/ssecure/mobile/feed-novell.php";
	public static String SUSE_auth_login_xml = "https://auth.feeds.example/ssecure/mobile/feed-suse.php";
	public static String NetIQ_auth_login_xml = "https://auth.feeds.example/ssecure/mobile/feed-netiq.php";
    public static String TrainingServices_auth_login_xml = "https://auth.feeds.example/ssecure/mobile/feed-lc.php";

	public static String STORE_TYPE = "Google";

	/**
	 * Rebuilt from scratch on each refreshFeeds call and passed to the feed download service.
	 */
	public ArrayList<String> login_xml_urls = new ArrayList<String>();

	public String login_xml;

	public static SharedPreferences sp;

	/**
	 * Read from the "config_filters" preference in onCreate.
	 */
	public boolean config_filters;

	public TabView tabView;

	/**
	 * Saved in onPause so onResume can reopen or close the player drawer to match.
	 */
	public static boolean drawer_is_open;

	/**
	 * Checked by refreshFeeds and onResume; hideActivityIndicator resets it to false.
	 */
	public static boolean is_syncing;

    /**
     * Feed item last loaded by the context menu, kept static so the rating dialog can reach it.
     */
    public static FeedItem fi;

	public AuthenticationHelper auth;

	/*
	 * Dialog id of the rating dialog. It is incremented each time the rating
	 * dialog is created, so every request builds a fresh dialog.
	 */
	public static int RATE_MENU_ID = 2;

	/* IconContextMenu */
	public IconContextMenu iconContextMenu = null;
	public RatingDialog rateContextMenu = null;
	/**
	 * Action ids passed to iconContextMenu.addItem and matched in its click listener; only the
	 * first three are added.
	 */
	public final int MENU_ITEM_1_ACTION = 1;
	public final int MENU_ITEM_2_ACTION = 2;
	public final int MENU_ITEM_3_ACTION = 3;
	public final int MENU_ITEM_4_ACTION = 4;

	/**
	 * Database id of the item that the context menu actions work on.
	 */
	public static int active_feed_item;

	/**
	 * Tab bar row found by tabBarViewId in onResume; the badge setters skip all view work while it
	 * is null.
	 */
	public static TableRow tabs;

	public static int downloadsBadgeCount = 0;
	public static int playlistsBadgeCount = 0;

	// Media Player UI
	public static String playing_asset_title;
	/**
	 * Reset to zero in each onCreate.
	 */
	public static int number_media_attempt;
	public static CustomMediaPlayer cmp;
	public static Button player_toggle_button;
	public static SeekBar seekbar;
	public static TextView player_padding;

	/**
	 * View id used to find the tab bar row in onResume.
	 */
	public static int tabBarViewId = 0x21;

	public static SlidingDrawer drawer;
 
	public static DropboxWrapper dropboxWrapper;
	/**
	 * While either flag is true, checkDropboxQueue starts no upload; onResume clears the linking
	 * flag.
	 */
	public static boolean dropbox_is_uploading = false;
	public static boolean dropboxIsLinking = false;
	public static FeedItemAdapter download_queue_aa;

	/**
	 * Cached list of file names, fetched only while null.
	 */
	public static List<String> filenamesInDropbox;

	public static boolean showSplash = true;

	private static final int MENU_REFRESH = 0;
	private static final int MENU_SETTINGS = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_ACCOUNT = 3;
	public static int productSortOrder = 0;

	public static RelativeLayout active_header;
	public static ProgressBar download_progressbar;

	/**
	 * A long press on any row opens the icon context menu dialog; returning true consumes the
	 * event.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickHandler = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showDialog(CONTEXT_MENU_ID);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Width and density are read before super.onCreate because setTheme only takes effect when
		// it is called before the activity builds its views.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		if (PACKAGE_NAME == null) {
			PACKAGE_NAME = NovellInHand.this.getApplicationContext().getPackageName();
		}

		if (APPLICATION_NAME == null) {
			APPLICATION_NAME = getResources().getString(R.string.app_name);
		}

		if (APPLICATION_DIRECTORY == null) {
			// Spaces are removed to form the storage folder name, e.g. "My App" becomes "MyApp".
			APPLICATION_DIRECTORY = APPLICATION_NAME.replace(" ", "");
		}

		if (FEEDBACK_EMAIL == null) {
			FEEDBACK_EMAIL = "feedback@mobile-app.example";
			if (PACKAGE_NAME.equals("com.novell.training")) {
				FEEDBACK_EMAIL = "training-feedback@mobile-app.example";
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A default-density screen (160 dpi) wider than 550 pixels gets the tablet theme. For
		// example, 160 dpi and 600 px sets isKindle and TabletTheme, while 240 dpi at the same
		// width does not.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT && width > 550) {
			isKindle = true;
			setTheme(R.style.TabletTheme);
		}

		super.onCreate(savedInstanceState);

		context = this;
		parent = this;

		res = getResources();

		if (DEBUG_MODE) {
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		}

		googleAnalytics = GoogleAnalytics.getInstance(getApplicationContext());

		// The tracker id is chosen by the running package name, with the first value as the
		// fallback for any other package.
		String trackerId = "UA-00000000-2"; // In Hand default tracking number
		if (PACKAGE_NAME.equals("com.normevia.togo")) {
			trackerId = "UA-00000000-3";
		} else if (PACKAGE_NAME.equals("com.netiq.inhand")) {
			trackerId = "UA-00000000-4";
		} else if (PACKAGE_NAME.equals("com.novell.training")) {
			trackerId = "UA-00000000-5";
		}

		googleTracker = googleAnalytics.getTracker(trackerId);

		auth = new AuthenticationHelper(context);

		
		tabProvider = new TabbarView(this);
		tabView = tabProvider.getTabHost("main");

		sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);

		// A download folder under external storage is written only when none is stored yet, so a
		// path the user chose is kept.
		if (sp.getString("download_path", "").equals("")) {
			String path = Environment.getExternalStorageDirectory() + "/" + APPLICATION_DIRECTORY + "/";
			sp.edit().putString("download_path", path).commit();
		}

		config_filters = sp.getBoolean("config_filters", false);
		number_media_attempt = 0;
		rateContextMenu = new RatingDialog(context, this, RATE_MENU_ID);
		iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
		iconContextMenu.addItem(res, "Share", R.drawable.icon_share, MENU_ITEM_1_ACTION);
		iconContextMenu.addItem(res, "Rate This", R.drawable.icon_favorite, MENU_ITEM_2_ACTION);
		iconContextMenu.addItem(res, "Feedback", R.drawable.icon_feedback, MENU_ITEM_3_ACTION);

		// Each action reloads the item for active_feed_item from the database before using it.
		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(int menuItemId) {
				db = DatabaseHelper.getDB(NovellInHand.this.context);
				switch (menuItemId) {
				case MENU_ITEM_1_ACTION:
					fi = db.getFeedItemById(active_feed_item);
					String url = fi.getGuid();
					// Share sends the title as subject and a body with the title, the guid as link
					// and the description, with an empty recipient.
					sendEmail("", fi.getTitle(), "Hi there,\n\nI found this asset on the " + APPLICATION_NAME
							+ " mobile app useful and thought you might useful as well.\n\n" + fi.getTitle() + "\n"
							+ url + "\n\n" + fi.getDescription());
					break;

				case MENU_ITEM_2_ACTION:

					fi = db.getFeedItemById(active_feed_item);
					// fi is set first so the rating dialog built for this id can read the item.
					showDialog(RATE_MENU_ID);

					break;

				case MENU_ITEM_3_ACTION:

					fi = db.getFeedItemById(active_feed_item);

					String url_feedback = fi.getGuid();

					Intent i_feedback = new Intent(Intent.ACTION_VIEW);
					Uri feedback_uri = Uri.parse(url_feedback);
					i_feedback.setData(feedback_uri);
					// The headers extra is the stock browser's, so the credentials are handed to it alone.
					Intent browser = new Intent(i_feedback).setPackage("com.android.browser");

					// The stock browser is used only for https links whose host matches a feed
					// auth host, and only when that browser is installed. It then gets a Basic
					// Authorization header built from the stored username and password. Any other
					// link opens in whatever app handles ACTION_VIEW, without the header.
					if (isAuthFeedUri(feedback_uri) && browser.resolveActivity(getPackageManager()) != null) {
						i_feedback = browser;
						String stored_username = sp.getString("username", null);
						String stored_password = sp.getString("password", null);

						Bundle bundle = new Bundle();
						String encoded = Base64.encodeToString((stored_username + ":" + stored_password).getBytes(), Base64.DEFAULT);
						bundle.putString("Authorization", "Basic " + encoded);
						
						i_feedback.putExtra("com.android.browser.headers", bundle);
					}

					startActivity(i_feedback);
					break;
				}
			}
		});

		player_toggle_button = (Button) findViewById(R.id.pause_play);

		// When any connectivity change reports a connected network, the download queue is checked
		// so queued items resume.
		connectivity_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (ni.isConnected()) {
                    checkDownloadQueue();
                }
			}
		};

		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on this activity and unregistered in onDestroy.
		context.registerReceiver(connectivity_receiver, intent_filter);

		dropboxWrapper = new DropboxWrapper(context);
	}

	private BroadcastReceiver connectivity_receiver;

	/**
	 * Accepts only https URIs with a host, and compares that host, ignoring case, with the hosts
	 * of five candidates: auth_url and customFeedAuthUrl for four units. Paths are not compared,
	 * so any path on a matching host passes. A custom auth URL in preferences can change which
	 * hosts match.
	 */
	private boolean isAuthFeedUri(Uri uri) {
		if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
			return false;
		}
		String[] authUrls = { auth_url, customFeedAuthUrl("novell"), customFeedAuthUrl("suse"),
				customFeedAuthUrl("netiq"), customFeedAuthUrl("training") };
		for (String authUrl : authUrls) {
			String host = Uri.parse(authUrl).getHost();
			if (host != null && host.equalsIgnoreCase(uri.getHost())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before starting, it checks that at least one activity can take a message/rfc822 send intent;
	 * if none can, it shows a dismissable alert instead.
	 */
	private void sendEmail(String to, String subject, String msg) {
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, msg);

		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		boolean isAvailable = list.size() > 0;

		if (isAvailable) {
			startActivity(i);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle("Unable to send email");
			alertDialog.setMessage("No application found to send emails. Please download an email client.");
			alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
		}
	}

	ProgressBar activity_indicator;

	/**
	 * Each call adds a new small spinner to the header's right side; hideActivityIndicator removes
	 * them all. Margins convert dp to pixels by density with +0.5 rounding: at density 1.5, 13 dp
	 * gives 20 px and 48 dp gives 72 px.
	 */
	public void showActivityIndicator() {
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		activity_indicator = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		// Remembered so hideActivityIndicator removes spinners from the same header.
		active_header = header;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		final float scale = NovellInHand.this.getResources().getDisplayMetrics().density;
		int top_margin = (int) (13 * scale + 0.5f);
		int right_margin = (int) (48 * scale + 0.5f);
		lp.setMargins(0, top_margin, right_margin, 0);
		activity_indicator.setLayoutParams(lp);
		activity_indicator.setId(NovellInHand.ACTIVITY_INDICATOR_ID);
		header.addView(activity_indicator);
	}

	/**
	 * Clears is_syncing and ends the pull-to-refresh animation. It updates the "Last Refresh"
	 * label from the stored "last_refresh" time, then strips every ProgressBar from the header,
	 * including ones it did not add.
	 */
	public void hideActivityIndicator() {
		is_syncing = false;

		if (pullToRefreshListView != null) {
			pullToRefreshListView.onRefreshComplete();
		}

		Long lastRefreshTime = sp.getLong("last_refresh", 0);
		TextView lastRefreshTimeText = (TextView) findViewById(R.id.lastRefreshTime);

		if (lastRefreshTimeText != null) {
			lastRefreshTimeText.setText("Last Refresh: " + getTimeDistance(lastRefreshTime));
		}

		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);

		if (active_header != null) {
			header = active_header;
		}

		int header_view_count = header.getChildCount();

		// Walks children from last to first so removing a view does not shift the indexes still to
		// be visited.
		for (int i = header_view_count - 1; i >= 0; i--) {
			View v = header.getChildAt(i);

			if (v instanceof ProgressBar) {
				header.removeView(v);
			}

			if (activity_indicator != null) {
				header.removeView(activity_indicator);
			}
		}
	}

	/**
	 * Receives messages from the feed and filter services through their Messenger. An arg1 of 2
	 * shows the spinner; any other value hides it and broadcasts a view refresh.
	 */
	public Handler activity_indicator_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 2) {
				showActivityIndicator();
			} else {
				hideActivityIndicator();
				sendRefreshViewMessage();
			}
		}
	};

	// Broadcasts that the feed data was refreshed so the views can reload.

	private void sendRefreshViewMessage() {
		Log.d("sender", "Broadcasting message");
		// The toast is shown on every refresh message, including ones that come after a filter
		// recount.
		Toast.makeText(context, "Feed data has been refreshed.", Toast.LENGTH_LONG).show();
		Intent intent = new Intent("refresh_view");
		intent.putExtra("message", "Data refreshed, refresh the view.");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Takes a View so it fits the layout onClick handler form; it reads cmp without a null check.
	 */
	public void toggleMediaPlayer(View v) {
		player_toggle_button = (Button) findViewById(R.id.pause_play);
		cmp.toggle();
	}

	public void goBack30Seconds(View v) {
		cmp.goBack30Seconds();
	}

	public static final int CONTEXT_MENU_ID = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialogs are built on demand when showDialog is first called with one of these ids.
		if (id == CONTEXT_MENU_ID) {
			dialog = iconContextMenu.createMenu(null);
		} else if (id == RATE_MENU_ID) {
			RATE_MENU_ID++;
			dialog = rateContextMenu.createMenu(null);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);

		download_progressbar = (ProgressBar) findViewById(R.id.download_progressbar);
		auth = new AuthenticationHelper(context);

		if (auth.isLoggedIn()) {
			if (filenamesInDropbox == null) {
				filenamesInDropbox = dropboxWrapper.getFilenamesInDropbox();
			}
		} else {
			Intent i = new Intent(getApplicationContext(), BUSelection.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (cmp != null) {
			cmp.stopProgressThread();
		}

		if (drawer != null && drawer.isOpened()) {
			drawer_is_open = true;
		} else {
			drawer_is_open = false;
		}

		if (tabView != null) {
			tabView.clearSelectedTabs();
		}
		System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (cmp != null && cmp.getMediaType().equals("audio")) {
			cmp.createProgressThread();
			cmp.setParentActivity(this);

			TextView asset_title = (TextView) findViewById(R.id.asset_title);
			asset_title.setText(playing_asset_title);

			seekbar = (SeekBar) findViewById(R.id.seekbar);
			drawer = (SlidingDrawer) findViewById(R.id.drawer);
			drawer.setVisibility(View.VISIBLE);
			player_padding = (TextView) parent.findViewById(R.id.player_padding);

			if (player_padding != null && player_padding.getVisibility() == View.GONE) {
				player_padding.setVisibility(View.VISIBLE);
			}

			if (drawer_is_open) {
				drawer.open();
			} else {
				drawer.close();
			}

			Button play_button = (Button) findViewById(R.id.pause_play);

			if (cmp.isPlaying()) {
				play_button.setBackgroundResource(R.drawable.player_button_pause);
			} else {
				play_button.setBackgroundResource(R.drawable.player_button_play);
			}
		}

		// The tab row must be found before the badge updates, which do nothing while it is null.
		tabs = (TableRow) findViewById(NovellInHand.tabBarViewId);

		updatePlaylistsBadge();
		updateDownloadsBadge();

		SharedPreferences pref = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		// The flag is cleared before the recount service starts, so one change to the filters
		// triggers one recount.
		boolean filters_changed = pref.getBoolean("filters_changed", false);

		// runs the filter count refresh whenever the filters were toggled.
		if (filters_changed) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("filters_changed", false);
			editor.commit();
			showActivityIndicator();
			filters_updater_intent = new Intent(context, FiltersCounter.class);
			filters_updater_intent.putExtra(FiltersCounter.FILTERS_MESSENGER, new Messenger(activity_indicator_handler));
			context.startService(filters_updater_intent);
		}

		// The spinner is hidden only when neither a sync nor a recount is running. Otherwise
		// hiding here would remove the spinner shown for the recount just started.
		if (is_syncing) {
			showActivityIndicator();
		} else if (!filters_changed) {
			hideActivityIndicator();
		}

		// Reloads the wrapper, fetches Dropbox file names only once, and clears the linking flag
		// after handling auth so checkDropboxQueue may upload again.
		dropboxWrapper = DropboxWrapper.getInstance(context);

		if (filenamesInDropbox == null) {
			filenamesInDropbox = dropboxWrapper.getFilenamesInDropbox();
		}

		dropboxWrapper.handleDropboxAuth();
		dropboxIsLinking = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		int groupId = 0;
		int menuItemOrder = Menu.NONE;

		menu.add(groupId, MENU_REFRESH, menuItemOrder, "Refresh");
		menu.add(groupId, MENU_SETTINGS, menuItemOrder, "Settings");
		menu.add(groupId, MENU_ABOUT, menuItemOrder, "About");
		menu.add(groupId, MENU_ACCOUNT, menuItemOrder, "Logout");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent i;

		switch (item.getItemId()) {
		case MENU_REFRESH:
			refreshFeeds();
			break;

		case MENU_SETTINGS:
			i = new Intent(context, Settings.class);
			startActivity(i);
			break;

		case MENU_ABOUT:
			i = new Intent(context, About.class);
			startActivity(i);
			break;

		case MENU_ACCOUNT:
			AuthenticationHelper auth = new AuthenticationHelper(context);
			auth.logout();

			i = new Intent(context, BUSelection.class);
			startActivity(i);

			break;
		}

		return true;
	}

	/**
	 * If none of the three unit flags is set, the first one is turned on, so the URL list is never
	 * empty. Guests get guest feed URLs and logged-in users get auth URLs, added in a fixed order.
	 * For example, a guest with the second and third flags set gets two URLs. The list is always
	 * rebuilt, but the service starts only when no sync is running.
	 */
	public void refreshFeeds() {
		// This local copy hides the static sp field for the rest of the method.
		SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);

		if (!sp.getBoolean("bu_novell", false) && !sp.getBoolean("bu_suse", false) && !sp.getBoolean("bu_netiq", false)) {
			sp.edit().putBoolean("bu_novell", true).commit();
		}
		login_xml_urls = new ArrayList<String>();

		if (auth.isGuest()) {
			if (sp.getBoolean("bu_novell", false)) {
				login_xml_urls.add(Novell_guest_login_xml);
			}
			if (sp.getBoolean("bu_suse", false)) {
				login_xml_urls.add(SUSE_guest_login_xml);
			}
			if (sp.getBoolean("bu_netiq", false)) {
				login_xml_urls.add(NetIQ_guest_login_xml);
			}
		} else {
			if (sp.getBoolean("bu_novell", false)) {
				login_xml_urls.add(customFeedAuthUrl("novell"));
			}
			if (sp.getBoolean("bu_suse", false)) {
				login_xml_urls.add(customFeedAuthUrl("suse"));
			}
			if (sp.getBoolean("bu_netiq", false)) {
				login_xml_urls.add(customFeedAuthUrl("netiq"));
			}
		}

		Log.v("com.novell.inhand", "login_xml_urls = " + login_xml_urls.toString());

		if (!is_syncing) {

			Toast.makeText(context, "Refreshing feed.", Toast.LENGTH_SHORT).show();

			showActivityIndicator();

			feed_downloader_intent = new Intent(context, FeedDownloader.class);
			feed_downloader_intent.putStringArrayListExtra("login_xml_urls", login_xml_urls);
			feed_downloader_intent.putExtra(FeedDownloader.ACTIVITY_MESSENGER, new Messenger(activity_indicator_handler));
			context.startService(feed_downloader_intent);
		}
	}

	/**
	 * Returns the default auth feed URL for the unit string. The custom URL from
	 * "feed_custom_auth_url" replaces it only when it is non-empty and the running package matches
	 * that unit's package check. A unit string other than the three compared falls through to the
	 * final default.
	 */
	private String customFeedAuthUrl(String businessUnit) {
		SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		String customUrl = sp.getString("feed_custom_auth_url", null);
		Boolean useCustom = customUrl != null && customUrl.length() > 0;

		if (businessUnit.equals("suse")) {
			if (PACKAGE_NAME.equals("com.normevia.togo") && useCustom) {
				return customUrl;
			}

			return SUSE_auth_login_xml;
		} else if (businessUnit.equals("netiq")) {
			if (PACKAGE_NAME.equals("com.netiq.inhand") && useCustom) {
				return customUrl;
			}

			return NetIQ_auth_login_xml;
		} else if (businessUnit.equals("training")) {
			if (PACKAGE_NAME.equals("com.novell.training") && useCustom) {
				return customUrl;
			}

			return TrainingServices_auth_login_xml;
		}

		if (PACKAGE_NAME.equals("com.novell.inhand") && useCustom) {
			return customUrl;
		}

		return Novell_auth_login_xml;
	}

	public void search(View v) {
		onSearchRequested();
	}

	/**
	 * Starts the Downloader for the top queued item only when a network record exists. Its result
	 * comes back to the static handler through a Messenger. An empty queue only resets the
	 * downloads badge to zero.
	 */
	public static void checkDownloadQueue() {
		db = DatabaseHelper.getDB(context);
		if (db.getFeedItemsFromDownloadQueue().size() > 0) {
			setDownloadsBadge(db.getFeedItemsFromDownloadQueue().size());

			FeedItem download_feed_item = db.getTopItemFromDownloadQueue();

			if (download_feed_item != null && isNetworkAvailable(context)) {
				db.setDownloadQueueActive();

				download_intent = new Intent(context, Downloader.class);
				download_intent.setData(Uri.parse(download_feed_item.getEnclosureUrl()));
				download_intent.putExtra(Downloader.EXTRA_MESSENGER, new Messenger(handler));
				context.startService(download_intent);
			}
		} else {
			setDownloadsBadge(0);
		}
	}

	/**
	 * Starts at most one Dropbox upload, of the first pending item, and only when no upload or
	 * linking is in progress. The download queue is checked in every case.
	 */
	public static void checkDropboxQueue() {
		db = DatabaseHelper.getDB(context);

		List<FeedItem> db_feed_items = db.getDownloadsForDropbox();

		Log.v("com.novell.inhand", "size of db_feed_items = " + Integer.toString(db_feed_items.size()));

		if (!dropbox_is_uploading && db_feed_items.size() > 0 && !dropboxIsLinking) {
			dropboxWrapper.uploadFileToDropbox(db_feed_items.get(0));
		}

		checkDownloadQueue();
	}

	/**
	 * Treats the tab row child at index 3 as the downloads tab and index 2 as the playlists tab.
	 * Index 3 is removed first so index 2 still points at playlists. Both cached views are nulled
	 * so getView builds them again with the new count, and they are added back in the same order.
	 */
	public static void setPlaylistsBadge(int count) {
		playlistsBadgeCount = count;
		TableRow tabs = NovellInHand.tabs;

		if (tabs != null) {
			tabs.removeViewAt(3);

			TabbarView.downloadsTab.view = null;
			tabs.removeViewAt(2);

			TabbarView.playlistsTab.view = null;

			TabbarView.playlistsTab.badgeCount = count;

			tabs.addView(TabbarView.playlistsTab.getView(), TabView.pCol);
			tabs.addView(TabbarView.downloadsTab.getView(), TabView.pCol);
		}

	}

	/**
	 * Sets the playlists badge to the number of new items in the playlist.
	 */
	public static void updatePlaylistsBadge() {
		db = DatabaseHelper.getDB(context);
		List<FeedItem> feedItems = db.getNewFeedItemsFromPlaylist();
		NovellInHand.setPlaylistsBadge(feedItems.size());
	}
	
	/**
	 * Rebuilds only the downloads tab at index 3 so its badge shows the new count.
	 */
	public static void setDownloadsBadge(int count) {
		downloadsBadgeCount = count;
		TableRow tabs = NovellInHand.tabs;

		if (tabs != null) {
			tabs.removeViewAt(3);

			TabbarView.downloadsTab.view = null;
			TabbarView.downloadsTab.badgeCount = count;

			tabs.addView(TabbarView.downloadsTab.getView(), TabView.pCol);
		}
	}

	public static void updateDownloadsBadge() {
		db = DatabaseHelper.getDB(context);
		List<FeedItem> feedItems = db.getFeedItemsFromDownloadQueue();
		NovellInHand.setDownloadsBadge(feedItems.size());
	}
	
	/**
	 * Returns true whenever an active network record exists; its connected state is not checked.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return !(ni == null);
	}

	/**
	 * Nulls the intent after stopping, so a second call does nothing until a new download starts.
	 */
	public static void stopDownloadService() {
		if (download_intent != null) {
			context.stopService(download_intent);
			download_intent = null;
		}
	}

	/**
	 * If the database marks the item downloaded but its file is missing, the item is put back in
	 * the download queue and no player is made. Otherwise any existing player is destroyed first,
	 * so one static player exists at a time.
	 */
	public static void playAsset(int id) {
		db = DatabaseHelper.getDB(context);
		boolean is_marked_downloaded = db.isMarkedAsDownloaded(id);

		if (is_marked_downloaded && !NovellInHand.feedItemIsDownloaded(id)) {
			Toast.makeText(context, "File not found. Adding to download queue.", Toast.LENGTH_LONG).show();

			db = DatabaseHelper.getDB(context);
			db.removeFromDownloads(id);
			db.addFeedItemToDownloadQueue(id);
		} else if (cmp == null) {
			cmp = new CustomMediaPlayer(parent, context, id);
		} else {
			cmp.destroy();
			cmp = new CustomMediaPlayer(parent, context, id);
		}
	}

	/**
	 * Looks in the app's private files directory; any exception yields false.
	 */
	public static boolean fileExists(String _filename) {
		boolean exists = false;
		try {
			File file = context.getFileStreamPath(_filename);
			exists = file.exists();
		} catch (Exception ex) {
		}
		return exists;
	}

	/**
	 * Looks for the item's file in the download path when external storage is mounted, otherwise
	 * in the app cache directory. The item being downloaded right now always counts as not
	 * downloaded. A zero-length file is deleted and reported missing. Any exception yields false,
	 * including the one thrown when no item has that id.
	 */
	public static boolean feedItemIsDownloaded(int _id) {
		boolean is_downloaded = false;
		// first check external storage for file
		File cacheDir;
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			String path = sp.getString("download_path", "");

			if (path.equals("")) {
				path = Environment.getExternalStorageDirectory() + "/" + APPLICATION_DIRECTORY + "/";
			}

			cacheDir = new File(path);

		} else {
	        cacheDir = context.getCacheDir();
	    }
		
		FeedItem fi;
		db = DatabaseHelper.getDB(context);
		
		fi = db.getFeedItemById(_id);

		//Compare this feed item to the one that's currently being downloaded in the downloader
		//If so, return "false"
		if (_id != Downloader.currentlyDownloadingId) {
			try {
				File file = new File(cacheDir, getFilename(fi.getEnclosureUrl()));

				if (file.exists() && file.length() == 0) {
					file.delete();
				}

				is_downloaded = file.exists();
			} catch (Exception ex) {
			}
		}
		return is_downloaded;
	}

	/**
	 * Ignored while the download progress bar is not on screen.
	 */
	public static void publishProgress(int progress) {
		if (download_progressbar != null) {
			download_progressbar.setProgress(progress);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		db = DatabaseHelper.getDB(context);
	}

	/**
	 * Returns the text after the last slash: "a/b/c.mp3" gives "c.mp3". With no slash, lastIndexOf
	 * gives -1, so the whole string is returned.
	 */
	public static String getFilename(String _full_path) {
		return _full_path.substring(_full_path.lastIndexOf("/") + 1);
	}

	/**
	 * Receives Downloader results. Success moves the item to completed downloads under its file
	 * name. A thrown error drops the item from the queue. A cancel moves the queue's item to the
	 * bottom. Each case then refreshes the badge and refills the queue adapter from the database
	 * if one is attached.
	 */
	public static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String enclosure_url = b.getString("enclosure_url");
			int fi_id = b.getInt("fi_id");
			String filename = getFilename(enclosure_url);
			boolean download_success = b.getBoolean("download_success");
			boolean did_throw_error = b.getBoolean("did_throw_error");

			if (download_success) {

				db = DatabaseHelper.getDB(context);
				db.moveToCompletedDownloads(fi_id, filename);
			} else {
				db = DatabaseHelper.getDB(context);

				if (did_throw_error) {
					Toast.makeText(context, "The download was not successful. Do you have an SD card installed?",
							Toast.LENGTH_LONG).show();
					db.removeFromDownloadQueue(fi_id);
				} else {
					Toast.makeText(context, "Download canceled", Toast.LENGTH_SHORT).show();
					db.moveToBottomOfDownloadQueue();
				} 

				db = DatabaseHelper.getDB(context);
			}

			NovellInHand.updateDownloadsBadge();
			db = DatabaseHelper.getDB(context);
			List<FeedItem> db_feed_items = db.getFeedItemsFromDownloadQueue();
			if (download_queue_aa != null) {
				download_queue_aa.clear();

				for (FeedItem fi : db_feed_items) {
					download_queue_aa.add(fi);
				}

				// notify that the data changed
				download_queue_aa.notifyDataSetChanged();
			}
		}

	};

	public TabbarView tabProvider;

	/**
	 * Creates the shared preferences lazily from the same file onCreate uses, so static code can
	 * call it before any activity exists.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		if (sp == null) {
			sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		}
		return sp;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		unregisterReceiver(connectivity_receiver);
		db = null;
	}
	
	/**
	 * Divides the byte count by 2^30 after scaling by 100, then prints hundredths as a decimal:
	 * 1610612736 bytes gives 150 hundredths, printed as "1.5".
	 */
	public static String humanReadableGigabytes(long f) {
		double d = Math.round(f * 100 / 1073741824L) / 100.0;
		return String.valueOf(d);
	}
	
	/**
	 * A stored time of 0 means no refresh ever happened. Otherwise elapsed whole seconds pick the
	 * unit: under 60 is "Just now" (also for future times), 90 s gives "1 minute ago", 7200 s
	 * gives "2 hours ago" and 172800 s gives "2 days ago".
	 */
	public String getTimeDistance (long agoTime) {
        String s;
        if (agoTime == 0) {
            s = "Never";
        } else {
            long currentTime = (new Date()).getTime();
            long timeDifference = (currentTime - agoTime) / 1000;
            if (timeDifference< 60) {
                s = "Just now";
            } else if (timeDifference < 3600) {
                s = Long.toString(timeDifference / 60) + (timeDifference / 60 != 1 ? " minutes ago" : " minute ago") ;
            } else if (timeDifference < 86400) {
                s = Long.toString(timeDifference / 3600) + (timeDifference / 3600 != 1 ? " hours ago" : " hour ago");
            } else {
                s = Long.toString(timeDifference / 86400) + (timeDifference / 86400 != 1 ? " days ago" : " day ago");
            }
        }
        return s;
    }
}
