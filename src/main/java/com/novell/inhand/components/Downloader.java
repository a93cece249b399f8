package com.novell.inhand.components;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.AuthenticationHelper;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * IntentService that downloads one enclosure per intent to the download directory, reporting
 * progress through NovellInHand and the outcome through an optional Messenger. Intents are handled
 * one at a time on a worker thread; each item's outcome is reset when it starts, and the stop flag
 * carries over until the service is destroyed.
 */
public class Downloader extends IntentService {
    public static final String EXTRA_MESSENGER = "com.novell.inhand.components.downloader.EXTRA_MESSENGER";
    URLConnection connection;
    BufferedInputStream input;
    boolean stop_download, download_success, did_throw_error;
    private HttpClient client = null;
    /**
     * Static so other components can see which feed item is in flight; 0 means nothing is
     * downloading and is reset both after each item and in onDestroy.
     */
    public static int currentlyDownloadingId = 0;

    public Downloader(){
        super("Downloader");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        client = new DefaultHttpClient();  
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The client is created in onCreate and only shut down here, so it lives exactly as long
        // as the service instance.
        client.getConnectionManager().shutdown();
        currentlyDownloadingId = 0;
        try {
            // Setting the flag before closing the stream makes a read loop that is still running
            // exit at its next check instead of reading on.
            stop_download = true;
            if (null != input)
                input.close();
        } catch(Exception e) {
            Log.e("com.novell.inhand", "Downloader.java - caught exception", e);
        }
        // A queued upload is only checked once the last handled item ended with download_success
        // set.
        if (download_success) {
            NovellInHand.checkDropboxQueue();
        }
    }

