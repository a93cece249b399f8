/*
 * Builds feed item rows that show the title, formatted date, thumbnail, media type icon, language
 * flag, size in MB, duration and a 'new' badge. A further icon appears when the item's file name
 * is listed in NovellInHand.filenamesInDropbox. Each getView call parses the item's database date,
 * inflates or reuses a row, and sets every view from the item and from the refresh times in
 * NovellInHand.sp. When show_progress_bar is set, rows are always inflated fresh, and the row of
 * the database's active download exposes its progress bar through
 * NovellInHand.download_progressbar.
 */
package com.novell.inhand.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.helpers.ImageLoader;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class FeedItemAdapter extends ArrayAdapter<FeedItem> {
	Context context;
	int resource;
	DatabaseHelper db;
	public List<FeedItem> feed_items;
	/**
	 * When true, rows are never recycled and the active download's row shows its progress bar.
	 */
	public boolean show_progress_bar;
	public boolean show_filesizes;
	  
	/**
	 * Loads each row's thumbnail into its image view from the item's image path.
	 */
	public ImageLoader imageLoader;

    // view types: positions of rows that have a progress bar
    private TreeSet states_has_progressbar = new TreeSet();
    //progressbar index
    public static final int VIEW_TYPE_NONE = 0;
    /**
     * getItemViewType returns one of these two values, and getViewTypeCount reports 2 to match.
     */
    public static final int VIEW_TYPE_ACTIVE = 1;
	  
	/**
	 * Convert the database's "yyyy-MM-dd HH:mm:ss" text into the "MMM dd, yyyy" text shown in
	 * rows.
	 */
	static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MMM dd, yyyy");
	static SimpleDateFormat SQLITE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Maps a language code to the name of its flag drawable; both constructors fill it with the
	 * same eight entries.
	 */
	Map<String, String> map = new HashMap<String, String>(8);
	  
	public FeedItemAdapter(Context context, int resource, List<FeedItem> feed_items) {
		super(context, resource, feed_items);

		this.context = context;
		this.resource = resource;
		this.feed_items = feed_items;
		show_progress_bar = false;		
		imageLoader = new ImageLoader(this.context);
		
		// hardcoded map for flag images (language code - drawable name)
		map.put("de", "novell_flagsgerman");
		map.put("es", "novell_flagsspanish");
		map.put("fr", "novell_flagsfrench");
		map.put("it", "novell_flagsitalian");
		map.put("du", "novell_flagsdutch");
		map.put("cn", "novell_flagschinese");
		map.put("ja", "novell_flagsjapanese");
		map.put("pb", "novell_flagsportuguese");
	}
	
	/**
	 * Same as the shorter constructor, but the caller also sets the progress bar and file size
	 * flags.
	 */
	public FeedItemAdapter(Context context, int resource, List<FeedItem> feed_items, boolean show_progress_bar, boolean show_filesizes) {
		super(context, resource, feed_items);
		this.context = context;
		this.resource = resource;
		this.feed_items = feed_items;
		this.show_progress_bar = show_progress_bar;
		this.show_filesizes = show_filesizes;		
		imageLoader = new ImageLoader(this.context);
		
		// hardcoded map for flag images (language code - drawable name)
		map.put("de", "novell_flagsgerman");
		map.put("es", "novell_flagsspanish");
		map.put("fr", "novell_flagsfrench");
		map.put("it", "novell_flagsitalian");
		map.put("du", "novell_flagsdutch");
		map.put("cn", "novell_flagschinese");
		map.put("ja", "novell_flagsjapanese");
		map.put("pb", "novell_flagsportuguese");
	}

	@Override
	public int getItemViewType(int position) {
		// Positions in the set get the active type, all others type 0.
		return states_has_progressbar.contains(position) ? VIEW_TYPE_ACTIVE:VIEW_TYPE_NONE;
	}
	
	@Override
	public int getViewTypeCount() { 
		// Must equal the number of distinct values getItemViewType can return.
		return 2; 
	}
	    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	      // rows are not recycled while progress bars are shown
    	  if (show_progress_bar) { convertView = null; }
    	  
	      // getView only ever makes a progress bar visible and never hides it, so a recycled row
	      // could carry a stale bar; that is why convertView is dropped above while progress bars
	      // are shown.
	      FeedItem item = getItem(position);
	      LinearLayout feedView;
	
	      String titleString = item.getTitle();
	      String dateString;
	      String imagePath = item.getImagePath();
	      Long itemDate;
	      
	      try {
	    	dateString = DATE_FORMATTER.format(SQLITE_FORMATTER.parse(item.getDate()));
	    	itemDate = SQLITE_FORMATTER.parse(item.getDate()).getTime();
	      } catch(Exception e) {
	    	// On a parse failure itemDate is 0, which is below any previous refresh time, so such
	    	// an item never gets the 'new' badge.
	    	dateString = "";
	    	itemDate = 0L;
	      }
	      
	      int state = getItemViewType(position);
	      
	      if (convertView == null) {
	    	  feedView = new LinearLayout(getContext());
	          String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
	          vi.inflate(R.layout.feed_item, feedView, true);
	      } else {
	    	  // A recycled row keeps its old views, so the dropbox, flag and badge icons below are
	    	  // each set to visible or gone every time.
	    	  feedView = (LinearLayout) convertView;
	      }
	      
	      TextView titleView = (TextView) feedView.findViewById(R.id.title);
	      ImageView mediaIcon = (ImageView) feedView.findViewById(R.id.media_type_icon);
	      TextView dateView = (TextView) feedView.findViewById(R.id.date);
	      ImageView dropbox_view = (ImageView) feedView.findViewById(R.id.dropbox_icon);
          TextView durationView = (TextView) feedView.findViewById(R.id.media_duration);
          TextView filesizeView = (TextView) feedView.findViewById(R.id.file_size);
	      
	      titleView.setText(titleString);
	      dateView.setText(dateString);
	      // The icon shows when the file name NovellInHand.getFilename derives from the enclosure
	      // URL is in filenamesInDropbox.
	      if (NovellInHand.filenamesInDropbox.contains(NovellInHand.getFilename(item.getEnclosureUrl()))) {
	    	  dropbox_view.setVisibility(View.VISIBLE);
	      } else {
	    	  dropbox_view.setVisibility(View.GONE);
	      }
	      
	      ImageView thumbnailView = (ImageView) feedView.findViewById(R.id.thumbnail);
	      
	      // 'new' icon (unread) option -----------------------------------
	      boolean new_content = true;
	      Long previous_refresh = NovellInHand.sp.getLong("previous_refresh", 0);				
	      Long last_refresh = NovellInHand.sp.getLong("last_refresh", 0);
	      
	      // All times are in milliseconds, and 86400000 below is 24 hours, e.g. a last refresh 25
	      // hours ago hides every badge.
	      Long now = new java.util.Date().getTime();
	      
	      // content is not marked 'new' if there was no previous refresh, if it is older
	      // than the previous refresh, or if the last refresh is more than a day old
	      if (previous_refresh == 0
	    	  || itemDate < previous_refresh
	    	  || (now - last_refresh) > 86400000) {
	    	  new_content = false;
	      }
	      // -----------------------------------------
	      
	      try {
	    	  // Exceptions from loading a thumbnail are logged so the rest of the row still
	    	  // renders.
	    	  imageLoader.DisplayImage(imagePath, thumbnailView);
	      } catch (Exception e) {
	    	  	Log.e(getClass().getName(), "exception caught with file "+imagePath+" = "+e.toString());
	    	  	e.printStackTrace();
	      }
	      
	      // language flag overlay (image)
	      ImageView flagView = (ImageView) feedView.findViewById(R.id.flag_view);
	      
	      if (item.getLanguage().equals("") == false) {		      
		      // An unmapped language gives an empty name, so getIdentifier returns 0 and no flag
		      // image is set.
		      flagView.setImageResource(context.getResources().getIdentifier(getFlagImageName(item.getLanguage()), "drawable", context.getPackageName()));
		      flagView.setVisibility(View.VISIBLE);
	      } else {
	    	  flagView.setVisibility(View.GONE);
	      }
	      
	      // 'new' badge overlay (image) -----------------------------------
	      ImageView badgeView = (ImageView) feedView.findViewById(R.id.badge_view);
	      if (new_content) {
	    	  badgeView.setVisibility(View.VISIBLE);
	      } else {
	    	  badgeView.setVisibility(View.GONE);
	      }
	      // ---------------------------------------------------------------
	      
	      if (mediaIcon != null && (item.getMediaType().equals("document") || item.getMediaType().equals("unknown")))
	    	  mediaIcon.setBackgroundResource(R.drawable.icon_document_white);
	      else if (mediaIcon != null && (item.getMediaType().equals("video") || item.getMediaType().equals("webcast")))
	    	  mediaIcon.setBackgroundResource(R.drawable.icon_video_white);
	      else if (mediaIcon != null)
	    	  mediaIcon.setBackgroundResource(R.drawable.icon_audio_white);
	      
	      
	      if (show_progress_bar) {
	    	  db = DatabaseHelper.getDB(context);
	          // Only the row whose id matches the active download shows its bar and stores it in
	          // NovellInHand.download_progressbar.
	          if (item.getId() == db.getActiveDownloadId()) {
		    	  NovellInHand.download_progressbar = (ProgressBar)feedView.findViewById(R.id.download_progressbar);
		    	  NovellInHand.download_progressbar.setVisibility(View.VISIBLE);
	          }          
	      }
	      
	      // The enclosure size in bytes is shown in megabytes, e.g. 1572864 bytes shows "1.5 MB".
	      filesizeView.setText(humanReadableFilesize(item.getEnclosureSize())+" MB");

	      String t = item.getMediaType();
	      // Documents show no duration.
	      if (t.equals("document") == false) {

              durationView.setText(item.getEnclosureDuration().equals("") ? "00:00" : item.getEnclosureDuration());
	      } else {
	    	  durationView.setText("");
	      }	      
	      return feedView;
    }
    		    	
	/**
	 * Returns the drawable name for a language code, or an empty string when the map has no entry
	 * for it.
	 */
	private String getFlagImageName(String lang) {
		return map.containsKey(lang) ? map.get(lang) : "";
	}
	
	String humanReadableFilesize (long filesize) {
		long unit = 1024*1024;
		// (100 * filesize) / unit is integer division, so the value is cut to two decimals before
		// Math.round, e.g. 1500000 bytes gives 150000000 / 1048576 = 143, shown as 1.43.
		double filesize_mb = Math.round((100l * filesize)/unit)/100.0;
		
		return String.valueOf(filesize_mb);
	}
}
