/*
 * Lists the user's downloaded feed items and their download queue in one list view, with two
 * filter tabs to switch between them. Each tab's loader fills db_feed_items, sets the matching
 * adapter and rebuilds fi_positions, a map from row position to feed item id. The click,
 * long-click and context-menu handlers read that shared state. They always act on whichever set
 * was loaded last, which is_queue_open records. A tap opens Detail for the row, and a long press
 * opens a context menu whose actions include Delete.
 */
package com.novell.inhand.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.adapters.FeedItemAdapter;
import com.novell.inhand.components.CustomTab;
import com.novell.inhand.components.CustomTabHost;
import com.novell.inhand.components.IconContextMenu.IconContextMenuOnClickListener;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Downloads extends NovellInHand {
	
	public ListView lv;
	/**
	 * True while the Download Queue set is shown. The Delete action uses it to choose between aa
	 * and download_queue_aa.
	 */
	public boolean is_queue_open;
	public List<FeedItem> db_feed_items;
	/**
	 * Row position to feed item id for the set now shown. It is rebuilt after every load or delete
	 * so positions keep matching rows.
	 */
	HashMap<Integer, Integer> fi_positions;
	FeedItemAdapter aa;
	/**
	 * Stored on long press so the context-menu Delete acts on the pressed row. The menu only
	 * returns a menu id, not a row.
	 */
	int long_click_position;
	int resID;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tabView.setCurrentView(R.layout.downloads);
    setContentView(tabView.render(3));
    tabs = (TableRow) findViewById(tabBarViewId);
    
    lv = (ListView) findViewById(R.id.list_view);
    lv.setDivider(null);
    
    // Delete is added here, on top of the shared menu items. It is handled as MENU_ITEM_4_ACTION
    // below.
    iconContextMenu.addItem(res, "Delete", R.drawable.icon_trash, MENU_ITEM_4_ACTION);
    
    lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				active_feed_item = lookupFeedItemIdByPosition(position);
				showDialog(CONTEXT_MENU_ID);
				long_click_position = position;
				return true;
			}
	});
		
    lv.setOnItemClickListener(new OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Show FeedItemDetail view.
        Intent i = new Intent(context, Detail.class);
        i.putExtra("feed_item_id", lookupFeedItemIdByPosition(position));
        
        // Every id of the shown set is passed to Detail as feed_items_list. Detail steps previous
        // and next through that list.
        Iterator it = fi_positions.entrySet().iterator();
        
        ArrayList<Integer> fi_list = new ArrayList<Integer>();
        
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            fi_list.add( (Integer) pair.getValue() );
        }
        
        i.putExtra("feed_items_list", fi_list);
        
        context.startActivity(i);
      }
    });

    iconContextMenu.setOnClickListener(new IconContextMenuOnClickListener() {
      public void onClick(int menuId) {
        db = DatabaseHelper.getDB(context);
        FeedItem fi = db.getFeedItemById(active_feed_item);
        // The guid serves as the asset's link, both in the email body and for the view-in-browser
        // action.
        String url = fi.getGuid();
        switch (menuId) {
          case MENU_ITEM_1_ACTION:
            sendEmail("", fi.getTitle(), "Hi there,\n\nI found this asset on the "+ APPLICATION_NAME +" mobile app useful and thought you might useful as well.\n\n"+fi.getTitle()+"\n"+url+"\n\n"+fi.getDescription());
          break;
          case MENU_ITEM_2_ACTION:
            NovellInHand.fi = db.getFeedItemById(active_feed_item);
            showDialog(NovellInHand.RATE_MENU_ID);
          break;
          case MENU_ITEM_3_ACTION:
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
          break;
          case MENU_ITEM_4_ACTION:
            // The row is resolved through db_feed_items, which holds the set of whichever tab is
            // open, so the position must be from that same list.
            db.removeFromDownloads(db_feed_items.get(long_click_position).getId());
            
            if(! is_queue_open) {
              aa.remove(db_feed_items.get(long_click_position));
            }else{
              download_queue_aa.remove(download_queue_aa.getItem(long_click_position));
              // Row 0 of the queue gets special handling: the download service is stopped and
              // checkDownloadQueue runs again. Other rows are only removed from the adapter.
              if(long_click_position == 0)
              {
                stopDownloadService();
                checkDownloadQueue();
              }
            }

            // The map is rebuilt from db_feed_items so later long presses and taps still map rows
            // to the right ids. For example, after deleting row 1 of three, the old row 2 becomes
            // key 1.
            fi_positions = new HashMap<Integer, Integer>();
            
            int i2 = 0;
            
            for(FeedItem temp_fi : db_feed_items) {
              fi_positions.put(i2, temp_fi.getId());
              i2++;
            }
              
            aa.notifyDataSetChanged();
            
            break;
          }
      }
    });
    
    resID = R.layout.feed_item;
    // At this point db_feed_items has not been loaded yet. showDownloads later replaces aa with an
    // adapter over real data.
    aa = new FeedItemAdapter(context, resID, db_feed_items);

    LinearLayout layout = (LinearLayout) findViewById(R.id.filter_tabs);
    CustomTabHost cth = new CustomTabHost(layout);

    cth.add(new CustomTab(this, "Downloaded", new Callable<Integer>() {
        public Integer call() {
          showDownloads();
          return 1; 
        }
    }, false));
    
    cth.add(new CustomTab(this, "Download Queue", new Callable<Integer>() {
      public Integer call() { 
        showDownloadQueue();
        return 1; 
      }
    }));
    cth.render(0);
  }
	
	private void sendEmail(String to, String subject, String msg)
  { 
    final Intent i = new Intent(Intent.ACTION_SEND);
    boolean isAvailable = true;
    i.setType("message/rfc822");
    i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.putExtra(Intent.EXTRA_TEXT, msg);
    // Checks that some app handles the email intent before starting it. Without a handler,
    // startActivity would throw ActivityNotFoundException.
    List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() <= 0) { isAvailable = false; }
    if (! isAvailable)
    { 
      AlertDialog alertDialog = new AlertDialog.Builder(context).create();
      alertDialog.setTitle("Unable to send email");
      alertDialog.setMessage("No application found to send emails. Please download an email client.");
      alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); } 
      });
   
      alertDialog.show();
    }else{
      startActivity(i);
    }
  }
	
	public void showDownloads()
	{
    db = DatabaseHelper.getDB(context);
    db_feed_items = db.getDownloadedFeedItems();
    
    // The downloaded set uses false where the queue adapter uses true for its first flag.
    // Otherwise the two adapters are built alike.
    aa = new FeedItemAdapter(context, resID, db_feed_items, false, true);
    lv.setAdapter(aa);
    aa.notifyDataSetChanged();
    fi_positions = new HashMap<Integer, Integer>();
    
    int i = 0;
    for(FeedItem fi : db_feed_items)
    {
    	fi_positions.put(i, fi.getId());
    	i++;
    }
    
    is_queue_open = false;		
	}
	
	public void showDownloadQueue()
	{
    db = DatabaseHelper.getDB(context);
    db_feed_items = db.getFeedItemsFromDownloadQueue();
    download_queue_aa = new FeedItemAdapter(context, resID, db_feed_items, true, true);
    // The queue is checked after its adapter exists, since the delete action also works through
    // download_queue_aa.
    checkDownloadQueue();

    lv.setAdapter(download_queue_aa);
    download_queue_aa.notifyDataSetChanged();
    fi_positions = new HashMap<Integer, Integer>();
    
    int i = 0;
    for(FeedItem fi : db_feed_items)
    {
    	fi_positions.put(i, fi.getId());
    	i++;
    }
    
    is_queue_open = true;
	}
	
	public int lookupFeedItemIdByPosition(int position)
	{
    // The position must be a row of the set most recently loaded. A key missing from the map
    // returns null, and unboxing that to int throws.
    return fi_positions.get(position);
  }
  
}
