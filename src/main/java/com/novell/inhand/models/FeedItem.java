/*
 * Models one feed entry: text fields, a media enclosure, category tags, a language and per-user
 * flags such as downloaded, playlisted and playback position. Dates are kept both as the raw
 * string and as a Date parsed with the SQLite pattern, and getDate formats the Date back in that
 * pattern. equals and hashCode compare date, description, link, title, image path and the sorted
 * tag names, while compareTo orders items newest first. isValid and isInDropbox check the item
 * against the preferences and against the application-wide set of Dropbox file names.
 */
package com.novell.inhand.models;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.novell.inhand.NovellInHand;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FeedItem implements Comparable<FeedItem> {
	int id;
	
	String title;
	URL link;
	String description;
	Date date;
	String date_str;
	String image_path;
	String enclosure_type;
	String guid;
	String source;
	String language;
	String duration;
	List<CategoryTag> categories;
	public boolean is_downloaded;
	public boolean is_playlisted;
	public boolean is_expanded;
	int playback_position;
	String played_time;
	String long_description;
	
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat RSS_FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
	/**
	 * Both directions of date conversion in this class use this pattern: four-digit year, month,
	 * day, then 24-hour time, separated by a space.
	 */
	@SuppressLint("SimpleDateFormat")
	static SimpleDateFormat SQLITE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
	String enclosure_url;
	long enclosure_size;
	
	public FeedItem() {
		categories = new ArrayList<CategoryTag>();
	}
	
	public FeedItem( 
			int _id,
			String _title, 
			String _description, 
			String _date, 
			String _image_path, 
			String _enclosure_uri, 
			long _enclosure_size, 
			String _guid,
			String _language ) {
		
		id = _id;
		
		title = _title;
		description = _description;
		// The raw string is kept in date_str so that copy can rebuild the item from the same text.
		// Text that does not match the SQLite pattern makes stringToDate throw RuntimeException.
		date = (_date == null) ? null : stringToDate(_date);
		date_str = _date;
		image_path = _image_path;
		enclosure_url = _enclosure_uri;
		enclosure_size = _enclosure_size;
		guid = _guid;
		
		categories = new ArrayList<CategoryTag>();
		
		// The language is lower-cased and null becomes "", so "EN" yields the preference key
		// "language_en" in isValid.
		language = (_language == null) ? "" : _language.toLowerCase();
		
	}
	
	/**
	 * An item needs a title, description, date, enclosure URL and guid. If it also has a language,
	 * the result comes from the preference "language_<code>", which defaults to false, so a
	 * language that was never enabled hides the item. When a required field is missing, the result
	 * is false whatever the language setting.
	 */
	public boolean isValid( SharedPreferences sp ) {
		
		boolean is_valid = (title != null && description != null && date != null && enclosure_url != null && guid != null);
		
		// language must have been set through the full constructor or setLanguage; with the
		// no-argument constructor it stays null and this line throws.
		if(!language.equals("") && is_valid) {
			return sp.getBoolean("language_" + language, false);
		} else {
			return is_valid;
		}
		
	}
	
	public int getId(  ) {
    	return id;
    }
	
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        // Stores the title trimmed; a null argument throws NullPointerException.
        this.title = title.trim();
    }
    
    public URL getLink() {
        return link;
    }
    
    public void setLink(String link) {
        try {
			// A malformed link is rethrown unchecked, so the caller stops instead of going on with
			// a null link.
			this.link = new URL(link);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description.trim();
    }
    
    public String getDate() {
        // Formats with the SQLite pattern; throws if no date has been set.
        return SQLITE_FORMATTER.format(date);
    }
    
    public void setDate(String date) {
    	
    	// The raw text is stored before parsing, so when parsing fails date_str holds the new text
    	// while date keeps its old value.
    	date_str = date;
    	
        try {
        	this.date = SQLITE_FORMATTER.parse(date.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
        
    }
    
    public String getImagePath() {
    	return image_path;
    }
    
    public void setImagePath(String _image_path) {
        image_path = _image_path.trim();
    }
    
    public String getEnclosureUrl() {
    	return enclosure_url;
    }
    
    public void setEnclosureUrl( String _enclosure_url ) {
    	enclosure_url = _enclosure_url;
    }
    
    public long getEnclosureSize() {
    	return enclosure_size;
    }
    
    public void setEnclosureSize( long _enclosure_size ) {
    	enclosure_size = _enclosure_size;
    }
    
    public String getEnclosureType() {
    	return enclosure_type;
    }
    
    public void setEnclosureType( String _enclosure_type ) {
    	enclosure_type = _enclosure_type;
    }
    
    public String getGuid() {
    	return guid;
    }
    
    public void setGuid( String _guid ) {
    	guid = _guid;
    }
    
    /**
     * Returns the live list, so changes made through it affect equals and hashCode.
     */
    public List<CategoryTag> getCategories() {
    	return categories;
    }
    
    public void setLanguage( String _language ) {
    	language = (_language == null) ? "" : _language.toLowerCase();
    }
    
    public String getLanguage() {
    	return language;
    }
    
    public void addCategoryTag( String _category ) {
    	
    	CategoryTag category = new CategoryTag();
    	// The tag's order stays at its default of 0.
    	category.tag = _category;
    	categories.add( category );
    	
    }
    
    public void addCategoryTag( CategoryTag _category ) {
    	// The same CategoryTag object is added, not a copy, so copy() shares its tags with the
    	// source item.
    	categories.add( _category );
    }
    
    public void addCategoryTag( String _category, int _category_order ) {
		
    	CategoryTag category = new CategoryTag();
    	category.tag = _category;
    	category.order = _category_order;
    	categories.add( category );
    	
    }
    
    public void resetCategories() {
    	categories.clear();
    }
    
    public void setSource(String _source) {
    	source = _source;
    }
    
    public String getSource() {
    	return source;
    }
    
    public void setEnclosureDuration(String _duration) {
    	duration = _duration;
    }
    
    public String getEnclosureDuration() {
    	return (duration != null) ? duration : "";
    }
    
    public void setPlayedTime(String s) {
    	played_time = s;
    }
    
    public String getPlayedTime() {
    	return played_time;
    }
    
    public void setDownloaded() {
    	is_downloaded = true;
    }
    
    public boolean isDownloaded() {
    	return is_downloaded;
    }
    
    public void setPlaylisted() {
    	is_playlisted = true;
    }
    
    public boolean isPlaylisted() {
    	return is_playlisted;
    }
    
    public String getMediaType() {
    	// Checks "video", then "pdf", then "audio", so a type containing both words, such as
    	// "video/audio", gives "video". "application/pdf" gives "document", a null type gives ""
    	// and any other type gives "unknown".
    	return (enclosure_type == null) ? "" : ( 
    		enclosure_type.contains("video") ? "video" : (
    		enclosure_type.contains("pdf") ? "document" : (
    		enclosure_type.contains("audio") ? "audio" : "unknown" )));
    }
    
    public int getPlaybackPosition() {
    	return playback_position;
    }
    
    public void setPlaybackPosition( int p ) {
    	// Zero and negative positions are both stored as 0.
    	if( p > 0 ) {
    		playback_position = p;
    	} else {
    		playback_position = 0;
    	}
    }
    
    public FeedItem copy() {
    	// The copy gets id 0 and parses its date again from date_str. Its link, downloaded,
    	// playlisted and expanded flags, playback position and played time are not copied, so the
    	// copy does not equal an original whose link was set.
    	FeedItem copy = new FeedItem(0, title, description, date_str, image_path, enclosure_url, enclosure_size, guid, language );
    	for( CategoryTag category: categories ) {
    		copy.addCategoryTag( category );
    	}
		copy.setSource( source );
		copy.setEnclosureType( enclosure_type );
		copy.setEnclosureDuration( duration );
		copy.setLongDescription(long_description);
    	return copy;
    }
    
    public void setLongDescription(String _long_description) {
    	long_description = _long_description;
    }
    
    public String getLongDescription() {
    	// Falls back to the short description, then to "".
    	return long_description != null ? long_description : (description != null ? description : "");
    }
    
    @Override
    public String toString() {
    	return guid;
    }

	@Override
	public int hashCode() {
		// Mixes in the same fields that equals compares, taking the tags as sorted names. Tags [b,
		// a] and [a, b] both feed "a" then "b", so they hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((date == null) ? 0 : date.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((link == null) ? 0 : link.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((image_path == null) ? 0 : image_path.hashCode() );
		for( String categoryTag: sortedCategoryTags() ) {
			result = prime * result + categoryTag.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FeedItem other = (FeedItem) obj;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (link == null) {
			if (other.link != null)
				return false;
		} else if (!link.equals(other.link))
			return false;
		if (image_path == null) {
			if (other.image_path != null)
				return false;
		} else if (!image_path.equals(other.image_path))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		// The category tags count as in hashCode(), in any order.
		return sortedCategoryTags().equals(other.sortedCategoryTags());
	}
	
	/**
	 * Builds a fresh list of tag names through CategoryTag.toString and sorts it, which makes the
	 * tag order irrelevant to equality.
	 */
	private List<String> sortedCategoryTags() {
		ArrayList<String> categoryTags = new ArrayList<String>();
		for( CategoryTag ct: this.getCategories() ) {
			categoryTags.add(ct.toString());
		}
		Collections.sort(categoryTags);
		return categoryTags;
	}
	
	public boolean isInDropbox() {
		// Takes the file name from the enclosure URL and looks it up in the application-wide set.
		// Returns false when that set has not been filled or the item has no enclosure URL.
		if( NovellInHand.filenamesInDropbox != null && this.getEnclosureUrl() != null ) {
			return NovellInHand.filenamesInDropbox.contains(NovellInHand.getFilename(this.getEnclosureUrl()));
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(FeedItem another) {
		// A null argument counts as smaller. The receiver's date and the argument's date are
		// swapped in the comparison so that later dates sort first.
		if(another == null) return 1;
		// sort descending, most recent first
		return another.date.compareTo(date);
	}
	
	
	/**
	 * Convenience method to convert a date string in the
	 * SQLite format to a proper date.
	 * 
	 * @param _date
	 * 			The date string you wish to convert to a real date
	 * @return
	 * 			The Date set according to the given date string
	 */
	public Date stringToDate(String _date){
		
		try {
			
			// The string is trimmed before parsing, so surrounding spaces are accepted.
			Date d = SQLITE_FORMATTER.parse(_date.trim());
			return d;
			
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		
	}
    
}
