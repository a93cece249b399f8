/*
 * Lists the feed items of one category, or of one product, chosen by the extras category_title,
 * active_category and product_title. Filter tabs switch between all items and one of two other
 * views: the category's products, or, for a product whose quicklist has items, that quicklist with
 * a button to add it to the playlist. Each feed-item view builds a fresh adapter and rebuilds
 * fi_positions, the position-to-id map that the tap and long-press handlers read. The flags
 * productsIsActive and quicklistIsActive record which view was shown last, so onResume, which also
 * runs right after onCreate, can redraw it.
 */
package com.novell.inhand.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TabbedFeedListing extends NovellInHand {

	FeedItemAdapter aa;
	List<FeedItem> db_feed_items;
	List<Product> db_prod_categories;
	String category_title;
	String active_category;
	String product_title;
	String quicklistTag;
	List<FeedItem> quicklistFeedItems;
	/**
	 * Set once the products view has been shown; only showFeedItems clears it.
	 */
	boolean productsIsActive;
	boolean quicklistIsActive;
	public ListView lv;
	HashMap<Integer,Integer> fi_positions;
	int resID;
	private ProgressDialog pd;

    /** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabView.setCurrentView(R.layout.feed_listing);
        setContentView(tabView.render(1));
		tabs = (TableRow)findViewById(tabBarViewId);
		
		Bundle extras = getIntent().getExtras();
        // A null product_title means the listing is by category; a non-null one makes the product
        // queries take precedence over active_category.
        category_title = extras.getString("category_title");
        active_category = extras.getString("active_category");
        product_title = extras.getString("product_title");
        Log.v("com.novell.training", "TabbedFeedListing = " + category_title + " - " + active_category + " - " + product_title);
        
        lv = (ListView)findViewById(R.id.list_view);
        lv.setDivider(null);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context, Detail.class);
				i.putExtra("feed_item_id", lookupFeedItemIdByPosition(position));
				// Sends the tapped id plus every id in fi_positions, which holds the map of
				// whichever feed list was loaded last.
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
        		Log.v(this.getClass().getName(), "playlists onItemLongClick() activated");
        		active_feed_item = lookupFeedItemIdByPosition(position);
        		showDialog(CONTEXT_MENU_ID);
        		return true;
        	}
        });
        
        resID = R.layout.feed_item;
		// db_feed_items has not been loaded yet at this point; showFeedItems and showQuicklist
		// later bind their own adapters.
		aa = new FeedItemAdapter(context, resID, db_feed_items);
        
		LinearLayout layout = (LinearLayout) findViewById(R.id.filter_tabs);
		CustomTabHost cth = new CustomTabHost(layout);
		
		cth.add(new CustomTab(this, "All Items", new Callable<Integer>() {
			public Integer call() {
				showFeedItems();
				return 1;
			} 
		}, false));
		
		TextView view = (TextView) findViewById(R.id.title);

		if(product_title == null) {
			cth.add(new CustomTab(this, "Products", new Callable<Integer>() {
				public Integer call() {
					showProducts();
					return 1;
				} 
			}));
		}
		else {
			// get Quicklist
			db = DatabaseHelper.getDB(context);
			// The product's quicklist tag is found through its id, and its items are loaded once
			// here; showQuicklist reuses them without querying again.
			quicklistTag = db.getQuicklistTagForProduct(db.getProductIdFromTitle(product_title));
			quicklistFeedItems = db.getFeedItemsForQuicklist(quicklistTag);
			// With no quicklist items, neither the Quicklist tab nor the add-to-playlist button
			// appears.
			if(quicklistFeedItems.size() > 0) {
				cth.add(new CustomTab(this, "Quicklist", new Callable<Integer>() {
					public Integer call() {
						showQuicklist();
						return 1;
					} 
				}));
				
				LinearLayout quicklist_button_container = (LinearLayout)findViewById(R.id.quicklist_button_container);
				quicklist_button_container.setVisibility(View.VISIBLE);
			}
		}
		
		cth.render(0);
		
    } 

    public void showFeedItems() {
    	productsIsActive = false;
    	quicklistIsActive = false;
    	db = DatabaseHelper.getDB(context);	 
    	
		//query the database
		if(product_title == null && (active_category.equals("source") || active_category.equals("my_library"))) {
			db_feed_items = db.getFeedItemsBySource(category_title, true);
		}
		else if(product_title == null && active_category.equals("focus_area")) {
			db_feed_items = db.getFeedItemsByFocusArea(category_title, true);
		}
		else if(product_title == null && active_category.equals("media_type")) {
			db_feed_items = db.getFeedItemsByMediaType(category_title, true);
		}
		else if(product_title != null) {
			db_feed_items = db.getFeedItemsByProduct(product_title, true);
		}

		if(db_feed_items != null) {
			aa = new FeedItemAdapter(context, resID, db_feed_items);
			// Index all returned feed items to allow mapping later
			fi_positions = new HashMap<Integer,Integer>();
			int i = 0;
			for(FeedItem fi : db_feed_items) {
				fi_positions.put(i, fi.getId());
				i++;
			}
			
			// Link results with ListView
			lv.setAdapter(aa);
			aa.notifyDataSetChanged();			
		}

    	
    }
    
    /**
     * Any category other than "source" or "focus_area", including "my_library", falls through to
     * the media type query. Product rows use ProductCategoryAdapter, and fi_positions is not
     * touched.
     */
    public void showProducts() {
		productsIsActive = true;
    	//open database
    	db = DatabaseHelper.getDB(context);
    	if(active_category.equals("source")) {
    		db_prod_categories = db.getProductsBySource(category_title);
    	}
    	else if(active_category.equals("focus_area")) {
    		db_prod_categories = db.getProductsByFocusArea(category_title);
    	}
    	else {
    		db_prod_categories = db.getProductsByMediaType(category_title);
    	}
		ProductCategoryAdapter prod_aa = new ProductCategoryAdapter(context, resID, db_prod_categories, category_title, active_category);
		lv.setAdapter(prod_aa);			
		prod_aa.notifyDataSetChanged();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Order of checks: the quicklist view wins over products, and when neither flag is set, as
        // on first start, the feed items are loaded.
        if(quicklistIsActive) {
        	showQuicklist();
        }
        else if(!productsIsActive) {
        	showFeedItems();
        }
        else {
        	showProducts();
        }

    } 

	/**
	 * Marks the quicklist view as current and indexes quicklistFeedItems, so position 0 maps to
	 * the id of the first quicklist item.
	 */
	public void showQuicklist() {
		quicklistIsActive = true;
		aa = new FeedItemAdapter(context, resID, quicklistFeedItems);
		
        // Index all returned feed items to allow mapping later
        fi_positions = new HashMap<Integer,Integer>();
        int i = 0;
		for(FeedItem fi : quicklistFeedItems) {
			fi_positions.put(i, fi.getId());
			i++;
		}
		
        lv.setAdapter(aa);			
        aa.notifyDataSetChanged();			
		
	}
	
	public int lookupFeedItemIdByPosition(int position) {
		// Positions index whichever list was bound last, feed items or quicklist.
		return fi_positions.get(position);
	}

	/**
	 * Adds the quicklist for quicklistTag to the playlist in the database, then updates the
	 * playlists badge before confirming with a toast.
	 */
	public void addQuicklistToPlaylist(View view) {
		db = DatabaseHelper.getDB(context);
		db.addQuicklistToPlaylist(quicklistTag);
		updatePlaylistsBadge();
		Toast.makeText(context, "Quicklist has been added to your playlist.", Toast.LENGTH_LONG).show();
	}	

}
