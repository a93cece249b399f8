/*
 * Runs one Dropbox upload as an AsyncTask and holds the app class's static dropbox_is_uploading
 * flag true from onPreExecute until onPostExecute runs on the UI thread. doInBackground reports
 * only success or failure. Only a success marks the feed item as uploaded and calls
 * checkDropboxQueue to go on with the queue. A failure shows a longer toast and leaves the item
 * unmarked.
 */
package com.novell.inhand.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;

/**
 * Uploads one downloaded file into the app's Dropbox folder off the UI thread, marks it uploaded,
 * then goes on with the Dropbox queue.
 */
public class DropboxUpload extends AsyncTask<Void, Void, Boolean> {
	Context context;
	DropboxAPI<?> api;
	String folder;
	File file;
	int feedItemId;

	public DropboxUpload(Context context, DropboxAPI<?> api, String folder, File file, int feedItemId) {
		this.context = context;
		this.api = api;
		this.folder = folder;
		this.file = file;
		this.feedItemId = feedItemId;
	}

	@Override
	protected void onPreExecute() {
		NovellInHand.dropbox_is_uploading = true;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Any exception, including a missing file or a failed putFile, lands in the catch
			// below and turns into false.
			FileInputStream in = new FileInputStream(file);
			try {
				// The remote path is the folder, a slash and the local file name. The size sent is
				// whatever file.length() reads just before the upload.
				api.putFile(folder + "/" + file.getName(), in, file.length(), null, null);
			} finally {
				// Closing in finally releases the stream even when putFile throws, before the
				// outer catch turns the error into false.
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.e("com.novell.inhand", "Dropbox upload failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean uploaded) {
		// The flag is cleared before the branch, so it ends false whatever the result.
		NovellInHand.dropbox_is_uploading = false;
		if (uploaded) {
			DatabaseHelper.getDB(context).setDropboxItemAsUploaded(feedItemId);
			Toast.makeText(context, file.getName() + " uploaded to Dropbox.", Toast.LENGTH_SHORT).show();
			// The queue is re-checked only after a success; after a failure nothing here starts
			// the next upload.
			NovellInHand.checkDropboxQueue();
		} else {
			Toast.makeText(context, "The upload to Dropbox was not successful.", Toast.LENGTH_LONG).show();
		}
	}
}
