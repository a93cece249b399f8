package com.novell.inhand.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.helpers.ImageLoader;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The detail activity handles showing a representation of an individual asset.  
 * For example - for a video/audio based asset respectively a footage or podcast entry
 * for a document based asset respectively an article entry.
 */
public class Detail extends NovellInHand {
  
  /** 
   * The Bitmap holding the still image of the asset.
   */
  Bitmap bitmap;

  /** The ImageLoader is used for async download of the still image. */
  ImageLoader il;

  /** The ImageView holding the still image. */
  ImageView image;
  
  /** 
   * The database id for the current feed item.
   */
  int feed_item_id;

	/**
	 * A list of the feed item ids in the current set.
	 */
	ArrayList<Integer> fi_ids = new ArrayList<Integer>();
	
	/** The ImageButton used as the play button for media assets or the view button for documents. */
	public ImageButton playButton;
	
	/** The ImageButton used for adding a media asset to the playlist. */
	public ImageButton addToPlaylist;
	
	/** The ImageButton used for downloading a media asset. */
	public ImageButton addToDownloads;
	
	/** The ImageButton used for uploading an asset to Dropbox. */
	public ImageButton addToDropbox;

	/**
   * An instance of the model FeedItem belonging to this feed item.
   */
  public FeedItem fi;
  
  /** 
   * The SimpleDateFormat formatter for a user friendly date.
   */
  static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MMM dd, yyyy");
  
  /** 
   * The SimpleDateFormat formatter for a SQLite timestamp.
   */
  static SimpleDateFormat SQLITE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The onCreate Event Handler for this Activity.  This method receives the
	 * the feed item id and the list of feed item ids and loads the feed item.
	 */
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    tabView.setCurrentView(R.layout.feed_item_detail);
    setContentView(tabView.render(4));
    
		Bundle extras = getIntent().getExtras();
		feed_item_id = extras.getInt("feed_item_id");

		// The list is the set that previous and next walk through; if the extra is missing it
		// stays null and the first-and-last checks throw.
		fi_ids = (ArrayList<Integer>) extras.get("feed_items_list");
		// Published before anything is loaded so shared menu handlers act on this item.
		NovellInHand.active_feed_item = feed_item_id;
	  
		db = DatabaseHelper.getDB(context); 
	  // May be null when the id no longer exists; displayFeedItem handles that case.
	  fi = db.getFeedItemById(feed_item_id);
	  
