/*
 * Keeps the app's local SQLite store of feed items, categories, products, playlist, downloads and
 * user filters, and runs all reads and writes against it. On first construction it copies a
 * prebuilt database from the assets into the app's databases directory, unless the file there
 * already holds at least one feed item, and then opens it through SQLiteOpenHelper. An upgrade to
 * version 10 marks the file to be overwritten again once the helper has released it. Every query
 * method goes through the static db handle, which close() clears along with the singleton, so
 * callers get a fresh helper from getDB afterwards. Most listings take a filtered flag that keeps
 * only items whose source, focus area and media type appear in config_filters with state 1.
 * Refreshing works by setting keep_flag to 0, re-adding or re-flagging what still exists, and then
 * deleting rows left at 0.
 */
package com.novell.inhand.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.models.Category;
import com.novell.inhand.models.CategoryTag;
import com.novell.inhand.models.ConfigFilter;
import com.novell.inhand.models.Feed;
import com.novell.inhand.models.FeedItem;
import com.novell.inhand.models.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton SQLiteOpenHelper whose schema comes from the bundled database file rather than from
 * onCreate; one static connection serves every data-access method.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Shared by every instance and set only by the constructor; methods use it without a null
	 * check, so they need a helper that has not been closed.
	 */
	private static SQLiteDatabase db;
	private static final String DATABASE_NAME = "main";
	/**
	 * Passed to SQLiteOpenHelper; when the stored version is lower, the first getReadableDatabase
	 * call runs onUpgrade from that version.
	 */
	static final int DB_VERSION = 10;
	/**
	 * App-private paths taken from the context. The "databases" directory is where SQLiteOpenHelper
	 * opens DATABASE_NAME, so the copied file is the one opened.
	 */
	private String FILES_PATH;
	/**
	 * Ends with "/" so that DATABASE_NAME can be appended directly to form the file path.
	 */
	private String DATABASE_PATH;
	
	// Singleton instance
	private static DatabaseHelper instance = null;
	
	/**
	 * Used for the assets, the databases and files directories, and the local broadcast sent
	 * during the upgrade.
	 */
	Context context;
	
	// Set by the version 10 upgrade: the file is replaced once the helper has closed it.
	boolean database_outdated;
	
	// We don't want to load a truckton of feed items at once because the performance isn't worth it. 
	int max_items_per_query = 10000;
	
	/**
	 * Order matters: ensure a usable file exists, open it (which may run onUpgrade), and only then
	 * replace the file if the upgrade asked for it.
	 */
	public DatabaseHelper(Context _context) {
		super(_context, DATABASE_NAME, null, DB_VERSION);
		
		context = _context;
		// getDatabasePath returns the full file path; its parent is the directory that
		// openDatabase and the copy both use.
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		FILES_PATH = context.getFilesDir() + "/";
		
		try {
			// Copies the asset only when checkDatabase rejects the current file; a failed copy is
			// printed and construction goes on, so the open below may still find no usable file.
			createDatabase();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Opening through the helper is what compares the stored version with DB_VERSION and can
		// call onUpgrade, which may set database_outdated.
		if (checkDatabase()) {
			db = this.getReadableDatabase();
		}
		
		// close() also sets instance to null, but getDB stores the new object after this
		// constructor returns, and db is reopened on the last line of this block.
		if (database_outdated) {
			try {
				close();
				copyDatabase();
			} catch(Exception e) {
				Log.e("com.novell.inhand", "Error overwriting database during upgrade:" + e.getMessage());
			}
			db = this.getReadableDatabase();
		}
	}
	
	/**
	 * Returns the shared helper, building it on first use; after close() the next call builds a
	 * new helper, which re-runs the file check and may copy the asset again.
	 */
	public static DatabaseHelper getDB(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		
		return instance;
	}
	
	/**
	 * Left empty because tables arrive with the copied asset; SQLiteOpenHelper calls this only for
	 * a database that has no stored version.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	/**
	 * Steps run in ascending order and each one moves oldVersion forward, so a database at version
	 * 5 skips the first two blocks and runs those for 6, 7, 8, 9 and 10; each block probes for its
	 * column first, so a file that already has it is not altered twice.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.v("com.novell.inhand", "inside onUpgrade method");
		Log.v("com.novell.inhand", "old version = " + Integer.toString(oldVersion));
		Log.v("com.novell.inhand", "new version = " + Integer.toString(newVersion));
		
		// Database Update to Version 2
		if (oldVersion < 2) {
			// getColumnIndex reads the result's column names, so the probe works even when the
			// table has no rows and the query returns none.
			Cursor c = db.rawQuery("select * from config_filters limit 0, 1", null);
			int column_index = c.getColumnIndex("keep_flag");
			if (column_index == -1) {
				db.execSQL("alter table config_filters add column keep_flag int");
			}
			oldVersion = 2;
			c.close();
		}
		
		// Database Update to Version 3
		if (oldVersion < 3) {
			Cursor c = db.rawQuery("select * from products limit 0, 1", null);
			int column_index = c.getColumnIndex("number_children");
			if (column_index == -1) {
				db.execSQL("alter table products add column number_children int");
				// products_children is dropped only in the same branch that adds the column, so a
				// file that already has number_children keeps whatever it has.
				db.execSQL("drop table products_children");
			}
			oldVersion = 3;
			c.close();
		}
		
		// Database Update to Version 6
		if (oldVersion < 6) {
			Cursor c = db.rawQuery("select * from feed_items limit 1", null);
			int column_index = c.getColumnIndex("long_description");
			if (column_index == -1) {
				db.execSQL("alter table feed_items add column long_description text");
			}
			oldVersion = 6;
			c.close();
		}
		
		// Database Update to Version 7
		if (oldVersion < 7) {
			Cursor c = db.rawQuery("select * from download_queue limit 1", null);
			int column_index = c.getColumnIndex("for_dropbox_queue");
			
			// Only download_queue is probed; the downloads column is added in the same branch on
			// the assumption that both tables are at the same schema stage.
			if (column_index == -1) {
				db.execSQL("alter table download_queue add column for_dropbox_queue int");
				db.execSQL("alter table downloads add column in_dropbox_queue int");
			}
			oldVersion = 7;
			c.close();
		}
		
		// Database Update to Version 8
		if (oldVersion < 8) {
			Cursor c = db.rawQuery("select * from focus_area_tags limit 1", null);
			int column_index = c.getColumnIndex("sort_order");
			
			// The single probe on focus_area_tags.sort_order gates all six column additions across
			// three tables.
			if (column_index == -1) {
				db.execSQL("alter table focus_area_tags add column sort_order int");
				db.execSQL("alter table media_type_tags add column sort_order int");
				db.execSQL("alter table feeds add column sort_order int");
				db.execSQL("alter table focus_area_tags add column number_children int");
				db.execSQL("alter table media_type_tags add column number_children int");
				db.execSQL("alter table feeds add column number_children int");
			}
			oldVersion = 8;
			c.close();
		}
		
		// Database Update to Version 9
		if (oldVersion < 9) {
			Cursor c = db.rawQuery("select * from products limit 1", null);
			int column_index = c.getColumnIndex("sort_order");
			
			if (column_index == -1) {
				db.execSQL("alter table products add column sort_order int");
			}
			oldVersion = 9;
			c.close();
		}
		
		// Database Update to Version 10
		if (oldVersion < 10) {
			// We want to overwrite the existing database.
			// onCreate() won't work because the database already exists.
			try {
				// Nothing is copied inside onUpgrade; the flag makes the constructor close the
				// helper, copy the asset over the file and reopen it after this method returns.
				Log.i("com.novell.inhand", "onUpdate called...overwriting existing database.");
				// SQLite still has the file open here, so the constructor overwrites it after closing.
				// Errors are only logged, so the upgrade still counts as finished.
				database_outdated = true;
				
				// Let the app know we're done.
				Intent intent = new Intent("refresh_view");
				// The broadcast goes out through LocalBroadcastManager, so only receivers in this
				// process registered for "refresh_view" get it, and it is sent before the file is
				// actually replaced.
				intent.putExtra("message", "Database updated. Refresh feeds.");
			    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			} catch(Exception e) {
				Log.e("com.novell.inhand", "Error overwriting database during upgrade:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Leaves an existing file alone when checkDatabase accepts it; otherwise copies the asset and
	 * lets a copy failure propagate to the caller.
	 */
	public void createDatabase () throws Exception{
		boolean db_exists = checkDatabase();
		
		if(db_exists) {
			// do nothing - database already exist
		} else {
			try {
				// copy the bundled database
				copyDatabase();
				
			} catch(Exception e) {
				throw e;
			}
		}
	}
	
	
	/**
	 * Opens the file directly, outside the helper, to decide whether it can be used; a file whose
	 * feed_items table is empty counts as unusable, so createDatabase would overwrite it with the
	 * asset.
	 */
	private boolean checkDatabase() {
		SQLiteDatabase checkDB = null;
		boolean is_valid = false;
		
		// A missing file or missing feed_items table raises SQLiteException and leaves is_valid
		// false; if the open succeeded before the query failed, checkDB is still non-null.
		try {
			// open db
			checkDB = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			// check if it's a valid database
			Cursor c = checkDB.rawQuery("select _id from feed_items limit 1", null);
			if (c.getCount() > 0) {
				is_valid = true;
			}
			c.close();
			checkDB.close();
		} catch (SQLiteException e) {
			// Do nothing...database doesn't exist
			Log.i("com.novell.inhand", "Database does not exist. Creating...");
		}
		
		// This second close covers the path where the query threw after the open, so the file is
		// not left open.
		if (checkDB != null) {
			checkDB.close();
		}
		
		// Examples: no file gives null and false; an opened file with 0 feed items gives false;
		// one with at least 1 row gives true.
		return ((checkDB != null) && is_valid);
	}

	/**
	 * Streams the asset named like the database over the file the helper opens, then copies the
	 * feed logos, so logos are refreshed on every database copy.
	 */
	private void copyDatabase() throws Exception {
		// Open db 
		InputStream myInput = context.getAssets().open(DATABASE_NAME);
		
		// Path to db
		File db_file = new File(DATABASE_PATH, DATABASE_NAME);
		
		// Make sure directory was created successfully
		db_file.mkdirs();
		
		// delete file
		db_file.delete();
		
		// Create new file
		db_file.createNewFile();
		
		// Write new file
		OutputStream myOutput = new FileOutputStream(db_file);
		
		// Copies in 1024-byte chunks until read returns -1 at end of stream; a partial read only
		// shortens the write for that chunk.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		
		myOutput.flush();
		myOutput.close();
		myInput.close();
		
		copyFeedLogosToInternalStorage();
	}
	
	/**
	 * Makes a byte-for-byte copy of the live database file into the application directory on
	 * external storage, replacing any earlier copy of the same name.
	 */
	private void backupDatabase() throws Exception {
		// Open db 
		InputStream myInput = new FileInputStream(new File(DATABASE_PATH, DATABASE_NAME));
		
		// Path to backup location
		File backup_db_file = new File(Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/" , DATABASE_NAME);
		
		// Make sure directory was created successfully
		backup_db_file.mkdirs();
		
		// delete file
		backup_db_file.delete();
		
		// Create new file
		backup_db_file.createNewFile();
		
		// Write new file
		OutputStream myOutput = new FileOutputStream(backup_db_file);
		
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * Deletes the file first and then closes the helper; because close() clears the singleton, the
	 * next getDB call builds a helper that copies the asset again.
	 */
	public void deleteDatabase() {
		// Path to db
		String db_path = DATABASE_PATH + DATABASE_NAME;
		File db_file = new File(db_path);
		
		if (db_file.delete()) {
			Log.v("com.novell.inhand", "database deleted successfully");
		} else {
			Log.v("com.novell.inhand", "error deleting database");
		}
		
		close();
	}
	
	/**
	 * Closes the shared connection, clears the static handle and the singleton, then closes the
	 * helper's own connection; any method called on this object afterwards has no connection.
	 */
	@Override
	public void close() {
		if (db != null) {
			db.close();
		}
		
		db = null;
		instance = null;
		
		super.close();
	}
	
	/**
	 * Works on the shared connection; pair each call with endTransaction, as SQLite transactions
	 * on one connection nest.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	/**
	 * Always marks the transaction successful before ending it, so everything done since
	 * beginTransaction is committed; there is no path here that rolls back.
	 */
	public void endTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/*******************
	 * Get Feed Items
	 ******************/
	public void add(FeedItem _fi) {
		// Inserts a new row unconditionally, with keep_flag 1 so the next removeOldFeedItems keeps
		// it, and then records its categories and their focus area and media type links.
		ContentValues cv = new ContentValues();
		cv.put("title", _fi.getTitle());
		cv.put("description", _fi.getDescription());
		cv.put("date", _fi.getDate());
		cv.put("image_path", _fi.getImagePath());
		cv.put("enclosure_url", _fi.getEnclosureUrl());
		cv.put("enclosure_size", _fi.getEnclosureSize());
		cv.put("enclosure_type", _fi.getEnclosureType());
		cv.put("guid", _fi.getGuid());
		cv.put("language", _fi.getLanguage());
		cv.put("enclosure_duration", _fi.getEnclosureDuration());
		cv.put("keep_flag", 1);
		cv.put("long_description", _fi.getLongDescription());
		cv.put("source", _fi.getSource());
		
		// insert returns the new row id, or -1 when the insert fails; addCategories then uses that
		// id for every join row.
		long feed_item_id = db.insert("feed_items", "_id", cv);
		
		addCategories(feed_item_id, _fi);
		
	}
	
	/**
	 * Uses the guid to find an existing row; an unchanged item is only re-flagged, while a changed
	 * one is inserted again as a new row and the old row is not touched here, so after
	 * resetKeepFlags it stays at 0 and removeOldFeedItems deletes it.
	 */
	public void addIfUnique(FeedItem _fi) {
		boolean feed_item_changed = true;
		
		// If several rows share the guid, only the first one returned is compared.
		Cursor c = db.rawQuery("select _id from feed_items where guid = ?;", new String[] {_fi.getGuid()});
		if (c.getCount() == 0) {
			add(_fi);
		} else {
			c.moveToFirst();
			int cur_id = c.getInt(0);
			FeedItem cur_fi = getFeedItemById(cur_id);
			// Categories are loaded onto the stored item before hashing so both objects carry tags
			// when their hashCode values are compared.
			cur_fi = feedItemWithLoadedCategories(cur_fi);
			
			int cur_hash = cur_fi.hashCode();
			int new_hash = _fi.hashCode();
			
			if (cur_hash == new_hash) {
				feed_item_changed = false;
			}
			
			if (feed_item_changed) {
				add(_fi);
			} else {
				// The id comes from the cursor as an int, so it is appended to the SQL as a
				// number.
				db.execSQL("update feed_items set keep_flag = 1 where _id = " + Integer.toString(cur_id) + ";");
			}
		}
		
		c.close();
	}
	
	public boolean feedItemExists(int _fi_id) {
		Cursor c = db.rawQuery("select _id from feed_items where _id = ?", new String[] {Integer.toString(_fi_id)});
		int size = c.getCount();
		
		c.close();
		
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A category id of 0 selects every feed item rather than one category.
	 */
	public List<FeedItem> getAllFeedItems(boolean _filtered) {
		return getAllFeedItems(0, _filtered);
	}
	
	/**
	 * Picks one of four queries by category and filter, each sorted newest date first, then
	 * language, and capped at max_items_per_query rows; rows are mapped without long description,
	 * playback position or download and playlist flags, which only getFeedItemById sets.
	 */
	public List<FeedItem> getAllFeedItems(int _category_id, boolean _filtered) {
		Cursor c = null;
		List<FeedItem> feedItems = new ArrayList<FeedItem>();
		
		if (_category_id == 0) {
			if (_filtered) {
				c = db.rawQuery("select * from feed_items where "
						+ "source in (select name from config_filters where type = 'source' and state = 1) and "
						+ "_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and "
						+ "_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) "
						+ "order by date desc, language asc limit ?", 
						new String[] {Integer.toString(max_items_per_query)});
			} else {
				c = db.rawQuery("select * from feed_items order by date desc, language asc limit ?", 
						new String[] {Integer.toString(max_items_per_query)});
			}
		} else {
			if (_filtered) {
				c = db.rawQuery("select * from feed_items where _id in (select feed_item_id from feed_items_categories "
						+ "where category_id = ?) and "
						+ "(source in (select name from config_filters where type = 'source' and state = 1) and "
						+ "_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) "
						+ "and _id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1))) "
						+ "order by date desc, language asc limit ?", 
						new String[] {Integer.toString(_category_id), Integer.toString(max_items_per_query)});
			} else {
				c = db.rawQuery("select * from feed_items where _id in (select feed_item_id from feed_items_categories where category_id = ?) order by date desc, language asc limit ?", 
						new String[] {Integer.toString(_category_id), Integer.toString(max_items_per_query)});
			}
		}
		
		// A failure while reading rows is printed and the items read so far are returned; the
		// cursor is closed in every case.
		try {
			if (c.moveToFirst()) {
				do {
					FeedItem fi = new FeedItem(c.getInt(c.getColumnIndex("_id")),
							c.getString(c.getColumnIndex("title")),
							c.getString(c.getColumnIndex("description")),
							c.getString(c.getColumnIndex("date")),
							c.getString(c.getColumnIndex("image_path")),
							c.getString(c.getColumnIndex("enclosure_url")),
							c.getLong(c.getColumnIndex("enclosure_size")),
							c.getString(c.getColumnIndex("guid")),
							c.getString(c.getColumnIndex("language")));
					fi.setSource(c.getString(c.getColumnIndex("source")));
					fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
					fi.setEnclosureType(c.getString(c.getColumnIndex("enclosure_type")));
					feedItems.add(fi);
				} while (c.moveToNext());
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		
		return feedItems;
	}
	
	/**
	 * Returns null when no row has this id; otherwise fills every stored field and then marks the
	 * item downloaded if it is in downloads or still in download_queue, and playlisted if it has a
	 * playlist row.
	 */
	public FeedItem getFeedItemById(int _id) {
		Cursor c = db.rawQuery("select * from feed_items where _id = ?", 
				new String[] {Integer.toString(_id)});
		FeedItem fi = null;
		
		if (c.moveToFirst()) {
			fi = new FeedItem(c.getInt(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("title")),
					c.getString(c.getColumnIndex("description")),
					c.getString(c.getColumnIndex("date")),
					c.getString(c.getColumnIndex("image_path")),
					c.getString(c.getColumnIndex("enclosure_url")),
					c.getLong(c.getColumnIndex("enclosure_size")),
					c.getString(c.getColumnIndex("guid")),
					c.getString(c.getColumnIndex("language")));
			fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
			fi.setSource(c.getString(c.getColumnIndex("source")));
			fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
			fi.setEnclosureType(c.getString(c.getColumnIndex("enclosure_type")));
			fi.setPlaybackPosition(c.getInt(c.getColumnIndex("time_played")));
			fi.setLongDescription(c.getString(c.getColumnIndex("long_description")));
			c.close();
						
			// Each lookup is one small query per table, so list methods that call this for every
			// row run several queries per item.
			Cursor dc = db.rawQuery("select feed_item_id from downloads where feed_item_id = ?", new String[] {Integer.toString(fi.getId())});
			Cursor dqc = db.rawQuery("select feed_item_id from download_queue where feed_item_id = ?", new String[] {Integer.toString(fi.getId())});
			if ((dc.getCount() > 0) || (dqc.getCount() > 0)) {
				fi.setDownloaded();
			}
			dc.close();
			dqc.close();
			
			Cursor pc = db.rawQuery("select feed_item_id from playlist where feed_item_id = ?", new String[] {Integer.toString(fi.getId())});
			if (pc.getCount() > 0) {
				fi.setPlaylisted();
			}
			pc.close();
		}
		c.close();

		return fi;
	}
	
	/**
	 * Adds the item's category names to the object it is given and returns that same object.
	 */
	public FeedItem feedItemWithLoadedCategories(FeedItem _fi) {
		// Adds each category name linked to the item through feed_items_categories; an item with
		// no links is returned unchanged.
		Cursor c = db.rawQuery("select name from categories where _id in (select category_id from feed_items_categories where feed_item_id = ?)", 
		        new String[] {Integer.toString(_fi.getId())});
		if (c.moveToFirst()) {
			do {
				_fi.addCategoryTag(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		
		return _fi;
	}

	/**
	 * The query from getIntersectQuery already carries the config filter clauses, so the list is
	 * filtered whichever value _filtered has; each row is then loaded in full by id.
	 */
	public List<FeedItem> getFeedItemsByProduct(String _product_title, boolean _filtered) {
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		Cursor c = db.rawQuery(getIntersectQuery(_product_title, _filtered) + " order by date desc", null);
		if (c.moveToFirst()) {
			do {
				feed_items.add(this.getFeedItemById(c.getInt(0)));
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Resolves a focus area title to its tags in focus_area_tags, the tags to category ids, and
	 * those to feed items; the filtered form also requires enabled focus area, media type and
	 * source filters.
	 */
	public List<FeedItem> getFeedItemsByFocusArea(String title, boolean _filtered) {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		if (!_filtered) {
			c = db.rawQuery(
				"select _id from feed_items where _id in (select feed_item_id from feed_items_categories where " +
					"category_id in (select _id from categories where name in (select tag from focus_area_tags where title = ?))" +
				") order by date desc, language asc;", new String[] {title});
		} else {
			c = db.rawQuery(
				"select _id from feed_items where " +
					"_id in (select feed_item_id from feed_items_categories where category_id in " +
						"(select _id from categories where name in (select tag from focus_area_tags where title = ?))" +
					") and " +
					"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
					"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) " +
					"and source in (select name from config_filters where type = 'source' and state = 1) " +
					"order by date desc, language asc;", new String[] {title});
		}
		
		if (c.moveToFirst()) {
			do {
				feed_items.add(this.getFeedItemById(c.getInt(0)));
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}

	/**
	 * The filtered form leaves out the source filter check, because the source is fixed by the
	 * argument.
	 */
	public List<FeedItem> getFeedItemsBySource(String _source_title, boolean _filtered) {
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		String sql;
		
		if (!_filtered) {
			sql = "select _id from feed_items where source = ? "
				+ "order by date desc, language asc";
		} else {
			sql = "select _id from feed_items where source = ? and "
				+ "_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and "
				+ "_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) "
				+ "order by date desc, language asc";
		}
		
		Cursor c = db.rawQuery(sql, 
				new String[] {_source_title});
		if (c.moveToFirst()) {
			do {
				feed_items.add(this.getFeedItemById(c.getInt(0)));
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Builds the same media type clauses as getFeedItemsByMediaType and answers only whether the
	 * filtered query finds at least one row.
	 */
	public boolean hasFeedItemsForMediaType(String _media_type) {
		Cursor tags_c = db.rawQuery("select tag from media_type_tags where title = ?", new String[] {_media_type});
		List<String> types = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		
		if (tags_c.moveToFirst()) {
			do {
				// Tags containing "/" are matched against enclosure_type and all others against
				// category names; tags "audio/mpeg" and "podcast" give the clause enclosure_type =
				// 'audio/mpeg' and the list 'podcast'.
				if (tags_c.getString(0).contains("/")) {
					types.add(tags_c.getString(0));
				} else {
					tags.add(tags_c.getString(0));
				}
			} while (tags_c.moveToNext());
		}
		
		tags_c.close();
		
		// Values are joined into the SQL text rather than bound, which is why single quotes are
		// doubled; with two types the clause reads "enclosure_type = 'a' or enclosure_type = 'b'".
		String type_clause = "";
		if (types.size() > 0) {
			for (int i=0; i<types.size(); i++) {
				// Escape all single quotes in the media type.
				type_clause += "enclosure_type = '" + types.get(i).replace("'", "''") + "'";
				if (i < types.size()-1) {
					type_clause += " or ";
				}
			}
		} else {
			// If there are no media types, set the type_clause so something won't be found, but won't throw an error.
			type_clause += "0";
		}
		
		// With no plain tags the list stays empty and the SQL reads "name in ()", which SQLite
		// accepts as matching nothing.
		String tag_clause = "";
		if (tags.size() > 0) {
			for (int i=0; i<tags.size(); i++) {	
				tag_clause += "'" + tags.get(i).replace("'", "''") + "'";
				if (i < tags.size()-1) {
					tag_clause += ", ";
				}
			}
		}
		
		// Select all feed items that:
		// have media type tag match
		// have category that matches
		Cursor c = db.rawQuery(
			"select * from feed_items where (" +
				type_clause + " or " +
				"_id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name in (" + tag_clause + ")))) and " +
				"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
				"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) and " +
				"source in (select name from config_filters where type = 'source' and state = 1) " +
				"order by date desc;", null);
		
		boolean has_items;
		if (c.getCount() > 0) {
			has_items = true;
		} else {
			has_items = false;
		}
		c.close();
		
		return has_items;
	}
	
	/**
	 * A media type title maps to several tags; items match if their enclosure type equals one of
	 * the type tags or they carry a category named by one of the other tags.
	 */
	public List<FeedItem> getFeedItemsByMediaType(String _media_type, boolean _filtered) {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		Cursor tags_c = db.rawQuery("select tag from media_type_tags where title = ?", new String[] {_media_type});
		List<String> types = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		
		if (tags_c.moveToFirst()) {
			do {
				if (tags_c.getString(0).contains("/")) {
					types.add(tags_c.getString(0));
				} else {
					tags.add(tags_c.getString(0));
				}
			} while (tags_c.moveToNext());
		}
		
		tags_c.close();
		
		String type_clause = "";
		if (types.size() > 0) {
			for (int i=0; i<types.size(); i++) {
				// Escape all single quotes in the media type.
				type_clause += "enclosure_type = '" + types.get(i).replace("'", "''") + "'";
				if (i < types.size()-1) {
					type_clause += " or ";
				}
			}
		} else {
			// If there are no media types, set the type_clause so something won't be found, but won't throw an error.
			type_clause += "0";
		}
		
		String tag_clause = "";
		if (tags.size() > 0) {
			for (int i=0; i<tags.size(); i++) {	
				tag_clause += "'" + tags.get(i).replace("'", "''") + "'";
				if (i < tags.size()-1) {
					tag_clause += ", ";
				}
			}
		}
		
		// Select all feed items that:
		// have the desired media type
		// have desired focus area
		// have desired source
		// have category that matches
		// have desired media type
		if (!_filtered) {
			// Without filters there is nothing after the or, so the type clause and the category
			// subquery need no surrounding parentheses.
			c = db.rawQuery("select * from feed_items where " +
					type_clause + " or " +
					"_id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name in (" + tag_clause + "))) " +
					"order by date desc, language asc;", null);
		} else {
			// With filters the two alternatives are wrapped in parentheses so that each and clause
			// applies to both of them.
			c = db.rawQuery("select * from feed_items where (" +
					type_clause + " or " +
					"_id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name in (" + tag_clause + ")))) and " +
					"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) and " +
					"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
					"source in (select name from config_filters where type = 'source' and state = 1) " +
					"order by date desc, language asc;", null);
		}
		
		if (c.moveToFirst()) {
			do {
				FeedItem fi = new FeedItem(c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("description")),
						c.getString(c.getColumnIndex("date")),
						c.getString(c.getColumnIndex("image_path")),
						c.getString(c.getColumnIndex("enclosure_url")),
						c.getLong(c.getColumnIndex("enclosure_size")),
						c.getString(c.getColumnIndex("guid")),
						c.getString(c.getColumnIndex("language")));
				fi.setSource(c.getString(c.getColumnIndex("source")));
				fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
				fi.setEnclosureType(c.getString(c.getColumnIndex("enclosure_type")));
				feed_items.add(fi);
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * INTERSECT compares whole rows, which works because both sides select every column of
	 * feed_items; the order by applies to the combined result.
	 */
	public List<FeedItem> getFeedItemsBySourceAndProduct(String _source, String _product, boolean _filtered) {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		if (!_filtered) {
			c = db.rawQuery("select * from feed_items where source = ?"
				+ " intersect " + this.getIntersectQuery(_product) + " order by date desc, language asc", new String[] {_source});
		} else {
			c = db.rawQuery("select * from feed_items where source = ? and "
					+ "source in (select name from config_filters where type = 'source' and state = 1) and "
					+ "_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and "
					+ "_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1))"
					+ " intersect " + this.getIntersectQuery(_product) + " order by date desc, language asc", new String[] {_source});
		}
		
		if (c.moveToFirst()) {
			do {
				FeedItem fi = new FeedItem(c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("description")),
						c.getString(c.getColumnIndex("date")),
						c.getString(c.getColumnIndex("image_path")),
						c.getString(c.getColumnIndex("enclosure_url")),
						c.getLong(c.getColumnIndex("enclosure_size")),
						c.getString(c.getColumnIndex("guid")),
						c.getString(c.getColumnIndex("language")));
				fi.setSource(c.getString(c.getColumnIndex("source")));
				fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
				fi.setEnclosureType(c.getString(c.getColumnIndex("enclosure_type")));
				feed_items.add(fi);
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
		
	}
	
	/**
	 * Inserts a new row with a fixed count of 1 on each call; removeOldCategoryCounts empties the
	 * table before counts are rebuilt.
	 */
	public void setFocusAreaProductCount(String _focus_area, String _product) {
		db.execSQL("insert into focus_area_products_children (focus_area, product, number_children) values (?, ?, 1)", new String[] {_focus_area, _product});
	}
	
	/**
	 * Combines focus area items with the product's items through INTERSECT; the filtered form also
	 * adds a product tag clause after the intersect, which takes _product as its second bound
	 * argument.
	 */
	public List<FeedItem> getFeedItemsByFocusAreaAndProduct(String _focus_area, String _product, boolean _filtered) {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		if (!_filtered) {
			c = db.rawQuery("select * from feed_items where _id in (select feed_item_id from feed_items_categories " +
					"where category_id in (select _id from categories where name in (select tag from focus_area_tags where title = ?))" +
					") intersect " + getIntersectQuery(_product) + " order by date desc, language asc;", new String[] {_focus_area});
		} else {
			c = db.rawQuery("select * from feed_items where _id in (select feed_item_id from feed_items_categories " +
					"where category_id in (select _id from categories where name in (select tag from focus_area_tags where title = ?))" +
					") and " +
					"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
					"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) " +
					"and source in (select name from config_filters where type = 'source' and state = 1) " +
					"intersect " + getIntersectQuery(_product) + 
					"and _id in (select feed_item_id from feed_items_categories " +
					"where category_id in (select _id from categories where name in (select tag from product_tags where product_id in(select _id from products where title = ?))))" +
					" order by date desc, language asc", 
					new String[] {_focus_area, _product});
		}
		
		if (c.moveToFirst()) {
			do {
				FeedItem fi = new FeedItem(c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("description")),
						c.getString(c.getColumnIndex("date")),
						c.getString(c.getColumnIndex("image_path")),
						c.getString(c.getColumnIndex("enclosure_url")),
						c.getLong(c.getColumnIndex("enclosure_size")),
						c.getString(c.getColumnIndex("guid")),
						c.getString(c.getColumnIndex("language")));
				fi.setSource(c.getString(c.getColumnIndex("source")));
				fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
				fi.setEnclosureType(c.getString(c.getColumnIndex("enclosure_type")));
				feed_items.add(fi);
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Stores a row per media type and product whose number_children is the nested select over
	 * matching filtered items tagged with the product; that select yields the first matching _id
	 * or null, so the stored value is above 0 exactly when a match exists, which is what
	 * getProductsByMediaType tests.
	 */
	public void setMediaTypeProductCount(String _media_type, String _product) {
		Cursor tags_c = db.rawQuery("select tag from media_type_tags where title = ?", new String[] {_media_type});
		List<String> types = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		
		if (tags_c.moveToFirst()) {
			do {
				if (tags_c.getString(0).contains("/")) {
					types.add(tags_c.getString(0));
				} else {
					tags.add(tags_c.getString(0));
				}
			} while (tags_c.moveToNext());
		}
		
		tags_c.close();
		
		String type_clause = "";
		if (types.size() > 0) {
			for (int i=0; i<types.size(); i++) {
				// Escape all single quotes in the media type.
				type_clause += "enclosure_type = '" + types.get(i).replace("'", "''") + "'";
				if (i < types.size()-1) {
					type_clause += " or ";
				}
			}
		} else {
			// If there are no media types, set the type_clause so something won't be found, but won't throw an error.
			type_clause += "0";
		}
		
		String tag_clause = "";
		if (tags.size() > 0) {
			for (int i=0; i<tags.size(); i++) {	
				tag_clause += "'" + tags.get(i).replace("'", "''") + "'";
				if (i < tags.size()-1) {
					tag_clause += ", ";
				}
			}
		}
		
		// Select all feed items that:
		// have media type tag match
		// have category that matches
		db.execSQL("insert into media_type_products_children (media_type, product, number_children) values (?, ?, " +
				"(select _id from feed_items where " +
				"(" + type_clause + 
				" or _id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name in (" + tag_clause + ")))) and " +
				"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) and " +
				"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
				"source in (select name from config_filters where type = 'source' and state = 1) " +
				"and _id in (select feed_item_id from feed_items_categories " +
				"where category_id in (select _id from categories where name in (select tag from product_tags where product_id in(select _id from products where title = ?)))))" +
				")", new String[] {_media_type, _product, _product});
	}
	
	/**
	 * Same media type clauses as getFeedItemsByMediaType, intersected with the items tagged for
	 * the product.
	 */
	public List<FeedItem> getFeedItemsByMediaTypeAndProduct(String _media_type, String _product, boolean _filtered) {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		Cursor tags_c = db.rawQuery("select tag from media_type_tags where title = ?", new String[] {_media_type});
		List<String> types = new ArrayList<String>();
		List<String> tags = new ArrayList<String>();
		
		if (tags_c.moveToFirst()) {
			do {
				if (tags_c.getString(0).contains("/")) {
					types.add(tags_c.getString(0));
				} else {
					tags.add(tags_c.getString(0));
				}
			} while (tags_c.moveToNext());
		}
		
		tags_c.close();
		
		String type_clause = "";
		if (types.size() > 0) {
			for (int i=0; i<types.size(); i++) {
				// Escape all single quotes in the media type.
				type_clause += "enclosure_type = '" + types.get(i).replace("'", "''") + "'";
				if (i < types.size()-1) {
					type_clause += " or ";
				}
			}
		} else {
			// If there are no media types, set the type_clause so something won't be found, but won't throw an error.
			type_clause += "0";
		}
		
		String tag_clause = "";
		if (tags.size() > 0) {
			for (int i=0; i<tags.size(); i++) {	
				tag_clause += "'" + tags.get(i).replace("'", "''") + "'";
				if (i < tags.size()-1) {
					tag_clause += ", ";
				}
			}
		}
		
		// Select all feed items that:
		// have media type tag match
		// have category that matches
		if (!_filtered) {
			c = db.rawQuery("select * from feed_items where " +
					type_clause + " or " +
					"_id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name in (" + tag_clause + ")))" +
					" intersect " + getIntersectQuery(_product) + " order by date desc, language asc;", null);
		} else {
			c = db.rawQuery("select * from feed_items where (" +
					type_clause + " or " +
					"_id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name in (" + tag_clause + ")))) and " +
					"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) and " +
					"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
					"source in (select name from config_filters where type = 'source' and state = 1) " +
					"intersect " + getIntersectQuery(_product) +
					" order by date desc, language asc;", null);
		}
		
		if (c.moveToFirst()) {
			do {
				FeedItem fi = new FeedItem(c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("description")),
						c.getString(c.getColumnIndex("date")),
						c.getString(c.getColumnIndex("image_path")),
						c.getString(c.getColumnIndex("enclosure_url")),
						c.getLong(c.getColumnIndex("enclosure_size")),
						c.getString(c.getColumnIndex("guid")),
						c.getString(c.getColumnIndex("language")));
				fi.setSource(c.getString(c.getColumnIndex("source")));
				fi.setEnclosureDuration(c.getString(c.getColumnIndex("enclosure_duration")));
				fi.setEnclosureType(c.getString(c.getColumnIndex("enclosure_type")));
				feed_items.add(fi);
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Wraps the trimmed text in % so it matches anywhere in the title, description or a category
	 * name; "  ios " becomes "%ios%", and % or _ typed by the user act as LIKE wildcards.
	 */
	public List<FeedItem> searchFeedItems(String query) {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		String pattern = "%" + query.trim() + "%";
		
		c = db.rawQuery("select _id from feed_items where title like ? or description like ? " +
				"or _id in (select feed_item_id from feed_items_categories where category_id in (select _id from categories where name like ?))" +
				" order by date desc, language asc", new String[] {pattern, pattern, pattern});
		if (c.moveToFirst()) {
			do {
				feed_items.add(this.getFeedItemById(c.getInt(0)));
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Takes items tagged with the quicklist tag, ordered by quicklist_order as stored in the join
	 * table, which addCategories fills from each tag's order; if several categories share the
	 * name, the = subquery uses only the first id it returns.
	 */
	public List<FeedItem> getFeedItemsForQuicklist(String _tag) {
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		Cursor c = db.rawQuery("select distinct(feed_item_id) from feed_items_categories where category_id = " +
				"(select _id from categories where name = ?) " +
				"order by quicklist_order asc;", new String[] {_tag});
		
		if (c.moveToFirst()) {
			do {
				feed_items.add(this.getFeedItemById(c.getInt(0)));
			} while(c.moveToNext());
		}
		
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Returns 0 when no item has this enclosure URL; if several do, the first row found wins.
	 */
	public int getFeedItemIdFromEnclosureUrl(String _url) {
		int i = 0;
		Cursor c = db.rawQuery("select _id from feed_items where enclosure_url = ? limit 1", new String[]{_url});
		if (c.moveToFirst()) {
			i = c.getInt(0);
		}
		c.close();
		
		return i;
	}
	
	
	/*******************
	 * Get Categories
	 ******************/
	
	public void addCategories(long feed_item_id, FeedItem _fi) {
		// For each tag, reuses or creates its category, links it to the item, and copies the tag's
		// focus area and media type into their own join tables; the media type lookup also matches
		// the item's enclosure type, so the same (item, title) row can be added once per tag,
		// which the IN-based readers ignore.
		Log.v("com.novell.inhand", "addCategories = " + feed_item_id);
		// Add to categories table
		for (CategoryTag category: _fi.getCategories()) {
			// First see if it already exists.
			long category_id = getCategoryId(category.tag);
			
			// getCategoryId returns 0 both for an unknown name and for "all_items", so an
			// "all_items" tag gets a new categories row every time.
			if (category_id == 0) {
				ContentValues cv = new ContentValues();
				cv.put("name", category.tag);
				category_id = db.insert("categories", null, cv);
			} 
			
			// Then add a new entry into the join table
			db.execSQL("insert into feed_items_categories values (?, ?, 1, ?);", new String[] {Long.toString(feed_item_id), Long.toString(category_id), Integer.toString(category.getOrder())});
			
			// Add focus area to join table if tag is in focus_area_tags
			Cursor c = db.rawQuery("select title from focus_area_tags where tag = ? limit 1", new String[] {category.tag});
			if (c.moveToFirst()) {
				db.execSQL("insert into feed_items_focus_area values (?, ?);", new String[] {Long.toString(feed_item_id), c.getString(0)});
			}
			c.close();
			
			// Add media type to join table if tag is in media_type_tags
			c = db.rawQuery("select title from media_type_tags where tag = ? or tag = ? limit 1", new String[] {category.tag, _fi.getEnclosureType()});
			if (c.moveToFirst()) {
				db.execSQL("insert into feed_items_media_type values (?, ?);", new String[] {Long.toString(feed_item_id), c.getString(0)});
			}
			c.close();
		}
	}
	
	/**
	 * Returns 0 when the name is not found and, without querying, for "all_items".
	 */
	public int getCategoryId(String _category_name) {
		int i = 0;
		if (!_category_name.equals("all_items")) {
			Cursor c = db.rawQuery("select _id from categories where name = ?", new String[] {_category_name});
			if (c.moveToFirst()) {
				i = c.getInt(c.getColumnIndex("_id"));
			}
			c.close();
		}
		
		return i;
	}
	
	/**
	 * Defaults to the filtered list.
	 */
	public List<Category> getAllFeedCategories(String _category_type) {
		return(this.getAllFeedCategories(_category_type, true));
	}
	
	/**
	 * Picks the table by type, with anything other than media_type or focus_area reading feeds;
	 * the type string is placed into the SQL text unescaped, so it must be one of these fixed
	 * values.
	 */
	public List<Category> getAllFeedCategories(String _category_type, boolean _is_filtered) {
		Cursor c;
		List<Category> feed_categories = new ArrayList<Category>();
		String table;
		if (_category_type.equals("media_type")) {
			table = "media_type_tags";
		} else if (_category_type.equals("focus_area")) {
			table = "focus_area_tags";
		} else {
			table = "feeds";
		}

		// Filtered focus areas need at least one linked feed item; other filtered types rely on
		// the stored number_children being above 0.
		if (_is_filtered) {
			// Only show focus areas that have feed items
			if (_category_type.equals("focus_area")) {
				c = db.rawQuery("select distinct(title) from focus_area_tags "
						       + "where title in (select distinct(title) from feed_items_focus_area "
						       + "where title in (select name from config_filters where type = '" + _category_type + "' and state = 1)) "
						       + "order by sort_order asc", null);
			} else {
				c = db.rawQuery("select distinct(title) from " + table
			        	+ " where title in (select name from config_filters where type = '" + _category_type + "' and state = 1)" // list only filtered categories
			        	+ " and number_children > 0" // and only those with children
			        	+ " order by sort_order asc", null);
			}
		} else { 
			// List all categories in the filter
			c = db.rawQuery("select distinct(title) from " + table, null);
		}
		if (c.moveToFirst()) {
			do {
				// Media type is special because we have a list of media types, but we only want to show ones
				// that actually exist.
				if (_is_filtered && _category_type.equals("media_type")) {
					if (hasFeedItemsForMediaType(c.getString(0))) {
						feed_categories.add(new Category(c.getString(c.getColumnIndex("title"))));
					}
				} else {
					feed_categories.add(new Category(c.getString(c.getColumnIndex("title"))));
				}
			} while (c.moveToNext());
		}
		
		c.close();
		
		return feed_categories;
	}
	
	/**
	 * Unfiltered lists every feed with a title; filtered lists feeds whose title is an enabled
	 * source filter.
	 */
	public List<Category> getAllFeeds(boolean _filtered) {
		Cursor c;
		List<Category> feeds = new ArrayList<Category>();
		
		if (!_filtered) {
			c = db.rawQuery("select * from feeds where title is not null", null);
		} else {
			c = db.rawQuery("select * from feeds where title in (select name from config_filters where type = 'source' and state = 1)", null);
		}
		if (c.moveToFirst()) {
			do {
				Category cat = new Category(c.getString(c.getColumnIndex("title")));
				cat.setDescription(c.getString(c.getColumnIndex("description")));
				cat.setImagePath(c.getString(c.getColumnIndex("image_filename")));
				feeds.add(cat);
			} while (c.moveToNext());
		}
		
		c.close();
		return feeds;
	}
	
	
	/*******************
	 * Get Feeds
	 *******************/
	public void addSourceCategory(String _title, String _description, String _image_url, String _image_path, String _url) {
		// Updates the row with the same url or inserts one, in both cases setting keep_flag to 1
		// so the next removeOldFeedItems keeps the feed.
		Cursor c = db.rawQuery("select * from feeds where url= ?", new String[] {_url});
		
		if (c.getCount() == 0) {
			db.execSQL("insert into feeds (title, description, image_url, image_filename, keep_flag, url) values (?, ?, ?, ?, 1, ?);", 
					new String[] {_title, _description, _image_url, _image_path, _url});
		} else {
			db.execSQL("update feeds set title = ?, description = ?, image_url = ?, image_filename = ?, keep_flag = 1 where url= ?", 
					new String[] {_title, _description, _image_url, _image_path, _url});
		}
		c.close();
	}
	
	/**
	 * An insert here sets only url and status, so such a feed has no title until addSourceCategory
	 * updates it.
	 */
	public void setFeedStatus(String _url, String _status) {
		Cursor c = db.rawQuery("select * from feeds where url = ?", new String[] {_url});
		if (c.getCount() == 0) {
			db.execSQL("insert into feeds (url, status) values (?, ?);", new String[] {_url, _status});
		} else {
			db.execSQL("update feeds set status = ? where url = ?", new String[] {_status, _url});
		}
		c.close();
	}
	
	/**
	 * Reads every feeds row, including rows created only by setFeedStatus.
	 */
	public List<Feed> getFeeds() {
		Cursor c;
		List<Feed> feeds = new ArrayList<Feed>();
		
		c = db.rawQuery("select * from feeds ", null);
		
		if (c.moveToFirst()) {
			do {
				Feed feed = new Feed(c.getString(c.getColumnIndex("url")),
						c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("description")),
						c.getString(c.getColumnIndex("image_url")),
						c.getInt(c.getColumnIndex("status")));
				feeds.add(feed);
			} while (c.moveToNext());
		}
		
		c.close();
		
		return feeds;
	}
	
	/*******************
	 * Refresh Feeds
	 ******************/
	public void resetKeepFlags() {
		// First step of a refresh: everything is marked for removal, and rows re-added or
		// re-flagged before removeOldFeedItems survive.
		db.execSQL("update feed_items set keep_flag = 0;");
		db.execSQL("update feed_items_categories set keep_flag = 0");
		db.execSQL("update feeds set keep_flag = 0");
	}
	
	/**
	 * Join rows are deleted before their items because the subquery finds them through items that
	 * still have keep_flag 0; the per-product counts are then cleared as they depend on the old
	 * items.
	 */
	public void removeOldFeedItems() {
		db.execSQL("delete from feeds where keep_flag != 1");
		db.execSQL("delete from feed_items_categories where feed_item_id in (select _id from feed_items where keep_flag != 1);");
		db.execSQL("delete from feed_items where keep_flag != 1;");
		removeOldCategoryCounts();
	}
	
	/**
	 * Empties all three count tables; the set*ProductCount methods fill them again.
	 */
	public void removeOldCategoryCounts() {
		db.execSQL("delete from media_type_products_children;");
		db.execSQL("delete from focus_area_products_children;");
		db.execSQL("delete from feed_products_children;");
	}
	
	
	/*******************
	 * Focus Areas and Content Types
	 ******************/
	public void removeFocusAreaTags() {
		// Clears the whole tag mapping so addFocusAreaTag can rebuild it.
		db.execSQL("delete from focus_area_tags;");
	}
	
	/**
	 * Skips a (title, tag) pair that already exists; new rows start with number_children 1.
	 */
	public void addFocusAreaTag(String title, String tag, int sort_order) {
		// Check to see if it already exists.
		Cursor c = db.rawQuery("select * from focus_area_tags where title = ? and tag = ?", new String[] {title, tag});
		
		if (c.getCount() == 0) {
			db.execSQL("insert into focus_area_tags (title, tag, sort_order, number_children) values (?, ?, ?, 1)", new String[] {title, tag, Integer.toString(sort_order)});
		}
		c.close();
	}
	
	/**
	 * Clears the whole media type mapping so addContentTypeTag can rebuild it.
	 */
	public void removeContentTypeTags() {
		db.execSQL("delete from media_type_tags;");
	}
	
	/**
	 * Same rule as addFocusAreaTag, for media_type_tags.
	 */
	public void addContentTypeTag(String title, String tag, int sort_order) {
		// Check to see if it already exists.
		Cursor c = db.rawQuery("select * from media_type_tags where title = ? and tag = ?", new String[] {title, tag});
		
		if (c.getCount() == 0) {
			db.execSQL("insert into media_type_tags (title, tag, sort_order, number_children) values (?, ?, ?, 1)", new String[] {title, tag, Integer.toString(sort_order)});
		}
		c.close();
	}
	
	
	/*******************
	 * Products
	 ******************/
	public void removeProducts() {
		// Deletes only the products rows; the link tables are not touched here.
		db.execSQL("delete from products;");
	}
	
	/**
	 * The shared productSortOrder counter is incremented before the duplicate check, so sort_order
	 * follows call order, with gaps where a title already existed and nothing was inserted.
	 */
	public void addProduct(Product _product) {
		NovellInHand.productSortOrder++;
		Cursor c = db.rawQuery("select * from products where title = ?", new String[] {_product.getTitle()});
		
		if (c.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("title", _product.getTitle());
			cv.put("description", _product.getDescription());
			cv.put("url", _product.getUrl());
			cv.put("employee_desc", _product.getEmployeeDescription());
			cv.put("partner_desc", _product.getPartnerDescription());
			cv.put("number_children", 1);
			cv.put("sort_order", NovellInHand.productSortOrder);
			
			// The new id links focus areas, tags and quicklists; insert returns -1 on failure.
			Long product_id = db.insert("products", null, cv);
			
			for(String pfa: _product.getFocusAreas()) {
				// Values are inserted by position, and product_focus_areas takes the id first
				// while product_tags and product_quicklists take it second, so each order must
				// match its table.
				db.execSQL("insert into product_focus_areas values (?, ?);", new String[] {Long.toString(product_id), pfa});
			}
			
			for(String tag: _product.getTags()) {
				db.execSQL("insert into product_tags values (?, ?);", new String[] {tag, Long.toString(product_id)});
			}
			
			for(String quicklist: _product.getQuicklists()) {
				db.execSQL("insert into product_quicklists values (?, ?);", new String[] {quicklist, Long.toString(product_id)});
			}
		}
		c.close();
	}

	/**
	 * Lists products with a positive count in feed_products_children for this feed, so
	 * setFeedProductCount must have run after the last refresh.
	 */
	public List<Product> getProductsBySource(String _category_title) {
		List<Product> products = new ArrayList<Product>();
		
		Cursor c = db.rawQuery("select _id from products where title in (select product from feed_products_children where feed_title = ? and number_children > 0) order by sort_order asc, title asc;", 
				new String[] {_category_title});
		if (c.moveToFirst()) {
			do {
				products.add(this.getProductById(c.getInt(0)));
			} while(c.moveToNext());
		}
		c.close();
		
		return products;
	}
	
	/**
	 * Depends on focus_area_products_children, filled by setFocusAreaProductCount.
	 */
	public List<Product> getProductsByFocusArea(String _category_title) {
		List<Product> products = new ArrayList<Product>();
		
		Cursor c = db.rawQuery("select _id from products where title in (select product from focus_area_products_children where focus_area = ? and number_children > 0) order by sort_order asc, title asc;", 
				new String[] {_category_title});
		if (c.moveToFirst()) {
			do {
				products.add(this.getProductById(c.getInt(0)));
			} while(c.moveToNext());
		}
		c.close();
		
		return products;
	}
	
	/**
	 * Depends on media_type_products_children, filled by setMediaTypeProductCount.
	 */
	public List<Product> getProductsByMediaType(String _category_title) {
		List<Product> products = new ArrayList<Product>();
		
		Cursor c = db.rawQuery("select _id from products where title in (select product from media_type_products_children where media_type = ? and number_children > 0) order by sort_order asc, title asc;", 
				new String[] {_category_title});
		if (c.moveToFirst()) {
			do {
				products.add(this.getProductById(c.getInt(0)));
			} while(c.moveToNext());
		}
		c.close();
		
		return products;
	}
	
	/**
	 * Returns an empty Product instead of null when the id is not found.
	 */
	public Product getProductById(int _id) {
		Cursor c = db.rawQuery("select * from products where _id = ?", 
				new String[] {Integer.toString(_id)});

		Product p = new Product();
		
		if (c.moveToFirst()) {
			p.setId(_id);
			p.setTitle(c.getString(c.getColumnIndex("title")));
			p.setDescription(c.getString(c.getColumnIndex("description")));
			p.setUrl(c.getString(c.getColumnIndex("url")));
			p.setEmployeeDescription(c.getString(c.getColumnIndex("employee_desc")));
			p.setPartnerDescription(c.getString(c.getColumnIndex("partner_desc")));
			p.setHasQuicklist(productHasQuicklist(_id));
		}
		
		c.close();
		
		return p;
	}
	
	/**
	 * Only the product's first quicklist tag is checked; the result is true when any feed item
	 * carries a category with that name.
	 */
	public boolean productHasQuicklist(int _product_id) {
		int i=0;
		Cursor c = db.rawQuery("select feed_item_id from feed_items_categories "
				+ "where category_id in "
				+ "(select _id from categories where name = "
				+ "(select tag from product_quicklists where product_id = ? limit 1))", 
				new String[] {Integer.toString(_product_id)});
		i = c.getCount();
		c.close();

		return (i > 0);
	}
	
	
	/**
	 * Relies on number_children as last written by setProductsChildrenCount or
	 * clearProductsChildrenCount.
	 */
	public List<Product> getAllProducts() {
		List<Product> products = new ArrayList<Product>();
		Cursor c = db.rawQuery("select _id from products where number_children > 0 order by sort_order asc, title asc", null);
		
		if (c.moveToFirst()) {
			do {
				products.add(this.getProductById(c.getInt(0)));
			} while(c.moveToNext());
		}
		c.close();
		
		return products;
	}
	
	/**
	 * Returns 0 when no product has the title.
	 */
	public int getProductIdFromTitle(String _product_title) {
		int product_id = 0;
		Cursor c = db.rawQuery("select _id from products where title = ?", new String[] {_product_title});
		
		if (c.moveToFirst()) {
			product_id = c.getInt(0);
		}
		c.close();
		
		return product_id;
	}
	
	/**
	 * Returns an empty string when the product has no quicklist, otherwise the first tag found.
	 */
	public String getQuicklistTagForProduct(int _product_id) {
		String quicklist_tag = "";
		Cursor c = db.rawQuery("select tag from product_quicklists where product_id = ?", new String[] {Integer.toString(_product_id)});
		
		if (c.moveToFirst()) {
			quicklist_tag = c.getString(0);
		}
		c.close();
		
		return quicklist_tag;
	}
	
	
	/*******************
	 * Playlist
	 ******************/
	public void clearPlaylist() {
		// The badge is refreshed after every playlist change that affects it.
		db.execSQL("delete from playlist;");
		NovellInHand.updatePlaylistsBadge();
	}
	
	/**
	 * Removes only entries whose completed column is 1, as set by setMediaComplete.
	 */
	public void clearPlayedSegments() {
		db.execSQL("delete from playlist where completed = 1;");
	}
	
	/**
	 * Unviewed entries come first, then newest additions first; rows whose item is gone are
	 * removed while the list is built.
	 */
	public List<FeedItem> getFeedItemsFromPlaylist() {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		c = db.rawQuery("select * from playlist order by new desc, _id desc", null);
		
		if (c.moveToFirst()) {
			do {
				// Rows for items that no longer exist are deleted, as in getNewFeedItemsFromPlaylist().
				FeedItem fi = getFeedItemById(c.getInt(c.getColumnIndex("feed_item_id")));
				if (fi == null) {
					removeFromPlaylist(c.getInt(c.getColumnIndex("feed_item_id")));
					// In a do-while loop continue jumps to the while condition, so moveToNext
					// still runs and the loop moves on.
					continue;
				}
				fi.setPlayedTime(c.getString(c.getColumnIndex("time_played")));
				feed_items.add(fi);
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Lists only entries with new above 0; a null time_played from the playlist row is turned into
	 * an empty string before it is set on the item.
	 */
	public List<FeedItem> getNewFeedItemsFromPlaylist() {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		c = db.rawQuery("select * from playlist where new > 0 and new is not null order by _id desc", null);
		
		if (c.moveToFirst()) {
			do {
				FeedItem fi = getFeedItemById(c.getInt(c.getColumnIndex("feed_item_id")));
				if (fi == null || !feedItemExists(c.getInt(c.getColumnIndex("feed_item_id")))) {
					removeFromPlaylist(c.getInt(c.getColumnIndex("feed_item_id")));
					continue;
				}
				String time_played = "";
				if (c.getString(c.getColumnIndex("time_played")) != null) {
					time_played = c.getString(c.getColumnIndex("time_played"));
				}
				
				fi.setPlayedTime(time_played);
				
				feed_items.add(fi);
			} while (c.moveToNext());
		}
		c.close();
		
		return feed_items;
	}
	
	/**
	 * A second add for the same item does nothing; the literal values are inserted by position, so
	 * their order must match the playlist table's columns.
	 */
	public void addFeedItemToPlaylist(int _id) {
		Cursor c = db.rawQuery("select _id from playlist where feed_item_id = ?", new String[] {Integer.toString(_id)});
		if (c.getCount() == 0) {
			db.execSQL("insert into playlist values (null, ?, '', 0, 1);", new String[] {Integer.toString(_id)});
		}
		c.close();
	}
	
	public void removeFromPlaylist(int _id) {
		db.execSQL("delete from playlist where feed_item_id = ?", new String[] {Integer.toString(_id)});
	}
	
	/**
	 * The quicklist is reversed before adding because the playlist lists higher _id first;
	 * quicklist order A, B, C is inserted as C, B, A, so A gets the highest _id and shows first.
	 * Items already in the playlist keep their old place.
	 */
	public void addQuicklistToPlaylist(String _tag) {
		List<FeedItem> feed_items = this.getFeedItemsForQuicklist(_tag);
		Collections.reverse(feed_items);
		for(FeedItem fi: feed_items) {
			this.addFeedItemToPlaylist(fi.getId());
		}
	}
	
	/**
	 * Writes feed_items.time_played, which getFeedItemById returns as the playback position.
	 */
	public void savePlaybackPosition(int fi_id, int position) {
		db.execSQL("update feed_items set time_played = ? where _id = ?", new String[] {Integer.toString(position), Integer.toString(fi_id)});
	}
	
	/**
	 * Clearing new drops the item from getNewFeedItemsFromPlaylist and moves it below unviewed
	 * entries.
	 */
	public void setPlaylistItemAsViewed(int fi_id) {
		db.execSQL("update playlist set new = 0 where feed_item_id = ?", new String[] {Integer.toString(fi_id)});
		NovellInHand.updatePlaylistsBadge();
	}
	
	/**
	 * Marks the entry for clearPlayedSegments.
	 */
	public void setMediaComplete(int fi_id) {
		db.execSQL("update playlist set completed = 1 where feed_item_id = " + Integer.toString(fi_id));
		NovellInHand.updatePlaylistsBadge();
	}
	
	
	/*******************
	 * Download Queue
	 ******************/
	public void addFeedItemToDownloadQueue(int _id, boolean _add_to_db_queue) {
		// Nothing is queued if the item is already queued or already downloaded; the download
		// check runs in either case.
		Cursor c = db.rawQuery("select _id from download_queue where feed_item_id = ?", new String[] {Integer.toString(_id)});
		Cursor d = db.rawQuery("select _id from downloads where feed_item_id = ?", new String[] {Integer.toString(_id)});
		
		if (c.getCount() == 0 && d.getCount() == 0) {
			db.execSQL("insert into download_queue values (null, ?, 0, 0, ?);", new String[] {Integer.toString(_id), _add_to_db_queue ? "1" : "0"});
		}
		
		d.close();
		c.close();
		
		NovellInHand.checkDownloadQueue();
	}
	
	/**
	 * Queues without the for_dropbox_queue flag.
	 */
	public void addFeedItemToDownloadQueue(int _id) {
		this.addFeedItemToDownloadQueue(_id, false);
	}
	
	/**
	 * Removes the oldest entry and adds it again with a higher _id, keeping its Dropbox flag.
	 */
	public void moveToBottomOfDownloadQueue() {
		// moveToFirst has loaded the row, so its flag can still be read after the delete below;
		// re-adding gives the item a higher _id, which places it last in the _id ordering.
		Cursor c = db.rawQuery("select feed_item_id, for_dropbox_queue from download_queue order by _id asc limit 1", null);
		
		if (c.moveToFirst()) {
			int fi_id = c.getInt(0);
			
			db.execSQL("delete from download_queue where feed_item_id = ?", new String[] {Integer.toString(fi_id)});
			this.addFeedItemToDownloadQueue(fi_id, c.getInt(1) > 0);
		}
		c.close();
	}
	
	/**
	 * Ignores a second completion for the same item; the last value records the for_dropbox flag
	 * as "1" or "0".
	 */
	public void addCompletedFeedItemDownload(int _id, String filename, boolean for_dropbox) {
		Cursor c = db.rawQuery("select * from downloads where feed_item_id = ?", new String[] {Integer.toString(_id)});
		if (c.getCount() == 0) {
			db.execSQL("insert into downloads values (null, ?, ?, ?);",
					new String[] {Integer.toString(_id), filename, for_dropbox ? "1" : "0"});
		}
		c.close();
	}
	
	/**
	 * Lists queued items oldest first and deletes queue rows whose feed item no longer exists.
	 */
	public List<FeedItem> getFeedItemsFromDownloadQueue() {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		c = db.rawQuery("select feed_item_id from download_queue order by _id asc;", null);
		
		if (c.moveToFirst()) {
			do {
				if (this.getFeedItemById(c.getInt(0)) != null) {
					feed_items.add(this.getFeedItemById(c.getInt(0)));
				} else {
					db.execSQL("delete from download_queue where feed_item_id = " + Integer.toString(c.getInt(0)));
				}
			} while(c.moveToNext());
		}
		
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Takes the first row SQLite returns, with no ordering; when the queue is empty it looks up id
	 * 0.
	 */
	public FeedItem getTopItemFromDownloadQueue() {
		int fi_id = 0;
		Cursor c;
		
		c = db.rawQuery("select feed_item_id from download_queue limit 1;", null);
		
		if (c.moveToFirst()) {
			fi_id = c.getInt(0);
		}
		
		c.close();
		
		return(this.getFeedItemById(fi_id));
	}
	
	public boolean removeFromDownloadQueue(int feed_item_id) {
		db.delete("download_queue", "feed_item_id = ?", new String[] {Integer.toString(feed_item_id)});
		int success = db.delete("download_queue", "feed_item_id = ?", new String[] {Integer.toString(feed_item_id)});
		return success > 0;
	}
	
	/**
	 * The for_dropbox_queue flag must be read before the queue row is deleted, because it is
	 * copied onto the downloads row; an item that was not queued is recorded with the flag off.
	 */
	public void moveToCompletedDownloads(int feed_item_id, String filename) {
		boolean for_dropbox = false;
		Cursor c = db.rawQuery("select * from download_queue where feed_item_id = ?", new String[] {Integer.toString(feed_item_id)});
		if (c.moveToFirst()) {
			if (c.getInt(c.getColumnIndex("for_dropbox_queue")) > 0) {
				for_dropbox = true;
			} else {
				for_dropbox = false;
			}
		}
		
		c.close();
				
		removeFromDownloadQueue(feed_item_id);
		addCompletedFeedItemDownload(feed_item_id, filename, for_dropbox);
	}
	
	/**
	 * Lists downloads still waiting for upload, read from in_dropbox_queue.
	 */
	public List<FeedItem> getDownloadsForDropbox() {
		List<FeedItem> db_fis = new ArrayList<FeedItem>();
		Cursor c = db.rawQuery("select feed_item_id from downloads where in_dropbox_queue != 0", null);
		
		if (c.moveToFirst()) {
			do {
				db_fis.add(getFeedItemById(c.getInt(0)));
			} while(c.moveToNext());
		}
		
		c.close();
		
		return db_fis;
	}
	
	/**
	 * Clearing the flag drops the item from getDownloadsForDropbox.
	 */
	public void setDropboxItemAsUploaded(int fi_id) {
		Log.v("com.novell.inhand", "setDropboxItemAsUploaded");
		db.execSQL("update downloads set in_dropbox_queue = 0 where feed_item_id = ?", new String[] {Integer.toString(fi_id)});
	}
	
	/**
	 * Newest downloads first; download rows whose feed item no longer exists are deleted on the
	 * way.
	 */
	public List<FeedItem> getDownloadedFeedItems() {
		Cursor c;
		List<FeedItem> feed_items = new ArrayList<FeedItem>();
		
		c = db.rawQuery("select feed_item_id from downloads order by _id desc", null);
		
		if (c.moveToFirst()) {
			do {
				if (this.getFeedItemById(c.getInt(0)) != null) {
					feed_items.add(this.getFeedItemById(c.getInt(0)));
				} else {
					db.execSQL("delete from downloads where feed_item_id = " + Integer.toString(c.getInt(0)));
				}
			} while (c.moveToNext());
		}
		
		c.close();
		
		return feed_items;
	}
	
	/**
	 * Marks the oldest queued entry, the one with the lowest _id, as active.
	 */
	public void setDownloadQueueActive() {
		db.execSQL("update download_queue set active = 1 where _id = (select min(_id) from download_queue);");
	}
	
	/**
	 * Removes the item from both tables, then deletes the file; the directory is the saved
	 * "download_path" preference or, if that is empty, the app directory on external storage, and
	 * the file name is the last segment of the enclosure URL, so one ending in /media/ep1.mp3
	 * gives ep1.mp3.
	 */
	public void removeFromDownloads(int _id) {
		db.execSQL("delete from downloads where feed_item_id = ?", new String[] {Integer.toString(_id)});
		db.execSQL("delete from download_queue where feed_item_id = ?", new String[] {Integer.toString(_id)});
		
		// Remove files from sdcard.
		FeedItem fi = getFeedItemById(_id);
		
		// Get the download path
		String path = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE).getString("download_path", "");
		if (path.equals("")) {
			path = Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/";
		}
		
		File filepath = new File(path);
		String filename = fi.getEnclosureUrl().substring(fi.getEnclosureUrl().lastIndexOf("/")+1);
		File outfile = new File(filepath, filename);
		outfile.delete();
	}
	
	/**
	 * Marks the given item's queue row as active, without clearing other active rows.
	 */
	public void setActiveDownload(int _id) {
		db.execSQL("update download_queue set active = 1 where feed_item_id = ?", new String[] {Integer.toString(_id)});
	}
	
	/**
	 * Returns 0 when no queue row is active.
	 */
	public int getActiveDownloadId() {
		int i = 0;
		Cursor c = db.rawQuery("select feed_item_id from download_queue where active = 1 limit 1", null);
		if (c.moveToFirst()) {
			i = c.getInt(0);
		}
		c.close();
		
		return i;
	}
	
	/**
	 * Checks only the downloads table, so a queued item counts as not downloaded here, unlike the
	 * flag getFeedItemById sets.
	 */
	public boolean isMarkedAsDownloaded(int _id) {
		boolean is_marked = false;
		
		Cursor c = db.rawQuery("select _id from downloads where feed_item_id = ?", new String[] {Integer.toString(_id)});
		if (c.getCount() > 0) {
			is_marked = true;
		}
		c.close();
		
		return is_marked;
	}
	
	
	/*******************
	 * Navigationview
	 ******************/
	public void setFeedProductCount(String _feed_title, String _product) {
		// Stores the number of filtered items from this feed that are also tagged for the product;
		// the _id-only form of getIntersectQuery is used so both sides of the intersect have one
		// column, and the three bound values are the feed title column, the product column and the
		// source inside the query.
		db.execSQL("insert into feed_products_children (feed_title, product, number_children) values (?, ?, " +
				"(select count(_id) from feed_items where _id in " +
					"(select _id from feed_items where " +
						"source = ? and " +
						"source in (select name from config_filters where type = 'source' and state = 1) and " +
						"_id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) and " +
						"_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1))" +
						" intersect " + getIntersectQuery(_product, true, true) + ")))", new String[] {_feed_title, _product, _feed_title});
	}
	
	/**
	 * Recomputes number_children for every product as the number of items carrying any of its
	 * tags, with or without the config filters; getAllProducts lists only products whose count is
	 * above 0.
	 */
	public void setProductsChildrenCount(boolean _filtered) {
		Cursor c = db.rawQuery("select _id, title from products", null);
   		if (c.moveToFirst()) {
   			do {
   				Cursor d;
   				if (!_filtered) {
   					d = db.rawQuery("select _id from feed_items where _id in (select feed_item_id from feed_items_categories " +
								"where category_id in (select _id from categories where name in (select tag from product_tags where product_id = ?)));", 
								new String[] {c.getString(c.getColumnIndex("_id"))});
   				} else {
   					d = db.rawQuery("select _id from feed_items where _id in (select feed_item_id from feed_items_categories " +
								"where category_id in (select _id from categories where name in (select tag from product_tags where product_id = ?))) " +
								"and (_id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1)) " +
								"and _id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1)) " +
								"and source in (select name from config_filters where type = 'source' and state = 1));", new String[] {c.getString(c.getColumnIndex("_id"))});
   				}
				// Column 0 of the outer cursor is the product _id, the same value bound into the
				// count query.
				db.execSQL("update products set number_children = ? where _id = ?", new String[] {Integer.toString(d.getCount()), c.getString(0)});
				d.close();
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Zeroing every count hides all products from getAllProducts until setProductsChildrenCount
	 * runs again.
	 */
	public void clearProductsChildrenCount() {
		db.execSQL("update products set number_children = 0");
	}
	
	
	/*************************
	 * Get and Save Filters
	 ************************/
	public void resetConfigFilterKeepFlags() {
		// First step of a filter refresh; createConfigFilter sets the flag back to 1 for filters
		// that still exist, and removeOldConfigFilters deletes the rest.
		db.execSQL("update config_filters set keep_flag = 0;");
	}
	
	/**
	 * An existing filter keeps its saved state, so the given state only applies to a filter seen
	 * for the first time.
	 */
	public void createConfigFilter(String _type, String _name, int _state) {
		// See if this filter already exists. If it does, set the keep_flag to 1.
		Cursor c = db.rawQuery("select * from config_filters where type = ? and name = ?", new String[] { _type, _name });
		if (c.getCount() > 0) {
			db.execSQL("update config_filters set keep_flag = 1 where type = ? and name  = ? ", new String[] { _type, _name });
		} else {
			// If it doesn't exist, create a new entry with the default state and keep_flag on.
			db.execSQL("insert into config_filters values (null, ?, ?, ?, 1)", new String[] { _type, _name, Integer.toString( _state )});
		}
		c.close();
	}
	
	/**
	 * Updates only a filter that already exists; an unknown type and name changes no rows.
	 */
	public void setConfigFilter(String _type, String _name, int _state) {
		db.execSQL("update config_filters set state = ? where type = ? and name = ?", new String[] {Integer.toString(_state), _type, _name});
	}
	
	/**
	 * Removes filters not seen since resetConfigFilterKeepFlags.
	 */
	public void removeOldConfigFilters() {
		db.execSQL("delete from config_filters where keep_flag = 0;");
	}
	
	/**
	 * The left join orders focus area filters by their tag sort_order; other types find no match,
	 * have a null sort key, and so come back in no defined order.
	 */
	public List<ConfigFilter> getConfigFilters(String type) {
		List<ConfigFilter> config_filters = new ArrayList<ConfigFilter>();
		Cursor c = db.rawQuery("select distinct cf.* from config_filters cf LEFT JOIN focus_area_tags fat ON cf.name = fat.title where cf.type = ? order by fat.sort_order", new String[] { type });
		
		if (c.moveToFirst()) {
			do {
				ConfigFilter cf = new ConfigFilter();
				cf.type = c.getString(c.getColumnIndex("type"));
				cf.name = c.getString(c.getColumnIndex("name"));
				cf.state = c.getInt(c.getColumnIndex("state"));
				
				config_filters.add(cf);
			} while (c.moveToNext());
		}
		c.close();
		
		return config_filters;
	}

	/**
	 * Builds the filtered form without the count variant.
	 */
	private String getIntersectQuery(String _product) {
		return this.getIntersectQuery(_product, false, false);	
	}
	
	/**
	 * Builds the same query as the single-argument form.
	 */
	private String getIntersectQuery(String _product, boolean _filtered) {
		return this.getIntersectQuery(_product, false, false);	
	}
	
	/**
	 * Selects items carrying any category named by the product's tags; the product title is placed
	 * into the SQL with single quotes doubled, so A'B becomes 'A''B'. The count form selects only
	 * _id and leaves out the config filter clauses, which setFeedProductCount applies on its own
	 * side of the intersect.
	 */
	private String getIntersectQuery(String _product, boolean _filtered, boolean _count) {
		String query = "";
		query = "select " + (_count ? "_id" : "*") + " from feed_items where _id in (select feed_item_id from feed_items_categories " +
				"where category_id in (select _id from categories where name in (select tag from product_tags where product_id in " +
					"(select _id from products where title = '" + _product.replace("'", "''") + "'))))";
		
		if (!_count) {
			query += " and _id in (select feed_item_id from feed_items_focus_area where title in (select name from config_filters where type = 'focus_area' and state = 1))"
				+ " and _id in (select feed_item_id from feed_items_media_type where title in (select name from config_filters where type = 'media_type' and state = 1))"
				+ " and source in (select name from config_filters where type = 'source' and state = 1)";
		}
		
		return query;
	}
	
	/**
	 * Copies a fixed list of four logo files from the assets' feed_icons folder into the files
	 * directory, overwriting earlier copies; a failure on one logo is printed and the loop goes on
	 * with the rest.
	 */
	public void copyFeedLogosToInternalStorage() {
		String[] feed_logos = {"CloudChaser_144x144.jpg", "Novell_in_Hand-Feed_300x300.png", "Novell_SalesTalk_300x300.png", "OpenAudio-144x144.png"};
		
		for (String feed_logo: feed_logos) {
			try {
				// create dir
				File dir = new File(FILES_PATH);
				dir.mkdir();
				
				// open file
				InputStream myInput = context.getAssets().open("feed_icons/" + feed_logo);
				
				String outFileName = FILES_PATH + feed_logo;
				OutputStream myOutput = new FileOutputStream(outFileName);
				
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				
				myOutput.flush();
				myOutput.close();
				myInput.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
