/*
 * Runs as a queued background service that rebuilds the per-product filter counts in the database
 * while an ongoing notification is shown. onCreate posts the notification and raises
 * NovellInHand.is_syncing. onHandleIntent runs on the service's worker thread, keeps any Messenger
 * passed in the extras and recomputes the counts. onDestroy, called once the queue of intents is
 * empty, removes the notification, lowers the flag and sends the Messenger a message with arg1 set
 * to 1.
 */
package com.novell.inhand.components;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.activities.Main;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.Category;
import com.novell.inhand.models.Product;
import com.normevia.togo.R;

import java.util.Date;
import java.util.List;

public class FiltersCounter extends IntentService
{
	/**
	 * Set from each intent's extras when they are present and kept across intents, so onDestroy
	 * replies only to the last one supplied.
	 */
	Messenger messenger;

	public static final String FILTERS_MESSENGER = "com.novell.inhand.FILTERS_MESSENGER"; 

	DatabaseHelper db;
	Context application_context;
	NotificationManager mNotificationManager; 
	/**
	 * Used by both notify and cancel; the two must pass the same id for the notification to be
	 * removed.
	 */
	private static final int FILTERS_UPDATE_ID = 2;

	public FiltersCounter()
	{
		super("FiltersCounter");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application_context = NovellInHand.parent;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.icon_grayscale;
		CharSequence tickerText = "Applying " + NovellInHand.APPLICATION_NAME + " app filters";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// The ongoing flag keeps the user from clearing the notification while counting runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		CharSequence contentTitle = NovellInHand.APPLICATION_NAME;
		CharSequence contentText = "Applying filters.";
		Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(application_context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(FILTERS_UPDATE_ID, notification);
		NovellInHand.is_syncing = true;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null)
			messenger = (Messenger) extras.get(FILTERS_MESSENGER);

		long start_time = (new Date()).getTime();

		try {
			db = DatabaseHelper.getDB(getApplicationContext());
			// Old counts are removed first so the loops below rebuild them from scratch.
			db.removeOldCategoryCounts();

			List<Category> media_types = db.getAllFeedCategories("media_type");
			List<Category> focus_areas = db.getAllFeedCategories("focus_area");
			List<Category> feeds = db.getAllFeeds(true);

			List<Product> products = db.getAllProducts();

			// One database call is made per product and category pair: 10 products with 3 media
			// types, 4 focus areas and 5 feeds make 10 × 12 = 120 calls.
			for (Product product : products)
			{
				for (Category media_type : media_types)
					db.setMediaTypeProductCount(media_type.getTitle(), product.getTitle());

				for (Category focus_area : focus_areas)
					db.setFocusAreaProductCount(focus_area.getTitle(), product.getTitle());

				for (Category feed : feeds)
					db.setFeedProductCount(feed.getTitle(), product.getTitle());
			}

			db.clearProductsChildrenCount();
			db.setProductsChildrenCount(true);
		}
		catch (Exception e) {
			// Any exception stops the remaining counts but is only printed, so onDestroy still
			// clears the flag and messages the Messenger.
			e.printStackTrace();
		}

		long end_time = (new Date()).getTime();
		// Elapsed wall-clock milliseconds for the whole pass, logged at verbose level.
		long run_time = end_time - start_time;
		Log.v("com.novell.inhand", "run_time = " + Long.toString(run_time));
	}
	
	@Override
	public void onDestroy() {
		mNotificationManager.cancel(FILTERS_UPDATE_ID);
		NovellInHand.is_syncing = false;
		if (messenger != null) {
			Message msg = Message.obtain();
			msg.arg1 = 1;
			try {
				messenger.send(msg);
			} catch (RemoteException e1) {
				Log.e(getClass().getName(), "Exception sending message", e1);
			}
		}
		super.onDestroy();
	}
}
