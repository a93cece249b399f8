/*
 * Runs a search over feed items when started with a search intent, then lists the matches. A query
 * shorter than three characters only shows a toast, and onCreate returns before any list or
 * handler is set up. Otherwise the results fill a FeedItemAdapter, and fi_positions maps each row
 * to its feed item id. The tap handler sends that id to Detail along with every matched id, and
 * the long-press handler stores it for the shared context menu.
 */
package com.novell.inhand.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.Toast;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.adapters.FeedItemAdapter;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Search extends NovellInHand {
	FeedItemAdapter aa;
	ListView lv;
	List<FeedItem> db_feed_items;
	HashMap<Integer,Integer> fi_positions;
		
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tabView.setCurrentView(R.layout.feed_listing);
		setContentView(tabView.render(4));
		tabs = (TableRow)findViewById(tabBarViewId);
		
		LinearLayout filter_tabs_view = (LinearLayout)findViewById(R.id.filter_tabs);
		// This screen reuses the feed listing layout but has no filter tabs, so the tabs and their
		// divider are hidden.
		filter_tabs_view.setVisibility(View.GONE);
		LinearLayout filter_tabs_divider = (LinearLayout)findViewById(R.id.filter_tabs_divider);
		filter_tabs_divider.setVisibility(View.GONE);
		
		lv = (ListView)findViewById(R.id.list_view);
        lv.setDivider(null);
        
        int resID = R.layout.feed_item;
		
        // handle incoming intents
        Intent intent = getIntent();
        // Only ACTION_SEARCH intents load results; a start with any other action leaves the list
        // without an adapter.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          String query = intent.getStringExtra(SearchManager.QUERY);
          // For example, "ab" is rejected with the toast, while "abc" goes on to searchFeedItems.
          if (query.length() < 3) {
        	  Toast.makeText(context, "Search strings must be at least 3 characters in length.", Toast.LENGTH_LONG).show(); 
        	  return;
          }	
          db = DatabaseHelper.getDB(context);	
		  db_feed_items = db.searchFeedItems(query);
		  
		  // Index all returned feed items to allow mapping later
		  fi_positions = new HashMap<Integer,Integer>();
		  int i = 0;
		  for(FeedItem fi : db_feed_items) {
			  fi_positions.put(i, fi.getId());
			  i++;
		  }
		  
		  aa = new FeedItemAdapter(context, resID, db_feed_items);
		  lv.setAdapter(aa);
        }	
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
				Intent i = new Intent(context, Detail.class);
				// Sends the tapped row's id together with every matched id taken from
				// fi_positions.
				i.putExtra("feed_item_id", lookupFeedItemIdByPosition(position));
				Iterator<Map.Entry<Integer,Integer>> it = fi_positions.entrySet().iterator();
				ArrayList<Integer> fi_list = new ArrayList<Integer>();
				while (it.hasNext()) {
					Map.Entry<Integer,Integer> pair = it.next();
					fi_list.add(pair.getValue());
				}
				i.putExtra("feed_items_list", fi_list);
				context.startActivity(i);
            }
        });
        
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		active_feed_item = lookupFeedItemIdByPosition(position);
        		showDialog(CONTEXT_MENU_ID);
        		return true;
        	}
        });		
    } 
    
	/**
	 * Returns a feed item id for a given position
	 * 
	 * @param position
	 * 
	 * @return integer
	 */	    
	public int lookupFeedItemIdByPosition(int position) {
		    // Returns the id stored for the row when the results were loaded; positions follow the
		    // order that searchFeedItems returned.
		    return fi_positions.get(position);
	}    
}
