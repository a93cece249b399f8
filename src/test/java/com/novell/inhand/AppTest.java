/*
 * Shared base for Robolectric tests that drive the app's screens end to end. Before each test,
 * AsyncTasks run on the calling thread and external storage reports as mounted. After each test,
 * the database is closed and static state (the Dropbox wrapper, the local broadcast manager and
 * several app-class fields) is cleared, so the next test starts from a fresh app. The helpers log
 * in by writing preferences, start Main, run the services it starts and follow started screens one
 * at a time.
 */
package com.novell.inhand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.novell.inhand.components.DropboxWrapper;
import com.novell.inhand.helpers.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** What the tests share: the feed server stand-in, the host's part in running services, a clean app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Runs once per test class, before any of its tests.
	 */
	@BeforeClass
	public static void startFeedServer() throws Exception {
		feedserver.FeedServer.start();
	}

	@Before
	public void runTasksInPlace() {
		// Background work runs inside the caller of execute; results are still delivered through
		// the main looper, which is why tests call idle() afterwards.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	@After
	public void resetApp() throws Exception {
		DatabaseHelper.getDB(app()).close();
		// The private static instance field is cleared by reflection so the next test builds a new
		// wrapper.
		Field dropbox = DropboxWrapper.class.getDeclaredField("instance");
		dropbox.setAccessible(true);
		dropbox.set(null, null);
		Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null); // a new process starts with no receivers and no pending broadcasts
		// Static fields keep their values from one test to the next unless they are reset here.
		NovellInHand.filenamesInDropbox = null;
		NovellInHand.cmp = null;
		NovellInHand.tabs = null;
		NovellInHand.is_syncing = false;
		NovellInHand.APPLICATION_DIRECTORY = null;
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static android.content.SharedPreferences prefs() {
		return app().getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
	}

	protected static void logInAsGuest() {
		logIn("guest", "guest");
	}

	protected static void logIn(String username, String password) {
		// Writes the credentials and one business-unit flag straight into the file that prefs()
		// reads, skipping the login screen. commit() has written them by the time it returns.
		prefs().edit().putString("username", username).putString("password", password).putBoolean("bu_suse", true).commit();
	}

	/** Does what the device does with each started service: creates it, delivers its intent, lets its worker finish, destroys it. */
	protected static void runStartedServices() throws Exception {
		Intent intent;
		// Keeps taking started services off the queue until it is empty, including services
		// started by the ones run in this loop.
		for (int started = 0; (intent = shadowOf((android.app.Application) app()).getNextStartedService()) != null; started++) {
			// Caps the loop at 20 services, so a chain of services starting each other fails the
			// test instead of looping forever.
			org.junit.Assert.assertTrue("services keep starting each other", started < 20);
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			// Polls every 50 ms, up to 600 times (30 seconds), for the service to stop itself.
			// After that wait it is destroyed anyway.
			for (int waited = 0; !shadowOf(service.get()).isStoppedBySelf() && waited < 600; waited++) {
				Thread.sleep(50);
			}
			service.destroy();
			// Drains work the service posted to the main looper, such as toasts and broadcasts,
			// before the next service runs.
			idle();
		}
	}

	/** Starts the app as the launcher does. */
	protected static ActivityController<com.novell.inhand.activities.Main> mainScreen;

	protected static com.novell.inhand.activities.Main startApp() {
		// The controller is kept in mainScreen so tests can later pause, resume or destroy Main.
		mainScreen = Robolectric.buildActivity(com.novell.inhand.activities.Main.class).setup();
		idle();
		return mainScreen.get();
	}

	/** A guest with the feeds refreshed, on Main. */
	protected static com.novell.inhand.activities.Main refreshedMain() throws Exception {
		logInAsGuest();
		return refreshedMainForLoggedInUser();
	}

	protected static com.novell.inhand.activities.Main refreshedMainForLoggedInUser() throws Exception {
		com.novell.inhand.activities.Main main = startApp();
		// Clicking the first options-menu item starts the services that the next line runs to fill
		// the home list.
		shadowOf(main).clickMenuItem(0);
		runStartedServices();
		return main;
	}

	protected static android.widget.ListView homeList(com.novell.inhand.activities.Main main) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(com.normevia.togo.R.id.pull_to_refresh_list_view))
				.getRefreshableView();
	}

	protected static void clickTab(Activity screen, int index) {
		((android.widget.LinearLayout) screen.findViewById(com.normevia.togo.R.id.filter_tabs)).getChildAt(index).performClick();
		idle();
	}

	protected static String downloadPath() {
		return prefs().getString("download_path", "");
	}

	/** Opens the screen the last started intent names, as the device would. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> expected) {
		// Each call takes one intent off the shadow's queue, so consecutive calls follow
		// consecutive screens. The asserts fail the test when nothing was started or a different
		// class was.
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertNotNull("no screen was started", next);
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
		idle();
		return controller.get();
	}
}
