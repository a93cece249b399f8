/*
 * Holds a category's title, description, image path and order, plus a public expansion flag that
 * views can toggle. toString returns the title, so list widgets can show the object directly.
 */
package com.novell.inhand.models;

public class Category {

	String title;
	String description;
	String image_path;
	int order;
	public boolean is_expanded;
	
	public Category( String _title ) {
		title = _title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription( String _description ) {
		description = _description;
	}
	
	public String getImagePath() {
		return image_path;
	}
	
	public void setImagePath( String _image_path ) {
		image_path = _image_path;
	}
	
	public void setOrder( int _order ) {
		order = _order;
	}
	
	public int getOrder( int _order ) {
		return order;
	}
	
	@Override
	public String toString() {
		return title;
	}
	
}
