/*
 * Shows a list of feed items selected by the extras of the starting Intent, and opens the detail
 * screen for a tapped item. onCreate runs one of five database queries, hands the result to a
 * FeedItemAdapter, and records each row's index against its FeedItem id in fi_positions. Both list
 * listeners turn a row position into an id through lookupFeedItemIdByPosition, so that map must be
 * filled before any tap arrives. A short press starts Detail with that id plus every mapped id,
 * while a long press stores the id as active_feed_item and opens the context menu dialog.
 */
package com.novell.inhand.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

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
import java.util.Set;

public class FeedListing extends NovellInHand {
    FeedItemAdapter feed_item_adapter;
    List<FeedItem> db_feed_items;
    HashMap<Integer, Integer> fi_positions;
    public ListView lv;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // The layout is set on tabView before render. The tab bar lookup below only works after
        // setContentView has installed the rendered view.
        tabView.setCurrentView(R.layout.feed_listing);
        setContentView(tabView.render(1));
        
        this.tabs = (TableRow) findViewById(tabBarViewId);
        
        // The starting Intent must carry extras, since every value is read from this bundle;
        // missing strings come back null and a missing quicklist_product_id comes back 0.
        final Bundle extras = getIntent().getExtras();
        String category_title       = extras.getString("category_title");
        String active_category      = extras.getString("active_category");
        String product_title        = extras.getString("product_title");
        String quicklist_title      = extras.getString("quicklist_title");
        int    quicklist_product_id = extras.getInt("quicklist_product_id");

        LinearLayout filter_tabs_view = (LinearLayout) findViewById(R.id.filter_tabs);
        filter_tabs_view.setVisibility(View.GONE);
        
        LinearLayout filter_tabs_divider = (LinearLayout) findViewById(R.id.filter_tabs_divider);
        filter_tabs_divider.setVisibility(View.GONE);

        this.lv = (ListView) findViewById(R.id.list_view);
        this.lv.setDivider(null);
        this.lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View mView, int position, long id) {
                Log.v(this.getClass().getName(), "playlists onItemLongClick() activated");
                // Long press records the pressed item as active_feed_item before the context menu
                // opens, so the dialog acts on that item.
                active_feed_item = lookupFeedItemIdByPosition(position);
                showDialog(CONTEXT_MENU_ID);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        });
        
        int item_layout_id = R.layout.feed_item;
        
        db = DatabaseHelper.getDB(context);
        // The category tests run first, so quicklist_title only counts when active_category is
        // null or matches none of the three names; e.g. active_category "media_type" with
        // category_title "Videos" queries by that media type and product_title.
        if((active_category!=null) && (active_category.equals("source"))){
            db_feed_items = db.getFeedItemsBySourceAndProduct(category_title,product_title,true);
        } else if((active_category!=null) && (active_category.equals("focus_area"))){
            db_feed_items = db.getFeedItemsByFocusAreaAndProduct(category_title,product_title,true);
        } else if((active_category!=null) && (active_category.equals("media_type"))){
            db_feed_items = db.getFeedItemsByMediaTypeAndProduct(category_title,product_title,true);
        } else if(quicklist_title!=null) {
            db_feed_items = db.getFeedItemsForQuicklist(db.getQuicklistTagForProduct(quicklist_product_id));
        } else {
            db_feed_items = db.getFeedItemsByProduct(product_title,true);
        }
        
        feed_item_adapter = new FeedItemAdapter(context, item_layout_id, db_feed_items);
        
        TextView title_view = (TextView) findViewById(R.id.title);
        
        this.fi_positions = new HashMap<Integer, Integer>(); // Hashmap to store FeedItem IDs
        int index=0;
        // Keys follow the order of db_feed_items, the same list the adapter shows, so with three
        // items keys 0, 1 and 2 hold the ids of the first, second and third rows.
        for(FeedItem fi:db_feed_items){
            this.fi_positions.put(index, fi.getId());
            index++;
        }
        
        this.lv.setAdapter(feed_item_adapter);
        
        this.lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent i = new Intent(context, Detail.class);
                i.putExtra("feed_item_id", lookupFeedItemIdByPosition(position)); // Pass the FeedItem ID for the feed item to be opened in the detail view
                // Collects the mapped ids, in the map's iteration order, into one list for the
                // detail screen.
                Set set = fi_positions.entrySet();
                Iterator iterator = set.iterator();
                ArrayList fi_list = new ArrayList<Integer>();
                while(iterator.hasNext()){
                    Map.Entry pair = (Map.Entry) iterator.next();
                    fi_list.add(pair.getValue());
                }
                i.putExtra("feed_items_list", fi_list); // Add an ordered arraylist of feed_item IDs so we can allow forward and back buttons in the detail view
                context.startActivity(i);
            }
        });
    }
    
    /**
     * Unboxes the mapped id; position must be a key filled in onCreate, because a missing key
     * yields null and unboxing it throws NullPointerException.
     */
    public int lookupFeedItemIdByPosition(int position){
        return fi_positions.get(position);
    }
}
