/*
 * Lists feed categories under three filter tabs: focus area, media type and source. Each tab's
 * callback reloads the list from the database with a fresh adapter. The tab host and the loaded
 * list sit in static fields, so all instances share them. A local "refresh_view" broadcast re-runs
 * whichever tab is active. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.novell.inhand.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.adapters.FeedCategoryAdapter;
import com.novell.inhand.components.CustomTab;
import com.novell.inhand.components.CustomTabHost;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.Category;
import com.normevia.togo.R;

import java.util.List;
import java.util.concurrent.Callable;

public class Browse extends NovellInHand {
	
	/**
	 * Static so that refreshView and other code see the tabs built by the latest onCreate.
	 */
	public static CustomTabHost cth;
	/**
	 * Replaced every time a tab loads, so it always holds the list currently shown.
	 */
	public static List<Category> db_feed_categories;
	public ListView lv;
	FeedCategoryAdapter cat_aa;

	/**
	 * Row layout handed to each new FeedCategoryAdapter.
	 */
	int resID;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
		
        tabView.setCurrentView( R.layout.browse );
		setContentView(tabView.render(1));
		// Stores the rendered tab bar row in NovellInHand's shared static field.
		NovellInHand.tabs = (TableRow) findViewById(NovellInHand.tabBarViewId);

		lv = (ListView) findViewById( R.id.category_list_view );
		lv.setDivider(null);
		
		resID = R.layout.feed_category;

		// A long press on any row opens the same dialog, whatever the position. Returning true
		// marks the long press as handled.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				showDialog(CONTEXT_MENU_ID);
				return true;
			}
			
		});
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.filter_tabs);
		cth = new CustomTabHost( layout );
		cth.add( new CustomTab( this, "Focus Area", new Callable<Integer>() {
			  public Integer call() {
				  showFocusAreaCategories(); 
				  return 1;
				}
			}, false ));
	
		cth.add( new CustomTab( this, "Media Type", new Callable<Integer>() {
			  public Integer call() {
				  showMediaTypeCategories();        
				  return 1;
				}
			}));	
		
		cth.add( new CustomTab( this, "Source", new Callable<Integer>() {
			  public Integer call() {
				  showSourceCategories();        
				  return 1;
				}
			}));
		
		// Index 0 is the "Focus Area" tab, the first one added.
		cth.render(0);
		
		// Reload the active tab whenever a "refresh_view" broadcast arrives
		// while the activity is still running.
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				  new IntentFilter("refresh_view"));
		
	}

	/**
	 * The "message" extra is only logged. Any "refresh_view" broadcast triggers a reload.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    // Get extra data included in the Intent
		    String message = intent.getStringExtra("message");
		    Log.d("receiver", "Browse Got message: " + message);
		    Browse.this.refreshView();

		  }
		};
		
	/**
	 * Calls activate on every tab whose is_active flag is set, so the selected list is rebuilt
	 * from current data.
	 */
	private void refreshView() {
		for (CustomTab ct: cth.custom_tabs) {
			if ( ct.is_active )
				ct.activate();
		}
	}

	public void showMediaTypeCategories() {
		// Each loader fetches the database helper again and builds a new adapter rather than
		// updating the old one.
		db = DatabaseHelper.getDB(context);
		db_feed_categories = db.getAllFeedCategories("media_type");
		
		cat_aa = new FeedCategoryAdapter(this, resID, db_feed_categories, false);
		lv.setAdapter(cat_aa);
		cat_aa.notifyDataSetChanged();
	}
	
	public void showFocusAreaCategories() {
		db = DatabaseHelper.getDB(context);
		db_feed_categories = db.getAllFeedCategories("focus_area");
		cat_aa = new FeedCategoryAdapter(this, resID, db_feed_categories, false);
		lv.setAdapter(cat_aa);
		cat_aa.notifyDataSetChanged();
		
	}
	
	public void showSourceCategories() {
		db = DatabaseHelper.getDB(context);
		// The source tab lists feeds from getAllFeeds(true) instead of categories, and it is the
		// only tab that turns on the adapter's information button.
		db_feed_categories = db.getAllFeeds(true);
		cat_aa = new FeedCategoryAdapter(this, resID, db_feed_categories, false);
		cat_aa.setInformationButton(true);
		lv.setAdapter(cat_aa);
		cat_aa.notifyDataSetChanged();
		
	}
	
	@Override
    protected void onDestroy() {
  	  // Unregisters before the superclass teardown so that no broadcast reaches the activity after
  	  // it is destroyed.
  	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
  	  super.onDestroy();
    }
}
