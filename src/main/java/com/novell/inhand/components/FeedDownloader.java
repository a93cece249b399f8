/*
 * Refreshes the app's feed data in the background. For each login XML URL in the intent it loads
 * the file, collects feed URLs and stores the user status as the app edition. It also rebuilds the
 * focus-area tags, content-type tags and products, clearing those tables only on the first file.
 * It then loads every feed, records its status and source category, and adds its valid items,
 * before pruning old items and rebuilding the config filters and per-product counts. onCreate
 * posts an ongoing notification and sets the syncing flag. onHandleIntent messages arg1 2 at the
 * start, and onDestroy cancels the notification, rotates the refresh timestamps and messages arg1
 * 1.
 */
package com.novell.inhand.components;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.activities.Main;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.Category;
import com.novell.inhand.models.Feed;
import com.novell.inhand.models.FeedItem;
import com.novell.inhand.models.LoginXML;
import com.novell.inhand.models.Product;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/* 
 * The login.xml files as well as the Feeds items are downloaded in this service
 */

public class FeedDownloader extends IntentService {
    /**
     * Intent extra key under which callers pass the Messenger that receives the start and finish
     * messages.
     */
    public static final String ACTIVITY_MESSENGER = "com.novell.inhand.ACTIVITY_MESSENGER";
    /**
     * Same id for notify in onCreate and cancel in onDestroy, so the ongoing notification is
     * removed when the service ends.
     */
    private static final int FEED_REFRESH_ID = 1;
    
	DatabaseHelper db;
	NotificationManager mNotificationManager;
    Context application_context;
    SharedPreferences sp;
	Messenger messenger;
    /**
     * Replaced by each intent's list before use.
     */
    ArrayList<String> login_xml_urls = new ArrayList<String>();
	
