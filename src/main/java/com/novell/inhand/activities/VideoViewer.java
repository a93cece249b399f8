/*
 * Plays one feed item's video, found in the database by the "feed_item_id" extra, either from the
 * downloaded copy on local storage or by streaming its enclosure URL. onCreate sets up a VideoView
 * with a MediaController and three listeners. When the media is prepared, it seeks to a resume
 * point and starts playing. On completion it marks the item complete and closes the screen, and on
 * an error it shows a notice and closes. onPause, onSaveInstanceState and onDestroy write the
 * current position back to the database, and onSaveInstanceState also stores it in the bundle
 * under the key that onCreate reads after recreation.
 */
package com.novell.inhand.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.AuthenticationHelper;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.io.File;

public class VideoViewer extends Activity {
	VideoView video_view;
	FeedItem fi;
	Context context;
	/**
	 * Resume point in milliseconds, restored from the saved bundle; 0 on a fresh start.
	 */
	int video_position;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  // Kept so the anonymous listeners below, where this refers to the listener, can still reach
	  // the activity.
	  context = this;
	  if (savedInstanceState != null) {
	    video_position = savedInstanceState.getInt("video_position", 0);
	  } else {
		  video_position = 0;
	  }
	  
	  // loading layout
	  setContentView(R.layout.video_player);	
	  
	  Intent intent = getIntent();
	  Bundle extras = intent.getExtras();
	  // Bundle.getInt returns 0 when the extra is absent, so a missing id looks up item 0.
	  int fi_id = extras.getInt("feed_item_id");
	  
	  NovellInHand.db = DatabaseHelper.getDB(context);
	  fi = NovellInHand.db.getFeedItemById(fi_id);
	  
	  // Without an enclosure URL nothing is set up, so video_view stays null and the lifecycle
	  // methods below save nothing.
	  if (fi.getEnclosureUrl() != null) {
	  
		  MediaController mc = new MediaController(this);
		  video_view = (VideoView) findViewById(R.id.videoview);
		  mc.setAnchorView(video_view);
		  
		  String enclosure_url = fi.getEnclosureUrl();
		  
		  if (fi.isDownloaded()) {
			  // attempt to load downloaded file
			  File file;
			  
			  // An empty stored download path falls back to the application directory on external
			  // storage.
			  SharedPreferences shared_prefs = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
			  String download_directory_path = shared_prefs.getString("download_path", "");
			  if (download_directory_path.equals("")) {
				  download_directory_path = Environment.getExternalStorageDirectory()+"/"+NovellInHand.APPLICATION_DIRECTORY+"/";
			  }
			  // Wrapping the path in File drops a trailing slash, so the '/' added below gives a
			  // single separator.
			  file = new File(download_directory_path);
				  
			  // The local file name is the URL text after the last '/', e.g. ".../media/clip.mp4"
			  // gives "clip.mp4".
			  String filename = fi.getEnclosureUrl().substring(fi.getEnclosureUrl().lastIndexOf("/")+1);
			  Log.v(getClass().getName(), file.toString()+"/"+filename);
			  video_view.setVideoPath(file.toString()+"/"+filename);
		  
		  } else {
			  // secure channel URLs have to be loaded over HTTPS
			  if ((enclosure_url.contains("secure-channel") || enclosure_url.contains("ssecure")) && enclosure_url.startsWith("https") == false) {
				  enclosure_url = enclosure_url.replaceFirst("http", "https");
			  }
					  
			  // add username and password to url
			  if (enclosure_url.contains("https")) {					
				  SharedPreferences shared_prefs = getApplicationContext().getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
				  final String username = shared_prefs.getString("username", null);
				  final String password = shared_prefs.getString("password", null);
				  final String host = Uri.parse(enclosure_url).getHost();
							
				  enclosure_url = enclosure_url.replaceFirst("https://", "https://"+username+":"+password+"@");
							
				  AuthenticationHelper.setDefaultAuthenticator(host, username, password);
			  }
			  
			  video_view.setVideoURI(Uri.parse(enclosure_url));
		  }
	
		  video_view.setMediaController(mc);
	
		  // After the item is marked complete and the activity finishes, onPause and onDestroy
		  // still run and save the final position.
		  video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	        	// save play complete indicator to database and close the player
	        	NovellInHand.db = DatabaseHelper.getDB(context);
	        	NovellInHand.db.setMediaComplete(fi.getId());
	        	finish();
	        }
		  });
		  
		  video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			  public boolean onError(MediaPlayer mp, int whatError, int extra) {
			      Toast.makeText(context, "This media type is not supported on this device.", Toast.LENGTH_LONG).show();
			      Log.v(getClass().getName(), "video view, error caught: ("+Integer.toString(whatError)+", "+Integer.toString(extra)+")");
			      finish();
			      // Returning true tells MediaPlayer the error is handled, so the completion
			      // listener does not run and the item is not marked complete.
			      return true;
			  }
		  });
		  
		  // playback starts after media is ready
		  video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			  // The seek only happens when the database holds a positive position. Then a restored
			  // bundle position wins, e.g. stored 30000 and restored 45000 seeks to 45000. A
			  // stored 0 starts from the beginning even if the restored value is positive.
			  public void onPrepared(MediaPlayer mediaPlayer) {
				  // A restored instance value is used first, else the stored position.
				  if (fi.getPlaybackPosition() > 0)
					  mediaPlayer.seekTo(video_position > 0 ? video_position : fi.getPlaybackPosition());
				  ((ProgressBar)findViewById(R.id.progress)).setVisibility(View.GONE);
				  mediaPlayer.start(); 
			  }
		  });		
	  }
	}

	@Override
	protected void onResume(){
	  super.onResume();  
	}
	
	@Override
	protected void onPause(){
	  super.onPause();
	  
	  // video_view and fi stay null when onCreate set up no player, and then nothing is saved.
	  if (video_view != null && fi != null) {
		  NovellInHand.db = DatabaseHelper.getDB(context);
		  NovellInHand.db.savePlaybackPosition(fi.getId(), video_view.getCurrentPosition());
		  // The stop position in milliseconds is sent as the event value.
		  NovellInHand.googleTracker.trackEvent("video", "stop", fi.getTitle(), (long)video_view.getCurrentPosition());
	  }
	}
	  
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (video_view != null && fi != null) {
			// Same key that onCreate reads back, so a recreated activity resumes from here.
			savedInstanceState.putInt("video_position", video_view.getCurrentPosition());
			NovellInHand.db = DatabaseHelper.getDB(context);
			NovellInHand.db.savePlaybackPosition(fi.getId(), video_view.getCurrentPosition());
		}
	}

    @Override
    public void onDestroy() {
      super.onDestroy();

      if (video_view != null && fi != null) {
        NovellInHand.db = DatabaseHelper.getDB(context);
        NovellInHand.db.savePlaybackPosition(fi.getId(), video_view.getCurrentPosition());
      }
    }
}
