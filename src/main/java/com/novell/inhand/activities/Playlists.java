/*
 * Shows the user's playlist as a list under the app's tab bar, with two filter tabs that reload it
 * either in full or with only new items from DatabaseHelper. Each load swaps in a fresh
 * FeedItemAdapter and rebuilds fi_positions, the map from list position to feed item id that the
 * tap, long-press and context-menu handlers all read. A tap opens Detail with the chosen id and
 * every id in the map. A long press records the item and its row, then opens the icon context
 * menu, whose Delete entry removes that row from the database and the list and re-indexes the map.
 * Separate buttons clear played segments or empty the playlist.
 */
package com.novell.inhand.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.adapters.FeedItemAdapter;
import com.novell.inhand.components.CustomTab;
import com.novell.inhand.components.CustomTabHost;
import com.novell.inhand.components.IconContextMenu;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Playlists extends NovellInHand {
	FeedItemAdapter aa;
	public ListView lv;
	List<FeedItem> db_feed_items;
	/**
	 * Maps a list position to a feed item id; it is rebuilt after each load or removal so that key
	 * 0 matches the first row of db_feed_items.
	 */
	HashMap<Integer,Integer> fi_positions;
	/**
	 * Row index of the most recent long press; the Delete action removes by this index rather than
	 * by active_feed_item.
	 */
	int long_click_position;
	public List<FeedItem> messages;
	int resID;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabView.setCurrentView(R.layout.playlists);
		setContentView(tabView.render(2));
		tabs = (TableRow)findViewById(tabBarViewId);
		
    	lv = (ListView) findViewById(R.id.playlist);
        lv.setDivider(null);
        
    	resID = R.layout.feed_item;

        Resources res = getResources();
        iconContextMenu.addItem(res, "Delete", R.drawable.icon_trash, MENU_ITEM_4_ACTION);
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				// Each menu action starts by loading the active item from the database; its guid
				// serves as the URL that is shared or opened.
				db = DatabaseHelper.getDB(context);
				FeedItem fi = db.getFeedItemById(active_feed_item);
				String url = fi.getGuid();
			    switch(menuId) {
			    case MENU_ITEM_1_ACTION:
			    	Intent i = new Intent(android.content.Intent.ACTION_SEND); 
			    	i.setType("plain/text");
			    	i.putExtra(android.content.Intent.EXTRA_SUBJECT, fi.getTitle());
			    	i.putExtra(android.content.Intent.EXTRA_TEXT, "I was viewing the "+ APPLICATION_NAME +" Android app and thought you might find this interesting: " + url);

			    	// only start the intent if some application can handle it
			    	PackageManager packageManager = getPackageManager();
			    	List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			    	boolean isAvailable = list.size() > 0;
			    	if (isAvailable) {
			    		startActivity(i);
			    	} 
			    	else {
			    		// When no activity matches the send intent, a dialog with a single dismiss
			    		// button is shown instead.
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
			    	break;
			    case MENU_ITEM_2_ACTION:
			    	// rate this item
			    	NovellInHand.fi = db.getFeedItemById(active_feed_item);
			    	showDialog(RATE_MENU_ID);
			        break;
			    case MENU_ITEM_3_ACTION: {
			    	Intent j = new Intent(android.content.Intent.ACTION_VIEW);
			    	j.setData(Uri.parse(url));
			    	startActivity(j);
			    	break;
			    }
			    case MENU_ITEM_4_ACTION:
		    		// delete
		    		db.removeFromPlaylist(db_feed_items.get(long_click_position).getId());
		    		db_feed_items.remove(long_click_position);
		    		updatePlaylistsBadge();
		    		// re-index fi_positions for new order
		    		int j = 0;
		    		fi_positions = new HashMap<Integer,Integer>();
					for(FeedItem temp_fi : db_feed_items) {
						fi_positions.put(j, temp_fi.getId());
						j++;
					}
		    		// Redraws the list after the row was taken out of db_feed_items and the map
		    		// was re-indexed.
		    		aa.notifyDataSetChanged();
			    }
			}
        });
        
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		// The id is resolved before the dialog opens so the context menu's handler knows
        		// which feed item to act on.
        		active_feed_item = lookupFeedItemIdByPosition(position);
        		showDialog(CONTEXT_MENU_ID);
        		// Set after the menu opens, but the menu's onClick only reads it once the user picks
        		// an entry, so it is in place by then.
        		long_click_position = position;
        		return true;
        	}
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(context, Detail.class);
				i.putExtra("feed_item_id", lookupFeedItemIdByPosition(position));
				// Passes the pressed item's id, plus every id collected from the fi_positions
				// entries as feed_items_list.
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

		LinearLayout layout = (LinearLayout) findViewById(R.id.filter_tabs);
		CustomTabHost cth = new CustomTabHost(layout);

		// onCreate never queries the playlist itself; rows appear only when one of these tab
		// callbacks runs.
		cth.add(new CustomTab(this, "All Items", new Callable<Integer>() {
			public Integer call() {
				showAllPlaylistItems();
				return 1;
			} 
		}, false));

		cth.add(new CustomTab(this, "New", new Callable<Integer>() {
			public Integer call() {
				showNewPlaylistItems();
				return 1;
			} 
		}));
		
		cth.render(0);
		
	}

    /**
     * Loads the whole playlist, empties the previous adapter, binds a new adapter to the fresh
     * list and rebuilds the map; for ids 4, 8 and 15 the map becomes 0→4, 1→8, 2→15.
     */
    public void showAllPlaylistItems() {
		db = DatabaseHelper.getDB(context);
		db_feed_items = db.getFeedItemsFromPlaylist();
		if(aa != null) aa.clear();
    	aa = new FeedItemAdapter(context, resID, db_feed_items);
    	lv.setAdapter(aa);			
        aa.notifyDataSetChanged();
        
        fi_positions = new HashMap<Integer,Integer>();
        int i = 0;
		for(FeedItem fi : db_feed_items) {
			fi_positions.put(i, fi.getId());
			i++;
		}
    }
    
    /**
     * Same steps as showAllPlaylistItems, but the rows come from getNewFeedItemsFromPlaylist.
     */
    public void showNewPlaylistItems() {
		db = DatabaseHelper.getDB(context);
		db_feed_items = db.getNewFeedItemsFromPlaylist();
		if(aa != null) aa.clear();
    	aa = new FeedItemAdapter(context, resID, db_feed_items);
    	lv.setAdapter(aa);			
        aa.notifyDataSetChanged();
        
        fi_positions = new HashMap<Integer,Integer>();
        int i = 0;
		for(FeedItem fi : db_feed_items) {
			fi_positions.put(i, fi.getId());
			i++;
		}
    }    
    
	/**
	 * Clears played segments in the database, then refills the current adapter from the full
	 * playlist.
	 */
	public void clearPlayedSegments(View v) {
		db = DatabaseHelper.getDB(context);
		db.clearPlayedSegments();
		
		// The same adapter is kept and refilled from the full playlist, even when the "New" tab is
		// the one being shown; its list stays db_feed_items, and the positions follow it.
		aa.clear();
		for(FeedItem fi : db.getFeedItemsFromPlaylist()) {
			aa.add(fi);
		}
		aa.notifyDataSetChanged();
		fi_positions = new HashMap<Integer,Integer>();
		int i = 0;
		for(FeedItem fi : db_feed_items) {
			fi_positions.put(i, fi.getId());
			i++;
		}
	}
	
	/**
	 * Empties the playlist in the database and both the in-memory list and the adapter; the
	 * position map is left as it was.
	 */
	public void clearPlaylist(View v) {
		db = DatabaseHelper.getDB(context);
		db.clearPlaylist();
		
		db_feed_items.clear();
		aa.clear();
		aa.notifyDataSetChanged();
	}	
    
	/**
	 * A position with no entry makes get return null, and unboxing that null throws; the catch
	 * turns this, or a null map, into id 0.
	 */
	public int lookupFeedItemIdByPosition(int position) {
		int i;
		try {
			i = fi_positions.get(position);
		}
		catch (Exception e) {
			i = 0;
		}
		return i;
	}
}
