/*
 * Downloads a URL to local storage on a background thread and records the outcome. doInBackground
 * picks the directory from the "download_path" preference, or a folder on external storage when it
 * is unset, and skips the download when a file of the same length is already there. Otherwise it
 * streams the data through downloadFile, which reports percentages to onProgressUpdate. A result
 * of 0 means the file is present and complete, and 1 means it is not; onPostExecute acts on that
 * and then checks the download queue.
 */
package com.novell.inhand.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<String, Integer, Integer> {
	Context context;
	URL url;
	String filename;
	int fi_id;
	ProgressBar progress_bar;
	DatabaseHelper db;

	public DownloadFile(Context _context, int _fi_id) {
		context = _context;
		fi_id = _fi_id;
		db = DatabaseHelper.getDB(context);
	}

	public DownloadFile(Context _context, int _fi_id, ProgressBar _progress_bar) {
		context = _context;
		fi_id = _fi_id;
		progress_bar = _progress_bar;
		db = DatabaseHelper.getDB(context);
	}

	// Perform the file download.
	@Override
	protected Integer doInBackground(String... url_string) {
		// Set the file location based on the user setting
		String download_path = NovellInHand.context.getSharedPreferences(
				"novellinhand_prefs", Context.MODE_PRIVATE).getString("download_path", "");
		// An empty preference means no folder was chosen, so the default path is used, ending in
		// "/" like a chosen one would.
		if (download_path.equals("")) {
			download_path = Environment
					.getExternalStorageDirectory()
					+ "/"
					+ NovellInHand.APPLICATION_DIRECTORY + "/";
		}

		File filepath = new File(download_path);
		filename = getFilename(url_string[0]);
		File outfile = new File(filepath, filename);

		try {
			url = new URL(url_string[0]);
			URLConnection conn = url.openConnection();
			conn.connect();
			// Get the size of the file so a progressbar can be show properly
			int lenghtOfFile = conn.getContentLength();

			// Three cases: no file yet, a file whose length differs from the server's, or a file
			// of matching length that is kept.
			if ((!outfile.exists())) {
				if (filepath.exists() || filepath.mkdir()) {
					return downloadFile(new BufferedInputStream(
							url.openStream()), lenghtOfFile,
							new FileOutputStream(outfile));
				} else {
					throw new Exception(
							"Unable to create directory = "
									+ filepath.toString());
				}
			}

			else if (outfile.length() != lenghtOfFile) {
				Log.v(getClass().getName(), "file exists, but different size");
				// If the old file cannot be deleted, no download happens and the method falls
				// through to return 1.
				if (outfile.delete()) {
					// Mark this download as active before downloading again
					db.setActiveDownload(fi_id);
					return downloadFile(new BufferedInputStream(
							url.openStream()), lenghtOfFile,
							new FileOutputStream(outfile));
				}
			}

			else {
				Log.v(getClass().getName(), "File already exists.");
				return 0;
			}

		} catch (Exception e) {
			Log.v(getClass().getName(), "exception caught: " + e.toString());
			e.printStackTrace();

		}

		// Reached after any exception or a failed delete.
		return 1;

	}

	public int downloadFile(InputStream br, int lenghtOfFile, OutputStream fos) {
		try {
			long total = 0; // used to display progress percentage
			int count; // number of bytes read each pass
			byte[] data = new byte[8192];
			while ((count = br.read(data)) != -1) {
				total += count;
				// total is a long, so total * 100 cannot overflow an int; 4096 bytes of 8192 gives
				// 409600 / 8192 = 50 percent.
				publishProgress(Math.round((total * 100) / lenghtOfFile));
				fos.write(data, 0, count);
			}

			fos.flush();
			fos.close();
			br.close();

			return 0;
		} catch (Exception e) {
			Log.v(getClass().getName(), "exception caught in downloadFile()");
			e.printStackTrace();
			return 1;

		}
	}

	public String getFilename(String _full_path) {
		return _full_path.substring(_full_path.lastIndexOf("/") + 1);

	}

	// Set the progress bar percentage
	@Override
	public void onProgressUpdate(Integer... progress) {
		// Progress goes to the shared static bar, which is null when no bar is on screen.
		if(NovellInHand.download_progressbar != null)
			NovellInHand.download_progressbar.setProgress(progress[0]);
	}

	// Notify the user with a toast and move a finished download to the
	// completed downloads, then check the queue for other items to download
	@Override
	protected void onPostExecute(Integer result) {
		db = DatabaseHelper.getDB(context);
		// 0 also covers a file that was already present, so it too is moved to completed
		// downloads.
		if (result == 0) {
			Toast.makeText(context, "File download complete.", Toast.LENGTH_SHORT)
					.show();
			db.moveToCompletedDownloads(fi_id, filename);
		}
		// Runs whatever the result, so a failed download does not stop the rest of the queue.
		NovellInHand.checkDownloadQueue();

	}
}