		il = new ImageLoader(context.getApplicationContext());
  }
	
	/**
	 * The displayFeedItem method populates the view with data from the feed item
	 * passed in and sets the buttons based on its state.
	 * 
	 * @param fi feed item
	 */
	public void displayFeedItem(FeedItem fi) {
    // A deleted or unreadable item sends the user back to Main instead of drawing an empty screen.
    if(fi == null) {
	    Toast.makeText(context, "There was an error with that feed item.", Toast.LENGTH_LONG).show();
	    Log.e("com.novell.inhand", "error with feed item (#"+Integer.toString(feed_item_id)+") ");
	    Intent i = new Intent(getApplicationContext(), Main.class);
	    startActivity(i);
	    return;
    }

		TextView t;
		
		// Title
		t = (TextView) findViewById(R.id.title);
		t.setText(fi.getTitle());

		// Meta Information
		String cal = "";
		
		// An unparseable date leaves the date part empty, so the line reads as just the source and
		// a trailing dash.
		try {
			Date dt = SQLITE_FORMATTER.parse(fi.getDate());	
			cal = DATE_FORMATTER.format(dt);
		} catch(Exception exception){ };
		t = (TextView) findViewById(R.id.meta_information);
		t.setText(fi.getSource() +" - "+ cal);

		// Duration
		t = (TextView) findViewById(R.id.meta_information2);
		t.setText(fi.getEnclosureDuration());
		
		t = (TextView) findViewById(R.id.duration);
		t.setText(humanReadableFilesize(fi.getEnclosureSize()) + " MB");
		
		// Size the box behind the file size to the measured text width.
		ImageView rect2 = (ImageView) findViewById(R.id.rect2);
		RelativeLayout.LayoutParams rect2Params = (RelativeLayout.LayoutParams) rect2.getLayoutParams();
		// Measuring with unspecified specs gives the text's natural width, which the box behind it
		// then copies.
		t.measure(0, 0);
		int w = t.getMeasuredWidth();
		rect2Params.width = w;
		rect2.setLayoutParams(rect2Params);

		// Description
		WebView description = (WebView) findViewById(R.id.description);
		
		if(NovellInHand.isKindle) { description.setInitialScale(120); }
		
		description.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		description.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings ws = description.getSettings();
		
		ws.setDefaultFontSize(14);
		
		String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><style type=\"text/css\">body {margin:0;padding:0;}</style>";
		// Percent signs are escaped as entities because loading raw data can treat them as URL
		// escapes and garble the text.
		description.loadDataWithBaseURL(null, header + fi.getLongDescription().replace("%", "&#37;"), "text/html", "utf-8", null);
		
		// Force the description below the still image.
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Replacing the layout params drops any rules from the layout file, so the BELOW rule has
		// to be set again here.
		params.addRule(RelativeLayout.BELOW, R.id.image_container_container);
		description.setLayoutParams(params);
		
		// Action buttons
		addToPlaylist = (ImageButton) findViewById(R.id.playlist_button);
		addToDownloads = (ImageButton) findViewById(R.id.download_button);
		addToDropbox = (ImageButton) findViewById(R.id.dropbox_button);
		playButton = (ImageButton) findViewById(R.id.play_button);
		
		if(fi.getMediaType().equals("video") || fi.getMediaType().equals("audio")) {
			playButton.setBackgroundResource(R.drawable.detail_play_button);
		}else{
			playButton.setBackgroundResource(R.drawable.detail_view_button);
		}
		
		if(fi.isDownloaded()) {
			disableButton(addToDownloads, R.drawable.detail_download_selected);
		}else{
			enableButton(addToDownloads, R.drawable.detail_download);
		}

		if(fi.isPlaylisted()) {
			disableButton(addToPlaylist, R.drawable.detail_playlist_selected);
		}else{
			enableButton(addToPlaylist, R.drawable.detail_playlist);
		}
		
		if(fi.isInDropbox()){
			disableButton(addToDropbox, R.drawable.detail_dropbox_selected);
		}else{
			enableButton(addToDropbox, R.drawable.detail_dropbox);
		}
		
		ImageButton prev_button = (ImageButton) findViewById(R.id.previous_button);
		// The first and last checks use indexOf, so an id missing from the list counts as neither
		// and both arrows stay enabled.
		if(isFirstItem(feed_item_id)) {
			disableButton(prev_button, 0);
		}else{
			enableButton(prev_button, 0);
		}
		
		ImageButton next_button = (ImageButton) findViewById(R.id.next_button);
		if(isLastItem(feed_item_id)) {
			disableButton(next_button, 0);
		}else{
			enableButton(next_button, 0);
		}
		playButton.setEnabled(true);
		
		
		Display display = getWindowManager().getDefaultDisplay();
		
		// Still image fills the display width minus side margins, at a 4:3 ratio.
		float scale = getResources().getDisplayMetrics().density;
		// 20dp converted to pixels with rounding; at density 1.5 this is 30px per side.
		int side_margin = (int) (20 * scale + 0.5f);
		int width = display.getWidth() - (side_margin * 2);
		// A 4:3 frame, for example 480px wide less 60px of margins gives 420 by 315.
		int height = (int) (width * 0.75);
		
		image = (ImageView) findViewById(R.id.image);
		image.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		image.setBackgroundColor(Color.WHITE);
		
		il.DisplayImage(fi.getImagePath(), image);
		
  }
	
	/**
	 * The method 'getStringWidth' measures the width of a string drawn at the
	 * given text size, scaled by the display density.
	 * 
	 * @param txt_size Text Size
	 * @param string The string whichs width in pixel is being measured.
	 * @return The width of the string in pixel.
	 */
	private int getStringWidth(int txt_size, String string) {
 		// Text size is given in dp and scaled by density; at density 2.0 a size of 14 measures as
 		// 28px.
 		Paint p = new Paint();
 		
 		float scale = getResources().getDisplayMetrics().density;
 		float dips = txt_size * scale;
 		
 		p.setTextSize(dips);
 		return (int) p.measureText(string);
  	}

	/**
	 * The onResume event handler re-loads the feed item to make sure it wasn't edited
	 * elsewhere and updates the interface so all changes are seen by the user.
	 * If an exception occurs return to the main interface.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloads from the database so state changed elsewhere, such as a finished download, shows
		// on return; a missing item is sent on to displayFeedItem, which goes back to Main.
		  db = DatabaseHelper.getDB(context);
	      fi = db.getFeedItemById(feed_item_id);
	    
			try
			{
	    		displayFeedItem(fi);
			}
			catch (Exception e)
			{
				Log.e("com.novell.inhand", "Exception caught in Detail onResume", e);
				Intent i = new Intent(context, Main.class);
				startActivity(i);
			}

		// A Dropbox upload that was waiting on login is taken as started, so both buttons show as
		// selected and the flag is cleared so this runs only once. A missing item shows no buttons.
		if(fi != null && dropboxWrapper.itemWaitingToBeUploaded() && dropboxWrapper.isLoggedIn()) {
			disableButton(addToDropbox, R.drawable.detail_dropbox_selected);
			disableButton(addToDownloads, R.drawable.detail_download_selected);
		  dropboxWrapper.clearItemWaitingToBeUploaded();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bitmap = null;
		System.gc();
	}
	
	/**
	 * This method takes a long number of bytes and converts this to megabytes
	 * rounded to 2 decimal points.
	 * 
	 * @param filesize File size in bytes.
	 * @return string representation
	 */
	String humanReadableFilesize(long filesize) {
	    // Integer arithmetic in long: 1,572,864 bytes gives 150, which is 1.5. Division truncates
	    // before rounding, so the hundredths are always rounded down.
	    return String.valueOf(
	    		(double) Math.round( filesize * 100 / (1024 * 1024)) / 100);
	}


	/**
	 * The addToPlaylist method adds the media asset to the user's playlist.
	 * 
	 * @param view The View causing the callback.
	 */
	public void addToPlaylist(View view) {
	  db = DatabaseHelper.getDB(context);
	  
	  if(fi == null || ! db.feedItemExists(fi.getId())) {
      Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
      this.finish();
    }else{
      db.addFeedItemToPlaylist(fi.getId());
      NovellInHand.updatePlaylistsBadge();
      disableButton(addToPlaylist, R.drawable.detail_playlist_selected);
      Toast.makeText(context, "Added to playlist.", Toast.LENGTH_SHORT).show();
    }
	}
	
	/**
	 * The addToDownloads method adds a media asset to the user's download queue.
	 * 
	 * @param view The View causing the callback.
	 */
	public void addToDownloads(View view) {
		db = DatabaseHelper.getDB(context);
		
		if(fi == null || ! db.feedItemExists(fi.getId())) {
		  Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
		  this.finish();
		}else{
  		db.addFeedItemToDownloadQueue(fi.getId());
      disableButton(addToDownloads, R.drawable.detail_download_selected);
      Toast.makeText(context, "Added to download queue.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
   * The addToDropbox method adds a media asset to the user's Dropbox.
   * 
   * @param view The View causing the callback.
   */
	public void addToDropbox(View view) {
		db = DatabaseHelper.getDB(context);
		
		if(fi == null || ! db.feedItemExists(fi.getId())) {
      Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
      this.finish();
    }else{
  		disableButton(addToDropbox, R.drawable.detail_dropbox_selected);
  		disableButton(addToDownloads, R.drawable.detail_download_selected);
  		dropboxWrapper.uploadFileToDropbox(fi);
    }
	}
	
	/**
	 * The playAsset method plays the asset (video/audio streaming or local file),
	 * or pops open the document for reading.
	 * 
	 * @param view The View causing the callback.
	 */
	public void playAsset(View view) {
	  db = DatabaseHelper.getDB(context);
	  
	  if(fi == null || ! db.feedItemExists(fi.getId())) {
      Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
      this.finish();
    }else{
  		// A document that is not downloaded yet is queued instead of opened, because it can only
  		// be viewed from a local copy.
  		if(fi.getMediaType().equals("document") && ! NovellInHand.feedItemIsDownloaded(fi.getId())) {
  			db = DatabaseHelper.getDB(context);

  			db.addFeedItemToDownloadQueue(fi.getId());
  		    disableButton(addToDownloads, R.drawable.detail_download_selected);
  		    Toast.makeText(context, "The requested document has been added to your download queue.", Toast.LENGTH_SHORT).show();
  		}else{
  			db = DatabaseHelper.getDB(context);
  			db.setPlaylistItemAsViewed(fi.getId());
  			NovellInHand.playAsset(fi.getId());
  		}
	  }
	}
	
	/**
	 * The moreActions method brings up the more actions dialog.
	 * 
	 * @param view The View causing the callback.
	 */
	public void moreActions(View view) {
	  db = DatabaseHelper.getDB(context);
	  
	  if(fi == null || ! db.feedItemExists(fi.getId())) {
      Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
      this.finish();
    }else{
  		NovellInHand.active_feed_item = fi.getId();
  		showDialog(CONTEXT_MENU_ID);
	  }
	}
	
	/**
	 * The next feed item.
	 * 
	 * @param view The View causing the callback.
	 */
	public void nextFeedItem(View view) {
	  db = DatabaseHelper.getDB(context);
	  
	  if(fi == null || ! db.feedItemExists(fi.getId())) {
      Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
      this.finish();
    }else{
  		if(! isLastItem(feed_item_id)) {
  			// Moves by position in the list, so a duplicate id always jumps from its first
  			// occurrence.
  			feed_item_id = fi_ids.get((fi_ids.indexOf(feed_item_id)+1));
  			db = DatabaseHelper.getDB(context);
  			// The next id may have been deleted since the list was built; in that case the screen
  			// closes.
  			if(db.feedItemExists(feed_item_id)){
  				fi = db.getFeedItemById(feed_item_id);
  				displayFeedItem(fi);
  			}else{
  	      this.finish();
  			}
  		}
	  }
	}
	
	/**
	 * The previous feed item.
	 * 
	 * @param view The View causing the callback.
	 */
	public void previousFeedItem(View view) {
	  db = DatabaseHelper.getDB(context);
	  
	  if(fi == null || ! db.feedItemExists(fi.getId())) {
      Toast.makeText(context, "This asset is no longer valid / has been updated.", Toast.LENGTH_LONG).show();
      this.finish();
    }else{
      if(! isFirstItem(feed_item_id)) {
        feed_item_id = fi_ids.get((fi_ids.indexOf(feed_item_id)-1));
        db = DatabaseHelper.getDB(context);
        if(db.feedItemExists(feed_item_id)){
          fi = db.getFeedItemById(feed_item_id);
          displayFeedItem(fi);
        }else{
          this.finish();
        }
      }
	  }
	}

	/**
	 * Check whether this is the first feed item in the current set.
	 * @param feed_item_id The feed item to check.
	 * @return whether this is the first feed item in the current set.
	 */
	public boolean isFirstItem(int feed_item_id) {
		return (fi_ids.indexOf(feed_item_id) == 0);
	}
	
	/**
	 * Check whether this is the last feed item in the current set.
	 * @param feed_item_id The feed item to check.
	 * @return whether this is the last feed item in the current set.
	 */
	public boolean isLastItem(int feed_item_id) {
		return (fi_ids.indexOf(feed_item_id) == (fi_ids.size()-1));
	}
	
	/**
	 * A resource of 0 means keep the current background and dim the button instead; 65 of 255 is
	 * about a quarter opacity.
	 */
	private void disableButton(ImageButton butt, int bgResource) {
		butt.setEnabled(false);
		if (bgResource != 0) {
			butt.setBackgroundResource(bgResource);
		} else {
			butt.setAlpha(65);
		}
	}

	private void enableButton(ImageButton butt, int bgResource) {
		butt.setEnabled(true);
		if (bgResource != 0) {
			butt.setBackgroundResource(bgResource);
		} else {
			butt.setAlpha(255);
		}
	}
	
}
