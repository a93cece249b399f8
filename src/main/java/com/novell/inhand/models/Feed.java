/*
 * Holds one feed's URL, title, description, image URL, status and its items in the order they were
 * added. loadFeed fetches and parses the URL through RSSFeedParser and returns the parser's new
 * Feed, leaving this object unchanged. On any exception it logs the error and returns null, so
 * callers must check for null.
 */
package com.novell.inhand.models;

import android.util.Log;

import com.novell.inhand.parsers.RSSFeedParser;

import java.util.ArrayList;
import java.util.List;

public class Feed {

	private String url;
	String title;
	String description;
	
	String feed_image_url;
	
	/**
	 * Starts empty and is returned directly by getFeedItems, so callers that add to that list
	 * change this feed.
	 */
	List<FeedItem> feed_items = new ArrayList<FeedItem>();
	
	int status;
	
	public Feed() {
		
	}
	
	public Feed(String _url) {
		url = _url;
	}

	public Feed(String _url, String _title, String _description, String _feed_image_url, int _status ) {

		url = _url;
		title = _title;
		description = _description;
		feed_image_url = _feed_image_url;
		status = _status;

	}
	
	public String getURL() {
		
		return url;
		
	}
	
	public void setTitle(String _title) {
		
		title = _title;
		
	}
	
	public String getTitle() {
		
		return title;
		
	}
	
	public void setDescription(String _description) {
		
		description = _description;
		
	}
	
	public String getDescription() {
		
		return description;
		
	}

	public void addFeedItem(FeedItem _fi) {
		
		feed_items.add(_fi);
		
	}
	
	public List<FeedItem> getFeedItems() {
		
		return feed_items;
		
	}
	
	public void setImageUrl(String _fiu) {
		
		feed_image_url = _fiu;
		
	}
	
	public String getImageUrl() {
		
		return feed_image_url;
		
	}
	
	public String getImageFilename() {
		
		return feed_image_url;
		
	}
	

	public void setStatus(int _status) {
		status = _status;
	}
	
	public int getStatus() {
		
		return status;
		
	}
	
	public Feed loadFeed() {
		
		Feed feed = null;
		try {
			
			Log.e("Novell Stage","loadFeed() url: "+url);
			
			RSSFeedParser parser = new RSSFeedParser(url);
			feed = parser.parse();
		
		} catch (Exception e) {
			Log.e( getClass().getName(), "Feed.java: Exception thrown", e);
		}
		return feed;
		
	}
}
