/*
 * Loads a feed item by id from the database and, depending on its media type, plays audio here,
 * hands video to a viewer activity, or opens documents with any external app that handles the
 * enclosure type. For audio, setAsset builds a fresh MediaPlayer, wires the drawer, seekbar and
 * duration label kept in static fields of the application class, and prepares asynchronously.
 * onPrepared then starts playback and a background thread that polls the position every 100 ms and
 * posts to a handler, which redraws the "m:ss / m:ss" label on the handler's thread.
 * currentPosition is shared by that thread, toggle and goBack30Seconds. setParentActivity rebinds
 * the controls when the object moves to another activity, and destroy releases the player.
 */
package com.novell.inhand.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.activities.VideoViewer;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.io.File;
import java.net.ConnectException;

public class CustomMediaPlayer {

	DatabaseHelper db;
	MediaPlayer media_player;
	String media_type;
	TextView duration_textview;
	SeekBar seekbar;
	Context context;
	FeedItem fi;
	AudioManager am;
	Runnable progress_updater;
	Activity parent;
	Thread thread;
	
	/**
	 * Last known playback position in milliseconds, written by the progress thread and
	 * goBack30Seconds and read for the label and for tracked pause/resume events.
	 */
	int currentPosition;
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates this object; the progress thread posts here instead of touching the label itself.
	 * Each message re-finds the label in the current parent and shows currentPosition against the
	 * total, e.g. 95000 ms of 600000 ms gives "1:35 / 10:00". Any failure, such as a missing view,
	 * is logged and dropped.
	 */
	private Handler updateDurationHandler = new Handler() {        
	      @Override
	      public void handleMessage(Message msg) { 
	    	try {
	    		duration_textview = (TextView) parent.findViewById(R.id.duration);
	            duration_textview.setText(
	            		secondsIntoTimeString(
	            				currentPosition/1000) + 
	            				" / " + 
	            				secondsIntoTimeString(
	            						media_player.getDuration()/1000));
	    	} catch(Exception e) {
	    		Log.e("com.novell.inhand", "exception caught in CustomMediaPlayer updateDurationHandler", e);
	    	}
	      }
	};
	
	
	/**
	 * CustomMediaPlayer
	 * Creates a new instance of CustomMediaPlayer
	 * 
	 * @param	_parent			Activity hosting the player controls
	 * @param	_context		Context of the parent Activity
	 * @param	_feed_item_id	id of the feed item to play
	 * */
	public CustomMediaPlayer(Activity _parent, Context _context, int _feed_item_id) {
		context = _context;
		parent = _parent;
		// All setup happens in setAsset, so constructing the object immediately plays or opens the
		// item.
		this.setAsset(_feed_item_id);	
	}
	
	/**
	 * setAsset
	 * Instantiates a new MediaPlayer, then plays or opens the feed item
	 * with the given id
	 * 
	 * @param	_feed_item_id	id of the feed item to play
	 * */
	public void setAsset(int _feed_item_id) {
		db = DatabaseHelper.getDB(context);
		fi = db.getFeedItemById(_feed_item_id);
		// The item is marked viewed before anything is played; documents and unknown types are
		// marked complete at once because they have no playback to finish.
		db.setPlaylistItemAsViewed(_feed_item_id);

		if(fi.getMediaType().equals("document") || fi.getMediaType().equals("unknown"))
			db.setMediaComplete(_feed_item_id);
			

		// Any existing player is stopped, reset and released, and a fresh one is created, so a
		// reused object never keeps the previous item's data source or listeners. When none
		// exists, a throwaway player is made just to pass through the same release steps.
		if(media_player == null) {
			media_player = new MediaPlayer();
		}
		if(media_player.isPlaying()) {
			media_player.stop();
		}
		
		media_player.reset();
		media_player.release();
		media_player = new MediaPlayer();

			
		media_type = fi.getMediaType();		


		if(media_type.equals("audio")) {
			am = (AudioManager) parent.getSystemService(Activity.AUDIO_SERVICE);
			
			NovellInHand.drawer = (SlidingDrawer)parent.findViewById(R.id.drawer);
			
			NovellInHand.drawer.setVisibility(View.VISIBLE);
			
			// The drawer is animated open only when closed; the padding view is made visible in
			// either case, so it shows whenever the drawer does.
			if(!NovellInHand.drawer.isOpened()) {
				NovellInHand.drawer.setVisibility(View.VISIBLE);
				NovellInHand.drawer.animateOpen();
				NovellInHand.player_padding = (TextView) parent.findViewById(R.id.player_padding);
				NovellInHand.player_padding.setVisibility(View.VISIBLE);
			}
			
			NovellInHand.player_padding = (TextView) parent.findViewById(R.id.player_padding);
			if(NovellInHand.player_padding.getVisibility() == View.GONE)
				NovellInHand.player_padding.setVisibility(View.VISIBLE);	
			
			NovellInHand.seekbar = (SeekBar) parent.findViewById(R.id.seekbar);
			duration_textview = (TextView) parent.findViewById(R.id.duration);
			TextView asset_title = (TextView)parent.findViewById(R.id.asset_title);
			asset_title.setText(fi.getTitle());
			NovellInHand.playing_asset_title = fi.getTitle();
			
			// A user drag moves the player and redraws the label at once from the dragged value,
			// since the progress thread only refreshes while playing. The seekbar's maximum is the
			// duration in milliseconds, so position is in milliseconds too.
			NovellInHand.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekbar, int position,
						boolean from_user) {
					if(from_user) {
						media_player.seekTo(position);
						
			            duration_textview.setText(
				            		secondsIntoTimeString(
				            				position/1000) + 
				            				" / " + 
				            				secondsIntoTimeString(
				            						media_player.getDuration()/1000));
					}
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
			});
			
