/*
 * Describes a product: id, title, URL, descriptions, lists of tags and focus areas, quicklist
 * names and quicklist feed item ids, and an expansion flag. The fields are public and the list
 * getters return the live lists, so callers fill them in place. The constructor creates all four
 * lists empty, so they are never null unless reassigned.
 */
package com.novell.inhand.models;

import java.util.ArrayList;
import java.util.List;

public class Product {

	public int id;
	public String title;
	public String url;
	public String description;
	public String employee_desc;
	public String partner_desc;
	/**
	 * Set separately through setHasQuicklist and not derived from the quicklists list.
	 */
	public boolean has_quicklist;
	public List<String> tags;
	public List<String> focus_areas;
	public List<String> quicklists;
	public List<Integer> quicklist_feed_item_ids;
	public boolean is_expanded;
	
	public Product() {
		tags = new ArrayList<String>();
		focus_areas = new ArrayList<String>();
		quicklist_feed_item_ids = new ArrayList<Integer>();
		quicklists = new ArrayList<String>();
	}
	
	public void setId( int _id ) {
		id = _id;
	}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle( String _title ) {
		title = _title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription( String _description ) {
		description = _description;
	}
	
	public String getUrl() {
		// A missing URL reads back as "", so callers can use it without a null check.
		return url == null ? "" : url;
	}
	
	public void setUrl( String _url ) {
		url = _url;
	}
	
	
	public List<String> getTags() {
		return tags;
	}
	
	public List<String> getFocusAreas() {
		return focus_areas;
	}
	
	public void setHasQuicklist(boolean b) {
		has_quicklist = b;
	}
	
	public boolean hasQuicklist() {
		return has_quicklist;
	}
	
	public void addQuicklistFeedItemId(int _id) {
		quicklist_feed_item_ids.add(_id);
	}
	
	public List<String> getQuicklists(){
		return quicklists;
	}
	
	public List<Integer> getQuicklistFeedItemIds() {
		return quicklist_feed_item_ids;
	}
	
	/**
	 * Prefers the partner description, then the employee one, and returns null when neither is
	 * set.
	 */
	public String getExtraDescription() {
		if(partner_desc != null) {
			return partner_desc;
		}
		if(employee_desc != null) {
			return employee_desc;
		}
		return null;
	}
	
	public String getEmployeeDescription() {
		return employee_desc;
	}
	
	public void setEmployeeDescription(String _description) {
		employee_desc = _description;
	}
	
	public String getPartnerDescription() {
		return partner_desc;
	}
	
	public void setPartnerDescription(String _description) {
		partner_desc = _description;
	}
	
}
