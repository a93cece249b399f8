package com.novell.inhand.models;

import android.content.Context;
import android.util.Log;

import com.novell.inhand.helpers.AuthenticationHelper;
import com.novell.inhand.parsers.LoginXMLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the login
 * xml
 *
 */
public class LoginXML {

	/**
	 * All lists start empty and the user status starts as "", so nothing here is null after
	 * construction.
	 */
	private List<String> feeds;
	private String userstatus;
	
	private String url;
	private Context context;
	
	List<String> focus_area_tags;
	List<String> media_type_tags;
	List<Product> products;
	
	/**
	 * Creates an empty login xml
	 */
	public LoginXML( Context _context ) {
		
		feeds = new ArrayList<String>();
		focus_area_tags = new ArrayList<String>();
		media_type_tags = new ArrayList<String>();
		products = new ArrayList<Product>();
		context = _context;
		userstatus = "";
		
	}
	
	/**
	 * Creates a login xml to be parsed from the link passed in
	 * 
	 * @param _url
	 * 			The URL of the login xml to be parsed
	 */
	public LoginXML( Context _context, String _url ) {
		
		this( _context );
		
		url = _url;
		
	}
	
	/**
	 * Method to load an login xml from the URL
	 * given in the constructor.
	 * 
	 * @return
	 * 		An LoginXML object parsed from the
	 * 		login xml located at the URL
	 * 		given in the constructor.
	 * @throws Exception 
	 */
	public LoginXML loadFeed() throws Exception{
		
		LoginXML loginxml = null;
		
		// Any URL containing "https" anywhere triggers a login first. reAuth swallows its
		// failures, so parsing goes on even when that login failed. A null url throws here.
		if(url.contains("https")) {
			
			AuthenticationHelper auth = new AuthenticationHelper(context);
			auth.reAuth(url);
				
			Log.v("Novell Stage","LoginXML loadFeed() reauthenticating... url: "+url);
			
		}
		
		try {
		
			LoginXMLParser parser = new LoginXMLParser(context,url);
			// Returns the parser's new LoginXML, not this one. Exceptions are logged and rethrown.
			loginxml = parser.parse();
		
		} catch (Exception e) {
			Log.e("Novell Stage", "LoginXML.java: Exception: "+e.getMessage());
			throw e;
		}
		return loginxml;
		
	}
	
	/**
	 * Returns the user status
	 * from login xml
	 * 
	 * @return
	 * 		String user status
	 */
	public String getUserStatus() {
		return this.userstatus;
	}
	
	/**
	 * Sets user status
	 * from login xml
	 */
	public void setUserStatus(String _userstatus) {
		this.userstatus = _userstatus;
	}
	
	
	/**
	 * Returns the feed URLs
	 * from login xml
	 * 
	 * @return
	 * 		List<String> feed URLs
	 */
	public List<String> getFeeds() {
		// The live list is returned; callers' changes show up here.
		return this.feeds;
	}
	
	/**
	 * Adds a feed URL
	 */
	public void addFeed( String _url ) {
		feeds.add( _url );
	}
	
	private class FocusAreaTag {
		
	}
	
	public void addFocusAreaTag( String t ) {
		focus_area_tags.add( t );
	}
	
	public List<String> getFocusAreaTags() {
		return this.focus_area_tags;
	}
	
	public void addContentTypeTag( String t ) {
		media_type_tags.add( t );
	}
	
	public List<String> getContentTypeTags() {
		return this.media_type_tags;
	}
	
	public void addProduct(Product _product) {
		products.add(_product);
	}
	
	public void addProducts(List<Product> _products) {
		// Replaces the list with the one passed in, discarding any products already added.
		products = _products; 
	}
	
	public List<Product> getProducts() {
		return this.products;
	}
	
	private class ContentTypeTag {
		
	}
	
	private class Playlist {
		
	}
	
	private class Featured {
		
	}
}
