/*
 * Runs the main screen, which shows either stored feed items in a pull-to-refresh list or product
 * categories in a plain list. Two filter tabs switch between them, and their callables call
 * showAllFeedItems and showProducts. Feeds are refreshed right after a login, on a normal start
 * when the last refresh is over a day old, on a pull, and on any "refresh_view" local broadcast
 * except the data-refreshed message, which only re-activates the active tab. A map from list
 * position to feed item id, rebuilt whenever feed items are shown, turns taps and long presses
 * into item ids for Detail and the context menu. The productsIsActive flag lets onResume
 * re-activate the tab the user left.
 */
package com.novell.inhand.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.novell.inhand.NovellInHand;
import com.novell.inhand.adapters.FeedItemAdapter;
import com.novell.inhand.adapters.ProductCategoryAdapter;
import com.novell.inhand.components.CustomTab;
import com.novell.inhand.components.CustomTabHost;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.novell.inhand.models.Product;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Main extends NovellInHand {
  //Maps list positions of the feed items to their ids
  HashMap<Integer, Integer> fi_positions;
  
  //db activity.  This is the equivalent of *_prod_categories
  List<FeedItem> db_feed_items;
  
  List<Product> db_prod_categories;
  
  //This houses the buttons
  CustomTabHost cth;
  
  //Adapter 
  FeedItemAdapter aa;
  ListView listView;
  
  //Resource ID passed to the adapters
  int resID;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (showSplash) {
      // Only show the splash screen the first time.
      showSplash = false;
      showSplashScreen();
    }

    // The tab bar is rendered with index 0 selected and becomes the content view, so it must be
    // set before the findViewById calls below.
    tabView = tabProvider.getTabHost("main");
    setContentView(tabView.render(0));
    
    NovellInHand.tabs = (TableRow) findViewById(NovellInHand.tabBarViewId);
    
    pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_list_view);
    pullToRefreshListView.getRefreshableView().setDivider(null);
    
    listView = (ListView) findViewById(R.id.list_view);
    listView.setDivider(null);
 
    //Is this activity being opened after a login?
    boolean is_logging_in = false;
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Defaults to false when the extra is missing; LoginConfirmation sets it to true.
      is_logging_in = extras.getBoolean("is_logging_in", false);
    }
    
    if (is_logging_in) {
      // We are logging in.
      refreshFeeds();
    }
    else {
      // We are at a normal startup.
      // Are we a day old?
      Long lastRefresh = sp.getLong("last_refresh", 0); //sp is loaded from NovellInHand
      // A stored 0 means no refresh has been recorded, and then no automatic refresh happens here.
      // Otherwise a last refresh 90,000,000 ms ago exceeds 86,400,000 ms (24 hours) and triggers
      // one.
      if (lastRefresh != 0) {
        if (new Date().getTime() - lastRefresh > 86400000) {
          refreshFeeds();
        }
      }
    }
    
    pullToRefreshListView.getRefreshableView().setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> _av, View _v, int _index, long arg3) {
                // Positions start at 1.
                if (_index != 0) {
                    // user clicked one of the elements, open detail activity for this item
                    Intent i = new Intent(NovellInHand.context, Detail.class);

                    // The header sits at position 0, so a tap at index 3 looks up key 2, which is
                    // the third feed item.
                    i.putExtra("feed_item_id", lookupFeedItemIdByPosition(_index));
                    Iterator<Map.Entry<Integer, Integer>> it = fi_positions.entrySet().iterator();
                    ArrayList<Integer> fi_list = new ArrayList<Integer>();
                    while(it.hasNext()) {
                      Map.Entry<Integer, Integer> pair = it.next();
                      fi_list.add(pair.getValue());
                    }
                    // All feed item ids, in the map's iteration order, go to Detail along with the
                    // chosen id.
                    i.putExtra("feed_items_list", fi_list);
                    NovellInHand.context.startActivity(i);
                }
            }
        }
      );  
   
    pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      public void onRefresh() {
        TextView lastRefreshTimeText = (TextView) findViewById(R.id.lastRefreshTime);
        lastRefreshTimeText.setText("Updating data");
        refreshFeeds();
      }
    });
        
    pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> _av, View _v,
          int _index, long arg3) {
        // The same position-minus-one lookup as a tap; the header row at 0 has no item.
        if (_index == 0) {
          return false;
        }
        NovellInHand.active_feed_item = lookupFeedItemIdByPosition(_index);
        // The chosen id is stored in the static active_feed_item before the dialog opens, because
        // showDialog takes only the dialog id.
        showDialog(CONTEXT_MENU_ID);
        return true;
      }
    });

    //Filter tabs built from CustomTab
    LinearLayout layout = (LinearLayout) findViewById(R.id.filter_tabs);
    cth = new CustomTabHost(layout);
    
    cth.add(new CustomTab(this, "All Items", new Callable<Integer>() {
      public Integer call() {
        showAllFeedItems();
        return 1;
      }
    }, false));

    cth.add(new CustomTab(this, "Products", new Callable<Integer>() {
      public Integer call() {
        showProducts();
        return 1;
      }
    }));
    
    cth.dont_activate = true;
    cth.render(0);
    
    // Registered here and unregistered in onDestroy, so the receiver stays active while the
    // activity is paused.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        new IntentFilter("refresh_view"));    
  }
  
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String message = intent.getStringExtra("message");
      Log.d("receiver", "Main Got message: " + message);
      // Only this exact text re-activates the current tab; any other message starts a full feed
      // refresh.
      if (message.equals("Data refreshed, refresh the view.") ){
        refreshView();
      }
      else {
        refreshFeeds();
      }      
      Long lastRefreshTime = sp.getLong("last_refresh", 0);
      TextView lastRefreshTimeText = (TextView) findViewById(R.id.lastRefreshTime);
      // The label is rewritten from the stored last_refresh value on every broadcast.
      lastRefreshTimeText.setText("Last Refresh: " + getTimeDistance(lastRefreshTime));      
    }
  };
  
  private void refreshView() {
    // Calls activate() on each tab currently marked active, so the data-refreshed message reuses
    // the tab's own activation instead of rebuilding either list here.
    for (CustomTab ct : cth.custom_tabs) {
       if (ct.is_active) {
         ct.activate();
       }   
      }      
  }
  
  
  public void showAllFeedItems() {
    productsIsActive = false;
    
    // Visibility is switched only when the feed list is hidden, so repeated calls while it is
    // showing change nothing.
    if (pullToRefreshListView.getVisibility() != View.VISIBLE) {
      // only show if could be hidden by show products
      listView.setVisibility(ListView.GONE);
      pullToRefreshListView.setVisibility(PullToRefreshListView.VISIBLE);
    }
    
    db = DatabaseHelper.getDB(context);
    db_feed_items = db.getAllFeedItems(true);
    
    if (db_feed_items.size() == 0) {
      db_feed_items.clear();
    }

    aa = new FeedItemAdapter(this, resID, db_feed_items);
    pullToRefreshListView.getRefreshableView().setAdapter(aa);
    aa.notifyDataSetChanged();
    pullToRefreshListView.getRefreshableView().setSelection(0);
    // The map is rebuilt from the same list given to the adapter, so taps on the new rows resolve
    // to the matching ids.
    populatePositionsMap(db_feed_items);    
  }
  
  boolean productsIsActive;

  @Override
  public void onPause() {
    super.onPause();
    // The list is dropped while paused and reloaded from the database in onResume.
    db_feed_items.clear();
    db_feed_items = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    db_feed_items = db.getAllFeedItems(true);
    Long lastRefreshTime = sp.getLong("last_refresh", 0);
    TextView lastRefreshTimeText = (TextView) findViewById(R.id.lastRefreshTime);
    lastRefreshTimeText.setText("Last Refresh: " + getTimeDistance(lastRefreshTime));    
    
    if (!productsIsActive) {
      // One tab is deactivated and the other activated, chosen by the flag that showAllFeedItems
      // clears and showProducts sets.
      cth.custom_tabs.get(1).deactivate();
      cth.custom_tabs.get(0).activate();      
    }
    else {
      cth.custom_tabs.get(0).deactivate();
      cth.custom_tabs.get(1).activate();            
    }
  }
  
  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);    
    removeSplashScreen();
    super.onDestroy();
  }
 
 public void showProducts() {
   
   productsIsActive = true;
   // only show if could be hidden by show all feed items
   if (listView.getVisibility() != ListView.VISIBLE) {
    pullToRefreshListView.setVisibility(PullToRefreshListView.GONE);
    listView.setVisibility(ListView.VISIBLE);
   }   
   
   db = DatabaseHelper.getDB(context);   
   db_prod_categories = db.getAllProducts();

   ProductCategoryAdapter prod_aa = new ProductCategoryAdapter(context, resID, db_prod_categories, "", "");
   listView.setAdapter(prod_aa);
   prod_aa.notifyDataSetChanged();
   listView.setSelection(0);
 }
 
 public void populatePositionsMap(List<FeedItem> feed_items){
   // A new map replaces the old one, so entries from a longer earlier list are not kept. Keys
   // start at 0: items with ids 7, 9 and 4 give 0→7, 1→9 and 2→4.
   this.fi_positions = new HashMap<Integer, Integer>();
   int i = 0;
   for (FeedItem fi : feed_items) {
     fi_positions.put(i,  fi.getId());
     i++;
   }
 }
 
 public int lookupFeedItemIdByPosition(int position) {
   // Subtracts 1 for the header row, so with the map above position 2 returns 9. For this reason
   // both click listeners skip position 0.
   return fi_positions.get(position - 1);
 }
 
 protected Dialog mSplashDialog;

 protected void removeSplashScreen() {
   if (mSplashDialog != null) {
     mSplashDialog.dismiss();
     mSplashDialog = null;
   }
 }
 
 protected void showSplashScreen() {
   mSplashDialog = new Dialog(this, R.style.splashScreen);
   // The splash can be dismissed by Back, and the delayed runnable also removes it after 3000 ms
   // (3 s); removeSplashScreen copes with it already being gone, as after onDestroy.
   mSplashDialog.setCancelable(true);
   mSplashDialog.show();
   mSplashDialog.setContentView(R.layout.splash_screen);
   
   // Set Runnable to remove splash screen just in case
   final Handler handler = new Handler();
   // The handler is bound to the looper of the thread that created it, here the main thread, so
   // the dismissal runs on the UI thread.
   handler.postDelayed(new Runnable() {
     @Override
     public void run() {
       removeSplashScreen();
     }
   }, 3000);   
 }
}
