/*
 * Reads an RSS feed into a Feed with one FeedItem per item. parse wires SAX listeners for channel
 * and item elements, fetches the text through getInputStream and runs Xml.parse. A parse error is
 * logged and then propagates. Channel listeners keep the title as every item's source and the
 * image URL as a fallback image. Item child listeners write into current_feed_item, and the item
 * end listener adds a copy to the feed and starts a new item. The listeners rely on document
 * order: channel values reach only the items that come after them.
 */
package com.novell.inhand.parsers;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.novell.inhand.models.CategoryTag;
import com.novell.inhand.models.Feed;
import com.novell.inhand.models.FeedItem;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Implementation of BaseFeedParser to parse RSS structured feeds.
 * 
 */
public class RSSFeedParser extends BaseFeedParser {

     /**
      * Constructor
      * 
      * @param feedUrl
      *          - the feed url
      */
     public RSSFeedParser(String feedUrl) {
          super(feedUrl);
     }
     
     /**
      * Channel title, stamped on each item as its source.
      */
     String source;
     /**
      * Poster URL of the item being read; cleared at each item end so it does not carry into the
      * next item.
      */
     String image_path;
     /**
      * Channel image URL, used for items that have no poster.
      */
     String channel_image;
     FeedItem current_feed_item;

     /**
      * Utility format for transforming RSS feed date strings to a Date object.
      */
     static SimpleDateFormat RSS_FORMATTER = new SimpleDateFormat(
               "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

     /**
      * Utility format for formatting dates to be stored in the DB, and for
      * Sqlite to understand.
      */
     static SimpleDateFormat SQLITE_FORMATTER = new SimpleDateFormat(
               "yyyy-MM-dd HH:mm:ss", Locale.US);

     /**
      * Method to parse an RSS Feed.
      * 
      * @return A Feed object that represents the parse
      */
     public Feed parse() throws Exception{
    	 // Fresh item for this parse; the item end listener replaces it after each item.
    	 current_feed_item = new FeedItem();
    	 final Feed feed = new Feed();
          // Only elements registered under rss, channel and item are read; the SAX root ignores
          // all others.
          RootElement root = new RootElement("rss");
          Element channel = root.getChild("channel");
          Element item = channel.getChild("item");
          
          channel.getChild("image").getChild("url").setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String s) {
				feed.setImageUrl(s);
				channel_image = s;
			}
        	  
          });

          channel.getChild("title").setEndTextElementListener(
                    new EndTextElementListener() {
						@Override
						public void end(String s) {
							feed.setTitle(s.trim());
							source = s.trim();
						}
                    });

          channel.getChild("description").setEndTextElementListener(
                               new EndTextElementListener() {
                                   @Override
                                   public void end(String s) {
                                        feed.setDescription(s.trim());
                                   }
                     });
          
          // Namespace URIs that match namespaced item children: the duration, the poster element
          // and the encoded content.
          final String itunes_ns = "http://www.itunes.com/dtds/podcast-1.0.dtd";
          
          final String rawvoice_ns = "http://www.rawvoice.com/rawvoiceRssModule/";
          
          final String content_ns = "http://purl.org/rss/1.0/modules/content/";
          
          item.getChild(rawvoice_ns, "poster").setElementListener(new ElementListener(){
			@Override
			public void start(Attributes attributes) {
				// Only the last path segment of the poster URL is URL-encoded, with spaces as %20,
				// so "shows/My Art.jpg" becomes "shows/My%20Art.jpg". With no slash at all, the
				// whole value is encoded.
				String raw_url = attributes.getValue("url");
				if (raw_url != null)
					image_path = raw_url.substring(0, raw_url.lastIndexOf("/") + 1) + URLEncoder.encode(raw_url.substring(raw_url.lastIndexOf("/") + 1)).replace("+", "%20");
			}

			@Override
			public void end() {}
        	   
          });          
          
          item.setEndElementListener(new EndElementListener(){

			@Override
			public void end() { 
				// A poster image wins over the channel image; with neither, the item's image path
				// is not set here.
				if(image_path != null)
					current_feed_item.setImagePath(image_path);
				else if(channel_image != null)
					current_feed_item.setImagePath(channel_image);
					
				image_path = null;
				
				 current_feed_item.setSource(source);
				 feed.addFeedItem(current_feed_item.copy());
				 // each item starts empty, so it keeps none of the previous item's fields
				 current_feed_item = new FeedItem();
			}
		});
          
          item.getChild("title").setEndTextElementListener(
                         new EndTextElementListener() {
                              @Override
                              public void end(
                                        String body) {
                                   current_feed_item
                                         .setTitle(body.trim());
                                   // Language is reset to empty with each title. A "localized"
                                   // category after the title therefore sets it, while one before
                                   // the title is overwritten.
                                   current_feed_item
    		                         .setLanguage("");
                              }
                         });

          item.getChild("link").setEndTextElementListener(
                         new EndTextElementListener() {
                              @Override
                              public void end(
                                        String body) {
                                   current_feed_item
                                         .setLink(body.trim());
                              }
                         });

          item.getChild("description").setEndTextElementListener(
                         new EndTextElementListener() {
                              @Override
                              public void end(
                                        String body) {
                                   current_feed_item
                                         .setDescription(body.trim());
                              }
                         });

          item.getChild("pubDate").setEndTextElementListener(
                         new EndTextElementListener() {
                              @Override
                              public void end(
                                        String body) {
                                   String date = "";
                                   try {
                                        // Reformats from the pattern "EEE, dd MMM yyyy HH:mm:ss Z"
                                        // to "yyyy-MM-dd HH:mm:ss" for SQLite. The output is in
                                        // the device's default time zone, since SQLITE_FORMATTER
                                        // sets none.
                                        date = SQLITE_FORMATTER
                                              .format(RSS_FORMATTER
                                                   .parse(body.trim()));
                                        current_feed_item
                                              .setDate(date);
                                   } catch (ParseException e) {
                                        // the item is left without a date, so it is not stored
                                        Log.v(getClass().getName(), "Unreadable pubDate: " + body);
                                   }
                              }
                         });
          
          item.getChild("enclosure").setElementListener(
                         new ElementListener() {
                              public void end() {}

                              public void start(
                                        Attributes attrs) {
                                   current_feed_item
                                   .setEnclosureUrl(attrs.getValue("url"));
                                   
                                   current_feed_item
                                   .setEnclosureType(attrs.getValue("type"));
                                   
                                   // Size defaults to 0. A missing or non-numeric length attribute
                                   // makes Long.valueOf throw NumberFormatException, which is
                                   // logged, and the finally block stores whichever value is set.
                                   Long enclosure_size = Long.valueOf(0);

                                   try {
                                         enclosure_size = Long.valueOf(attrs.getValue("length"));
                                   } catch (NumberFormatException e) {
                                        Log.v(getClass().getName(), "NumberFormatException thrown when parsing enclosure size: " + attrs.getValue("length"));
                                   }finally{
                                        current_feed_item
                                        .setEnclosureSize(enclosure_size);
                                   }
                              }
                         });
          
          item.getChild(itunes_ns, "duration").setEndTextElementListener(
        		  new EndTextElementListener(){
						@Override
						public void end(String s) {
							 // Duration text is stored untrimmed, unlike the other item fields.
							 current_feed_item
                             .setEnclosureDuration(s);							
						}
        		  
        	  });

          item.getChild("guid").setEndTextElementListener(
                         new EndTextElementListener() {
                              @Override
                              public void end(
                                        String body) {
                                   current_feed_item
                                         .setGuid(body.trim());
                              }
                         });

          item.getChild("category")
                         .setEndTextElementListener(
                                   new EndTextElementListener() {
										public void end(String body) {
					                        // Categories are trimmed and lower-cased. One whose
					                        // first word is "localized" sets the item language to
					                        // its last word, so "Localized Brazilian Portuguese"
					                        // gives language "portuguese" and tag
					                        // "language_portuguese".
					                        String s = body.trim().toLowerCase();
					                        boolean localized = false;
					                          		
											if(s.contains(" ")){
												if(s.substring(0, s.indexOf(" ")).equals("localized")){
													localized = true;
													String language = s.substring(s.lastIndexOf(" ") + 1);
													current_feed_item
													.setLanguage(language);
													current_feed_item.addCategoryTag("language_" + language);
													
												}
											}
											// Other categories containing an underscore split at
											// the first underscore into tag and order, so
											// "overview_3" gives tag "overview" and order 3, while
											// "how_to" keeps the whole text as its tag. A
											// localized category skips this branch and falls to
											// the else, so it is also added as its plain text.
											if(s.contains("_") && !localized){
												CategoryTag ct = new CategoryTag();
												ct.tag = s.substring(0, s.indexOf("_"));
												try {
													ct.order = Integer.parseInt(s.substring(s.indexOf("_") + 1));
												} catch (NumberFormatException e) {
													// no order after the underscore: the whole text is the tag
													ct.tag = s;
												}
												current_feed_item
												.addCategoryTag(ct);
											}
											else{
												current_feed_item
												.addCategoryTag(s);
											}									
										}
                                   });

          item.getChild(content_ns, "encoded")
                         .setEndTextElementListener(
                                   new EndTextElementListener() {
                                        @Override
                                        public void end(
                                                  String body) {
                                             

                                             // The content-namespace encoded body becomes the long
                                             // description, separate from the plain description.
                                             current_feed_item.setLongDescription(body.trim());
                                        }
                                   });

          // A failed fetch gives null text, which makes Xml.parse throw; that error is rethrown
          // like any parse error.
          String _xml = this.getInputStream();
          Log.v("App Stage", "_xml: " + _xml);
          try{
               Xml.parse(_xml, root.getContentHandler());
          }catch(Exception e){
        	  // Logs the feed URL and the link of the item being read, if set, and then rethrows
        	  // the same exception to the caller.
        	  Log.e(getClass().getName(), "RSSFeedParser.java throwing exception for: " + this.feed_url + " -> " + current_feed_item.getLink(), e);
        	  throw e;
          }
          return feed;
     }
}