			// Local files show "Loading..." and remote ones "Buffering..." until the first handler
			// update replaces the text.
			if(fi.isDownloaded()) {
				duration_textview.setText("Loading...");
			} else {
				duration_textview.setText("Buffering...");
			}
			
			if(am == null) {
				am = (AudioManager) parent.getSystemService(Activity.AUDIO_SERVICE);
			}
			
			// Focus is requested on the music stream; the listener only logs changes, so playback
			// is not paused or ducked when focus is lost.
			am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
				
				@Override
				public void onAudioFocusChange(int state) {
					Log.v(getClass().getName(), "audio focus changed to state = " + Integer.toString(state));
				}
			}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
			
			try {
				media_player.reset();
				
				if(fi.isDownloaded()) {
					// Downloaded files are read from the configured download directory, or from
					// the application directory on external storage when none is set. The file
					// name is the enclosure URL's last path segment, e.g. an URL ending
					// "/ep12.mp3" gives "<dir>/ep12.mp3".
					String download_path = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE).getString("download_path", "");
					
					
					if(download_path.equals(""))
						download_path = Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/";
							
					File file_dir_path = new File(download_path);
					String filename = fi.getEnclosureUrl().substring(fi.getEnclosureUrl().lastIndexOf("/") + 1);
					Log.v(getClass().getName(), file_dir_path.toString() + "/" + filename);
					String absolute_path = file_dir_path.toString() + "/" + filename;
					
					media_player.setDataSource(absolute_path);
				} else {
					media_player.setDataSource(context, Uri.parse(fi.getEnclosureUrl()));
				}
				
				// prepareAsync returns at once; playback begins only in the prepared listener
				// below.
				media_player.prepareAsync();
			} catch(ConnectException ce) {
				
				String message = "Unable to stream podcast, is your internet connection enabled?";
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

				// After a failed setup the player is reset, not released, so the listeners below
				// and later calls still find a usable player.
				media_player.reset();
				NovellInHand.drawer.setVisibility(View.GONE);
				NovellInHand.player_padding.setVisibility(View.GONE);
				ce.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
				NovellInHand.drawer.setVisibility(View.GONE);
				NovellInHand.player_padding.setVisibility(View.GONE);
				media_player.reset();
			}
			
			// Starts playback, logs a play event, switches the toggle button to its pause image
			// when that view exists, and starts the progress thread.
			media_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					media_player.start();
					NovellInHand.googleTracker.trackEvent("audio", "play", fi.getTitle(), null);
					
					NovellInHand.player_toggle_button = (Button)parent.findViewById(R.id.pause_play);
					if(NovellInHand.player_toggle_button != null)
						NovellInHand.player_toggle_button.setBackgroundResource(R.drawable.player_button_pause);
					createProgressThread();
				}
			});
			// Stops polling, releases the player, clears the application's static cmp field, hides
			// the player views and tells the user. Returning true marks the error as handled, so
			// the completion listener is not called for it.
			media_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					stopProgressThread();
					media_player.release();

					NovellInHand.cmp=null;
					NovellInHand.drawer.setVisibility(View.GONE);
					NovellInHand.player_padding.setVisibility(View.GONE);
					String error_message = "Error opening media content. Are you connected to the internet?";
					Toast.makeText(context, error_message, Toast.LENGTH_LONG).show();
					return true;
				}
			});
			
			// Completion only marks the item complete in the database; the controls are left as
			// they are.
			media_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.v(getClass().getName(), "media playback complete");
					NovellInHand.db = DatabaseHelper.getDB(context);
					NovellInHand.db.setMediaComplete(fi.getId());
				}
			});
			
			media_player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					
				}
			});
		} 
		else if(media_type.equals("video")) {
			if(NovellInHand.drawer != null) {
				NovellInHand.drawer.setVisibility(View.GONE);
				NovellInHand.player_padding.setVisibility(View.GONE);				
			}
			
			NovellInHand.googleTracker.trackEvent("video", "play", fi.getTitle(), null);

            
			Intent v = new Intent(context, VideoViewer.class);
			v.putExtra("feed_item_id", fi.getId());
			
			parent.startActivity(v);
		}
		else if(media_type.equals("document") || media_type.equals("unknown")) {	
			
			// Builds a file URI for downloaded items, using the same directory rule as audio, or
			// parses the enclosure URL, then asks the system for an activity that views that MIME
			// type.
			String download_path;
			Uri path;
			if(fi.isDownloaded()) {				
				
				download_path = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE).getString("download_path", "");				
				
				if(download_path.equals(""))
					download_path = Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/";

				File file_dir_path = new File(download_path);                
				
				String filename = fi.getEnclosureUrl().substring(fi.getEnclosureUrl().lastIndexOf("/") + 1);
				
				File file = new File(file_dir_path, filename);
				path = Uri.fromFile(file);
			} else {
				path = Uri.parse(fi.getEnclosureUrl());
			}
			
			NovellInHand.googleTracker.trackEvent("document", "play", fi.getTitle(), null);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, fi.getEnclosureType());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				parent.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				if(media_type.equals("document")) {
					alertDialog.setTitle("Unable to display PDF");
					alertDialog.setMessage("No application was found to view PDFs.");
					alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
					});

				} else {
					alertDialog.setTitle("Unable to display document");
					alertDialog.setMessage("No application was found to view this document.");
					alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
					});
				}
				alertDialog.show();
			}
		}
	}
	
	/**
	 * The type string as stored on the feed item, set by setAsset.
	 */
	public String getMediaType() {
		return media_type;
	}
	
	/**
	 * toggle
	 * Pause/play the currently playing media
	 * */
	public void toggle() {
		// Pauses or resumes according to the player's own state and swaps the button image; the
		// tracked event carries the last polled position in milliseconds. The toggle button field
		// is assigned in onPrepared, so this relies on preparation having completed.
		if(media_player.isPlaying()) {

			NovellInHand.googleTracker.trackEvent("audio", "pause", fi.getTitle(), (long)currentPosition);
			media_player.pause();
			NovellInHand.player_toggle_button.setBackgroundResource(R.drawable.player_button_play);
		} else {
			NovellInHand.googleTracker.trackEvent("audio", "resume", fi.getTitle(), (long)currentPosition);
			media_player.start();		
			NovellInHand.player_toggle_button.setBackgroundResource(R.drawable.player_button_pause);
		}
	}
	
	/**
	 * goBack30Seconds
	 * Sets position of the currently playing media back 30 seconds
	 * */
	public void goBack30Seconds() {
		// Clamped at zero: from 45000 ms the target is 15000 ms, from 20000 ms it is 0.
		// currentPosition is set directly so the label is correct before the progress thread polls
		// again.
		int new_position = 0;
		if(currentPosition-30000 > 0) {
			new_position = currentPosition-30000;
		} else {
			new_position = 0;				
		}

		media_player.seekTo(new_position);
		currentPosition = new_position;

		String current_position_text = secondsIntoTimeString(currentPosition/1000);
	    
		duration_textview.setText(
				current_position_text + 
					" / " + 
					secondsIntoTimeString(
							media_player.getDuration()/1000));
	}
	
	/**
	 * secondsIntoTimeString
	 * Formats seconds into a human-readable string
	 * 
	 * @param	_seconds	int containing the number of seconds
	 * */
	public String secondsIntoTimeString(int _seconds) {
		// _seconds / 60 is integer division, so minutes is already whole; 125 gives 2 minutes and
		// 5 seconds, formatted "2:05". Minutes never roll into hours, so 3725 gives "62:05".
		Double minutes = Math.floor(_seconds / 60);
		Double seconds = _seconds - (minutes * 60);

		return Integer.toString(minutes.intValue()) + ":" +
			String.format("%02d", seconds.intValue());
		
	}
	
	/**
	 * resetSeekbar
	 * Looks up the seekbar of the parent activity again and re-attaches
	 * the seek listener to it
 	 * */
	public void resetSeekbar() {
		// Re-finds the seekbar and installs the same seek listener as setAsset, for when the view
		// has been recreated; it does not set the seekbar's range or progress.
		NovellInHand.seekbar = (SeekBar) parent.findViewById(R.id.seekbar);

		
		NovellInHand.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int position, boolean from_user) {
				if(from_user) {
					media_player.seekTo(position);
					
		            duration_textview.setText(
		            		secondsIntoTimeString(
		            				position/1000) + 
		            				" / " + 
		            				secondsIntoTimeString(
		            						media_player.getDuration()/1000));
				}
				
			}
		});
	}
	
	
	public void createProgressThread() {
		// Runs off the UI thread: sets the seekbar range to the duration, then every 100 ms reads
		// the position and, while playing, moves the seekbar and posts a label update. It ends
		// when the position reaches the duration, on interrupt from stopProgressThread, or on any
		// exception from the player. If no seekbar is set when it starts, nothing is polled.
		progress_updater = new Runnable() {
			
			@Override
			public void run() {
				// Starting at zero lets the loop run until the position reaches the total.
				currentPosition = 0;
				int total = media_player.getDuration();
				if(NovellInHand.seekbar != null) {
					NovellInHand.seekbar.setMax(total);
					
					while (media_player != null && currentPosition<total) {
						try {
							Thread.sleep(100);
							currentPosition= media_player.getCurrentPosition();
						} catch (InterruptedException e) {
							return;
						} catch (Exception e) {
							return;
						}
						
						if (media_player != null && media_player.isPlaying() ) {
							NovellInHand.seekbar = (SeekBar) parent.findViewById(R.id.seekbar);
		                            NovellInHand.seekbar.setProgress(currentPosition);
		                            updateDurationHandler.sendMessage(new Message());
						}
					}
				}
			}
		};
		thread = new Thread(progress_updater);
		thread.start();
		
	}
	
	/**
	 * setParentActivity
	 * Sets the parent Activity whenever the CustomMediaPlayer object
	 * is passed between Activities
	 * 
	 * @param	_parent		Activity instance of the parent Activity
	 * */
	public void setParentActivity(Activity _parent) {
		// Rebinds to the new activity's seekbar with the seek listener, syncs its range and
		// position with the player, and posts a handler message that also re-points
		// duration_textview at the new activity's label. If the new activity has no seekbar, only
		// parent changes.
		parent = _parent;
		NovellInHand.seekbar = (SeekBar) parent.findViewById(R.id.seekbar);
		if(NovellInHand.seekbar != null) {
			NovellInHand.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onProgressChanged(SeekBar seekbar, int position,
						boolean from_user) {
					if(from_user) {
						media_player.seekTo(position);
						
				            duration_textview.setText(
					            		secondsIntoTimeString(
					            				position/1000) + 
					            				" / " + 
					            				secondsIntoTimeString(
					            						media_player.getDuration()/1000));
					}
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
			});
			
			NovellInHand.seekbar = (SeekBar) parent.findViewById(R.id.seekbar);
			if(NovellInHand.seekbar != null) {
				NovellInHand.seekbar.setMax(media_player.getDuration());
				NovellInHand.seekbar.setProgress(media_player.getCurrentPosition());
			}
			
			updateDurationHandler.sendMessage(new Message());
		}
	}
	
	/**
	 * Interrupting wakes the polling loop's sleep, which then returns and ends the thread.
	 */
	public void stopProgressThread() {
		if (thread != null)
            thread.interrupt();
	}
	
	/**
	 * Reports false when no player exists instead of failing.
	 */
	public boolean isPlaying() {
		if(media_player != null)
			return media_player.isPlaying();
		else
			return false;
	}
	
	/**
	 * Stops playback when active, then releases the player's resources.
	 */
	public void destroy() {
		if(media_player.isPlaying()) {
			media_player.stop();
		}
		media_player.release();
	}
}