    /*
     * The Intent passed via startService(Intent i) contains the Uri of the
     * enclosure to be downloaded, and may carry an EXTRA_MESSENGER extra
     * that is used for messaging back to the Activity.  When the service
     * is done with the item it sends a Message containing
     * Activity.RESULT_OK or Activity.RESULT_CANCELED in arg1,
     * along with the download status in its data.
     */
    @Override
    public void onHandleIntent(Intent i) {

        // Throws if the intent carries no data Uri; every caller has to set one.
        String enclosure_url = i.getData().toString();
        int result = Activity.RESULT_CANCELED;

        NovellInHand.db = DatabaseHelper.getDB(getApplicationContext());
        int fi_id = NovellInHand.db.getFeedItemIdFromEnclosureUrl(enclosure_url);
        FeedItem fi = NovellInHand.db.getFeedItemById(fi_id);
        
        // skip the item if it is already being downloaded
        if ( currentlyDownloadingId != fi_id )
        {
            currentlyDownloadingId = fi_id;
            // each item starts with no outcome of its own
            download_success = did_throw_error = false;
            // secure channel URLs have to use https
            if ( (enclosure_url.contains("secure-channel") || enclosure_url.contains("ssecure"))
                        && !enclosure_url.startsWith("https"))
            {
                enclosure_url = enclosure_url.replaceFirst("http", "https");
            }
            
            // Any URL containing "https" anywhere, not only in its scheme, installs the default
            // Authenticator for the whole process, so it answers only the enclosure's own host over
            // https, and only with a stored password.
            if (enclosure_url.contains("https")) {
                // basic auth
                final SharedPreferences shared_prefs = getApplicationContext().getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
                final String username = shared_prefs.getString("username", null);
                final String password = shared_prefs.getString("password", null);
                final String host = android.net.Uri.parse(enclosure_url).getHost();
                AuthenticationHelper.setDefaultAuthenticator(host, username, password);
            }

            try {
                
                SharedPreferences sp = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
                String path = sp.getString("download_path", "");
                // An empty download_path preference falls back to the application directory on
                // external storage.
                if (path.equals("")) {
                    path = Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/";
                }
                
                // check if the file already exists
                String filename = getFilename(enclosure_url);
                File output = new File( path, filename );
    
                File pathFile = new File(path);
                // mkdir creates only the last directory level and its result is ignored; a missing
                // parent shows up later as FileNotFoundException.
                pathFile.mkdir();
                URL url = new URL(enclosure_url);
                connection = url.openConnection();
                connection.connect();
    
                int lengthOfFile = connection.getContentLength();  // will return -1 if length unknown
                int lengthOfFileFallback = (int) fi.getEnclosureSize();  // sometimes set if the above isn't
                // An existing file is kept only when its byte count equals the expected size. The
                // server length is used when known, otherwise the enclosure size from the feed.
                // Any mismatch deletes the file so it is fetched again.
                if (output.exists()) {
                    
                    if ( -1 == lengthOfFile) {
                        if (output.length() != lengthOfFileFallback) {
                            output.delete();
                        } else {
                            download_success = true;
                        }
                    } else {
                        if (output.length() != lengthOfFile) {
                            output.delete();
                        } else {
                            download_success = true;
                        }
                    }
                }
                
                if (!download_success)
                {
                    FileOutputStream fos = new FileOutputStream(output.getPath());
                    // Kept in a field so onDestroy can close it and end the loop below.
                    input = new BufferedInputStream(url.openStream());  // need to access as apart of callback to stop if cancelled
                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;
                    
                    // stop_download is never reset to false in this class, so after onDestroy this
                    // instance starts no new read loop.
                    while (!stop_download && (count = input.read(data)) != -1)
                    {
                        total += count;
                        // publishing the progress....
                        if ( -1 == lengthOfFile) {
                            // Percentage from the fallback size, e.g. 4096 of 8192 bytes gives 50.
                            // The division is on longs; with no size at all no progress is shown.
                            if (lengthOfFileFallback > 0)
                                NovellInHand.publishProgress(Math.round((100 * total)/lengthOfFileFallback));
                        } else {
                            NovellInHand.publishProgress(Math.round((100 * total)/lengthOfFile));
                        }
                        fos.write(data, 0, count); 
                    }
                    fos.flush();
                    fos.close();
                    input.close();
                    
                    // A loop stopped early leaves a partial file, which is no success.
                    if (!stop_download) {
                        result = Activity.RESULT_OK;
                        
                        download_success = true;
                    }
                }                
            } catch (FileNotFoundException e) {
                // catch the dreaded webdav HTTP 404 not found
                Log.e(this.getClass().getName(), "Exception in download", e);
                did_throw_error = true;
                // A 404 from the server surfaces as FileNotFoundException from openStream. It
                // leaves download_success unchanged and only sets did_throw_error.
                NovellInHand.stopDownloadService();
            } catch (Exception e) {
                // gotta catch 'em all
                Log.e(this.getClass().getName(), "Exception in download", e);
                download_success = false;
                NovellInHand.stopDownloadService();
            }
            currentlyDownloadingId = 0;        
            Bundle extras = i.getExtras();
            if (null != extras)
            {
                Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
                Message msg = Message.obtain();
                msg.arg1 = result;
                // also make sure they know what file this was for
                Bundle b = new Bundle();
                // Uses the original intent Uri, not the https-rewritten one, so the receiver can
                // match its own request.
                b.putString("enclosure_url", i.getData().toString());
                b.putInt("fi_id", fi_id);
                b.putBoolean("download_success", download_success);
                b.putBoolean("did_throw_error", did_throw_error);
                msg.setData(b);
                try {
                    // Throws if the intent has extras but no EXTRA_MESSENGER, because messenger is
                    // then null; the catch below only logs it.
                    messenger.send(msg);
                }
                catch (Exception e) {
                    Log.w(this.getClass().getName(), "Exception sending message", e);
                }
            }            
        }
    }

    String humanReadableFilesize(long filesize) {
        // Size in MiB with two decimals, e.g. 5,242,880 bytes gives 500/100 = 5.0. The inner
        // division is on longs, so digits past two decimals are dropped.
        return (String.valueOf((double)Math.round((filesize * 100) / (1024 * 1024)) / 100));
    }
    
    public String getFilename(String _full_path) {
        return _full_path.substring(_full_path.lastIndexOf("/") + 1);
    }
}