    public FeedDownloader() {
        super("FeedDownloader");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Shared preferences and LoginXML go through this application-wide context, so
        // NovellInHand.parent must be set before the service is created.
        application_context = NovellInHand.parent;
        sp = application_context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
        
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(ns);                

        int icon = R.drawable.icon_grayscale;        // icon from resources        
        CharSequence tickerText = "Updating " + NovellInHand.APPLICATION_NAME + " data";              // ticker-text
        long when = System.currentTimeMillis();         // notification time

        Notification notification = new Notification(icon, tickerText, when);
        // Ongoing, so the user cannot dismiss it; it lasts until onDestroy cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        CharSequence contentTitle = NovellInHand.APPLICATION_NAME;  // message title
        CharSequence contentText = "Updating feed data.";      // message text

        Intent notificationIntent = new Intent(this, Main.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(application_context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(FEED_REFRESH_ID,notification);
        
        NovellInHand.is_syncing = true;
    }

    @Override
    public void onHandleIntent(Intent i) { 
        long start_time = new Date().getTime();

        // login_xml_urls is passed in with the Intent
        login_xml_urls = i.getStringArrayListExtra("login_xml_urls");
        Log.v("com.novell.inhand", "login_xml_urls = " + login_xml_urls.toString());
        
        db = DatabaseHelper.getDB(getApplicationContext());
        Bundle extras = i.getExtras();
        // The messenger is only replaced when the intent has extras; otherwise the previous one,
        // kept in the field, is used here and in onDestroy.
        if (null != extras)
            messenger = (Messenger) extras.get(ACTIVITY_MESSENGER);
        if (null != messenger) {
            Message msg = Message.obtain();
            // arg1 2 tells the activity the refresh has started; onDestroy sends 1 when it ends.
            msg.arg1 = 2;
            try {
                messenger.send(msg);
            }
            catch (RemoteException e1) {
                Log.e(this.getClass().getName(), "Exception sending message", e1);
            }
        }
        try {

            List<String> feeds = new ArrayList<String>();
            
            // Counts the login files handled so far; only the first pass (count 0) clears tag and
            // product tables, so later files append to the first file's data.
            int count = 0;
            // loop through the login.xml files, usually only the main one, but potentially more
            for (String login_xml_url : login_xml_urls) {
                LoginXML login_xml = new LoginXML(application_context, login_xml_url);
                login_xml = login_xml.loadFeed();
                 
                // Get the list of the Feeds
                List<String> temp_feeds = login_xml.getFeeds();
                for (String feed : temp_feeds) {
                    Log.v("com.novell.inhand", "adding feed: " + feed);
                    feeds.add(feed);
                }

                // store the app edition, read from the user status
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("app_edition", login_xml.getUserStatus());
                editor.commit();
                
                // The eight language tags take sort positions 0 to 7, and the file's focus-area
                // tags below restart at 0, so both sets share those positions.
                if (count < 1){
                    db.removeFocusAreaTags();
                    db.addFocusAreaTag("Deutsch", "language_de", 0);
                    db.addFocusAreaTag("Espa\u00f1ol", "language_es", 1);
                    db.addFocusAreaTag("Fran\u00e7ais", "language_fr", 2);
                    db.addFocusAreaTag("Italiano", "language_it", 3);
                    db.addFocusAreaTag("Nederlands", "language_du", 4);
                    db.addFocusAreaTag("\u4e2d\u6587(\u7b80\u4f53)", "language_cn", 5);
                    db.addFocusAreaTag("\u65e5\u672c\u8a9e", "language_ja", 6);
                    db.addFocusAreaTag("Portugu\u00eas (Brasil)", "language_pb", 7);
                }
                
                // Add all the focus_area_tags to the database
                int sort_order = 0;
                for (String fat : login_xml.getFocusAreaTags()) {
                    // Each entry is split at the first "##", e.g. "A##b" gives "A" and "b". An
                    // entry without "##" makes substring throw, which ends the whole refresh in
                    // the outer catch.
                    db.addFocusAreaTag(fat.substring(0,fat.indexOf("##")), fat.substring(fat.indexOf("##")+2), sort_order++);
                }

                // Add all the content type tags to the database, so they show up in order
                if (count < 1)
                    db.removeContentTypeTags();
                sort_order = 0;
                for (String ctt : login_xml.getContentTypeTags()) {
                    db.addContentTypeTag(ctt.substring(0,ctt.indexOf("##")), ctt.substring(ctt.indexOf("##")+2), sort_order++);
                }

                if (count < 1)
                    db.removeProducts();
                // Add all the Product data
                for (Product product : login_xml.getProducts()) {
                    db.addProduct(product);
                }
                count++;
            }
            
            logRunningTime(start_time);

            // With no feeds the method returns before any keep flags are reset, leaving existing
            // feed items untouched; onDestroy still stamps the refresh time.
            if (feeds.size() == 0) {
                return;
            }
            // reset the keep flag so we can use it for old feed items
            db.resetKeepFlags();
            logRunningTime(start_time);

            for (String feed_url : feeds) {
                // Status is set to "0" before loading and "1" only after a successful load, so a
                // feed that fails to parse stays at "0".
                db.setFeedStatus(feed_url, Integer.toString(0));
                Feed feed = new Feed(feed_url);
                feed = feed.loadFeed();
                if (null != feed) {
                    db.addSourceCategory(feed.getTitle(),
                                         feed.getDescription(),
                                         feed.getImageUrl(),
                                         feed.getImageFilename(),
                                         feed_url);
                    db.setFeedStatus(feed_url, Integer.toString(1));

                    List<FeedItem> rss_feed_items = feed.getFeedItems();
                    logRunningTime(start_time);

                    // One transaction per feed; only items passing isValid against the preferences
                    // are offered to addIfUnique.
                    db.beginTransaction();
                    // add all the current feed items as we go along to be sure of where we are if it fails
                    for (FeedItem fi : rss_feed_items) {
                        if (fi.isValid(sp)) {
                            db.addIfUnique(fi);
                        }
                    }
                    db.endTransaction();
                }
            }
            
            Log.v("com.novell.inhand", "feed items completely added");
            logRunningTime(start_time);

            // Clean up the database tables
            db.removeOldFeedItems();
            db.resetConfigFilterKeepFlags();  // first reset the keep flags to 0
            List<Category> media_types = db.getAllFeedCategories("media_type",false);
            List<Category> focus_areas = db.getAllFeedCategories("focus_area",false);
            List<Category> sources = db.getAllFeeds(false);
            List<Product> products = db.getAllProducts();
            // Filter rows are created for every media type, focus area and source, each defaulting
            // to enabled (1), inside one transaction.
            db.beginTransaction();
            // create filter rows for all items
            for (Category media_type : media_types) {
                db.createConfigFilter("media_type", media_type.getTitle(), 1);  // 1 = defaults to true
            }
            for (Category focus_area : focus_areas) {
                db.createConfigFilter("focus_area", focus_area.getTitle(), 1);  // 1 = defaults to true
            }
            for (Category feed : sources) {
                db.createConfigFilter("source", feed.getTitle(), 1);  // 1 = defaults to true
            }
            db.endTransaction();
  
            Log.v("com.novell.inhand", "starting product category counts");
            // set the product counts
            for (Product product : products) { 
                db.beginTransaction();
                for (Category media_type : media_types) {
                    db.setMediaTypeProductCount(media_type.getTitle(), product.getTitle());
                }
                for (Category focus_area : focus_areas) {
                    db.setFocusAreaProductCount(focus_area.getTitle(), product.getTitle());
                }
                for (Category feed : sources) {
                    db.setFeedProductCount(feed.getTitle(), product.getTitle());
                } 
                db.endTransaction();
            }

            // Runs after the filters are recreated, so pruning only sees rows from this refresh's
            // rebuild.
            db.removeOldConfigFilters();            
                     
            logRunningTime(start_time);
            db.clearProductsChildrenCount();
            db.setProductsChildrenCount(true); // true for reset
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "FeedDownloader exception thrown: " + e.toString());
            e.printStackTrace();
        }
        logRunningTime(start_time);
    }


    @Override
    public void onDestroy(){    
        super.onDestroy();
        mNotificationManager.cancel(FEED_REFRESH_ID);
        // Read through this service's preference handle, written through NovellInHand.sp: a stored
        // value of T1 becomes previous_refresh and last_refresh becomes now; with none stored,
        // only last_refresh is written.
        Long lastRefreshTime = sp.getLong("last_refresh", 0);
        if (lastRefreshTime != 0)
            NovellInHand.sp.edit().putLong("previous_refresh", lastRefreshTime).commit();
        NovellInHand.sp.edit().putLong("last_refresh", new Date().getTime()).commit();
        if (null != messenger) {
            Message msg = Message.obtain();
            msg.arg1 = 1;
            try {
                messenger.send(msg);
            }
            catch (RemoteException e1) {
                Log.e(this.getClass().getName(), "Exception sending message", e1);
            }
        }
    }
    
    /**
     * Logs milliseconds elapsed since start_time, which onHandleIntent takes once at its start.
     */
    private void logRunningTime(Long start_time) {
        long now_time = new Date().getTime();
        long run_time = now_time - start_time;
        Log.v("com.novell.inhand", "running time = " + Long.toString(run_time));
    }

}
