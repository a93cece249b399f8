/*
 * Settings screen whose public methods take a View and either open other screens or change stored
 * state: filters, feed status, business units, localization, the Dropbox link and app data.
 * onResume chooses which Dropbox button is visible from the login state. Changing the download
 * folder goes through a file picker started for a result. onActivityResult hands the chosen path
 * to setDownloadPath, which moves the folder and each downloaded file before saving the path in
 * the novellinhand_prefs preferences.
 */
package com.novell.inhand.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.Toast;

import com.lamerman.FileDialog;
import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.io.File;
import java.util.List;

public class Settings extends NovellInHand {
	/**
	 * Request codes matched in onActivityResult; showFileLocationDialog starts the picker with
	 * REQUEST_SAVE.
	 */
	final int REQUEST_SAVE = 1234;
	final int REQUEST_LOAD = 1235;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tabView.setCurrentView(R.layout.settings);
		setContentView(tabView.render(4));
		tabs = (TableRow)findViewById(tabBarViewId);
		
		// The business units button is made visible only when the package name is one of these
		// three.
		if( PACKAGE_NAME.equals("com.normevia.togo") || PACKAGE_NAME.equals("com.netiq.inhand") || PACKAGE_NAME.equals("com.novell.inhand") ) {
		    Button business_units = (Button) findViewById(R.id.business_units);
			business_units.setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    public void onResume() {
	    super.onResume();
	    
	    // Checked in onResume rather than onCreate so the buttons match the login state each time
	    // the screen returns to the front, for example after linkDropbox.
	    if(dropboxWrapper.isLoggedIn()) {
			Button link_dropbox = (Button)findViewById(R.id.link_dropbox);
			link_dropbox.setVisibility(View.GONE);
			Button dropbox_settings = (Button)findViewById(R.id.dropbox_settings);
			dropbox_settings.setVisibility(View.VISIBLE);
		}
		else {
			Button link_dropbox = (Button)findViewById(R.id.link_dropbox);
			link_dropbox.setVisibility(View.VISIBLE);
			Button dropbox_settings = (Button)findViewById(R.id.dropbox_settings);
			dropbox_settings.setVisibility(View.GONE);
		}
    	
    } 
    
    public void linkDropbox(View v) {
    	dropboxWrapper.link();
    }
    
	public void showDropboxSettings(View v) {
		Intent i = new Intent(context, DropboxSettings.class);
		startActivity(i);
	}
	
	public void showFilters(View v) {
		Intent i = new Intent(context, Filters.class);
		startActivity(i);
	}  
	
	public void showFileLocationDialog(View v) {
		Intent intent = new Intent(getBaseContext(),FileDialog.class);
        // The picker opens at the current download path, taken from preferences or from the
        // default directory.
        intent.putExtra("START_PATH", getDownloadPath());
       
        startActivityForResult(intent, REQUEST_SAVE);
	}
	
	@Override
	public synchronized void onActivityResult(final int requestCode,  int resultCode, final Intent data) {
        // Both request codes end the same way: the RESULT_FILE extra becomes the new download
        // path.
        if (resultCode == Activity.RESULT_OK) {
           
            if (requestCode == REQUEST_SAVE) {
                 System.out.println("Saving...");
            } else if(requestCode == REQUEST_LOAD) {
                System.out.println("Loading...");
            }
           
			String filePath = data.getStringExtra("RESULT_FILE");
			setDownloadPath(filePath);
           
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            Log.v("com.novell.inhand", "File picker dialog canceled");
        }
    }
	
	/**
	 * Order matters: the old path is read before the new one is saved under "download_path",
	 * which getDownloadPath returns. The folder is renamed first, then each file, and only then
	 * is the new path saved.
	 */
	public void setDownloadPath(final String _path) {
		String old_path = getDownloadPath();
		this.APPLICATION_DIRECTORY = _path;
		
		File old_directory_file = new File(old_path);
		File new_directory_file = new File(_path);
	    old_directory_file.renameTo(new_directory_file);
	    
	    // update all downloaded file paths
		db = DatabaseHelper.getDB(this.context);
		List<FeedItem> db_feed_items = db.getDownloadedFeedItems();
		for (FeedItem fi : db_feed_items) {
			if(fi.is_downloaded) {
				String file_url = fi.getEnclosureUrl();
				// The substring keeps the leading slash, so an enclosure ending in "/clip.mp3"
				// gives "/clip.mp3", and the file moves from old_path + "/clip.mp3" to _path +
				// "/clip.mp3".
				String file_name = file_url.substring(file_url.lastIndexOf("/"));
				File old_file = new File(old_path+file_name);
				File new_file = new File(_path+file_name);
				old_file.renameTo(new_file);
			}
		}
	    
		SharedPreferences sp = this.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("download_path", _path);
		editor.commit();		
	}
    
	public String getDownloadPath() {
		// Falls back to NovellInHand.APPLICATION_DIRECTORY when no path has been saved yet.
		return sp.getString("download_path", NovellInHand.APPLICATION_DIRECTORY);
	}	
	
	public void showFeedStatus(View v) {
		Intent i = new Intent(context, FeedStatus.class);
    	startActivity(i);
	}
    
	/**
	 * Drops and recreates the database, then sets last_refresh back to 0. A failure while
	 * recreating is only printed, and the toast still appears.
	 */
	public void resetAppData(View v) {
		// wipe out all tables
		db = DatabaseHelper.getDB(context);
		db.deleteDatabase();
		// recreate the database
		try {
			db.createDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// reset prefs
		SharedPreferences sp = this.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("last_refresh", 0);
		editor.commit();		
		Toast.makeText(context, "Application data has been reset.", Toast.LENGTH_LONG).show();	
	}
	
	public void showBUSelection(View v) {
        Intent i = new Intent(getApplicationContext(), BUSelection.class);
        i.putExtra("login", false);
        startActivity(i);	
	}
	
	public void showLocalizationSettings(View v) {
		Intent i = new Intent(getApplicationContext(), LocalizationSettings.class);
		startActivity(i);
	}    
}
