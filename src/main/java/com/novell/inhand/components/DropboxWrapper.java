/*
 * Wraps the Dropbox client library for the app. It builds an AndroidAuthSession from the app key
 * pair plus any access token pair stored in the "dropbox_prefs" preferences, creates a DropboxAPI
 * on it and fetches account info. link starts the library's auth flow, and handleDropboxAuth
 * completes it and stores the tokens, so later buildSession calls reuse them. unlink clears the
 * tokens and rebuilds an unlinked API. uploadFileToDropbox either hands a downloaded item to
 * DropboxUpload, or queues the item for download and, while logged out, parks it in the static
 * feedItemToBeUploaded and starts linking.
 */
package com.novell.inhand.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * ABOUT
 *      This wrapper can be used as a java object that you pass around 
 *      to get Dropbox functionality.  Send it a context, and it should
 *      create itself.  The activity can then work with that object only.
 */

public class DropboxWrapper {
    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    final private static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    final private static String FOLDER_NAME = "";
    
    /**
     * Created lazily by getInstance with the first context it is given; later calls return it and
     * ignore their context, though the public constructor can still make separate instances.
     */
    private static DropboxWrapper instance = null;
    
    private Context context;
    /**
     * Stays null until an accountInfo call succeeds; getDisplayName and getQuotaInfo then return
     * an empty string instead of reading it.
     */
    public DropboxAPI.Account mDBAccount;
    public DropboxAPI<AndroidAuthSession> mDBApi;
    /**
     * Set true only by a successful handleDropboxAuth and false by its failure or by unlink;
     * isLoggedIn also accepts a stored key when this is false.
     */
    public boolean mLoggedIn;
    /**
     * Static so it outlives the wrapper while the auth flow runs; it holds the item whose upload
     * was requested before linking until clearItemWaitingToBeUploaded resets it.
     */
    public static FeedItem feedItemToBeUploaded;
    
    public static DropboxWrapper getInstance(Context context){
        if(instance == null){
            instance = new DropboxWrapper(context);
        }
        return instance;
    }
    
    public DropboxWrapper(Context context){
        this.context = context;
        createDBApi();
    }
    
    /**
     * The session carries stored tokens when they exist. accountInfo is a remote call, and every
     * exception it throws, unlinked or otherwise, is only logged, so mDBAccount keeps its previous
     * value (null on first creation).
     */
    public void createDBApi(){
        AndroidAuthSession session = buildSession();
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
        try{
            mDBAccount = mDBApi.accountInfo();            
        }catch(DropboxUnlinkedException e){
            Log.e("com.novell.inhand", "DropboxUnlinkedException caught in DropboxWrapper constructor");
        }
        catch(Exception e){
            Log.e("com.novell.inhand", "Exception caught in DropboxWrapper constructor", e);
        }
    }
        
    /**
     * Refreshes account info, then, if the session reports a successful auth, finishes it and
     * persists the resulting tokens. Nothing happens when mDBApi is null or the session reports no
     * successful auth.
     */
    public void handleDropboxAuth() {
        if(mDBApi != null){
            
            try{
                mDBAccount = mDBApi.accountInfo();
            }catch(DropboxUnlinkedException e){
                Log.e("com.novell.inhand", "DropboxUnlinkedException caught in handleDropboxAuth");
            }
            catch(Exception e){
                Log.e("com.novell.inhand", "Exception caught in handleDropboxAuth", e);
            }
            
            if (mDBApi.getSession().authenticationSuccessful()) {
                try {
                    // MANDATORY call to complete auth.
                    // Sets the access token on the session
                    mDBApi.getSession().finishAuthentication();
    
                    // Read only after finishAuthentication, which puts the token pair on the
                    // session.
                    AccessTokenPair tokens = mDBApi.getSession().getAccessTokenPair();
    
                    // store these to shared preferences so we only need to re-authenticate once
                    storeDropboxKeys(tokens.key, tokens.secret);
    
                    mLoggedIn = true;
    
                } catch (IllegalStateException e) {
                    Log.i("com.novell.inhand", "DbAuthLog: Error authenticating", e);
                    mLoggedIn = false;
                }
            }
        }
    }
    
    public String getDisplayName(){
        return mDBAccount == null ? "" : mDBAccount.displayName;
    }
    /*
     * @return A String with the current quota for the account
     */
    public String getQuotaInfo(){
        // Percentage uses long arithmetic truncated to tenths, e.g. 1500000000 used of 2000000000
        // gives 1500000000000 / 2000000000 = 750, then 750 / 10.0 = 75.0.
        return mDBAccount == null ? "" : NovellInHand.humanReadableGigabytes(mDBAccount.quotaNormal) + " / "
                + NovellInHand.humanReadableGigabytes(mDBAccount.quota) + " GB ("
                + Double.toString((mDBAccount.quotaNormal * 1000) / (mDBAccount.quota) / 10.0) + "%)";
    }

    /*
     * @return List of String items representing all the files in dropbox
     */
    public List<String> getFilenamesInDropbox() {
        // Returns null only when mDBApi is null; on a failed listing the list is returned as built
        // so far, possibly empty.
        List<String> filesInDropbox = null;
        if(mDBApi != null){
            filesInDropbox = new ArrayList<String>();
            try {
                // Lists the folder's direct children, up to 1000 entries, without a hash.
                DropboxAPI.Entry entry = mDBApi.metadata(FOLDER_NAME, 1000, null, true, null);
                for (DropboxAPI.Entry e : entry.contents) {
                    // Each path has the FOLDER_NAME prefix length cut from its start.
                    filesInDropbox.add(e.path.substring(FOLDER_NAME.length()));
                }
                
            }catch(DropboxUnlinkedException e){
                Log.e("com.novell.inhand", "DropboxUnlinkedException caught in getFilenamesInDropbox");
            } catch (Exception e) {
                Log.e("com.novell.inhand", "Exception thrown in getFilenamesInDropbox", e);
            }
        }
        
        return filesInDropbox;
    }

    public void storeDropboxKeys(String key, String secret) {
        // Save the access key for later
        SharedPreferences sp = context.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so buildSession sees the keys straight after.
        sp.edit().putString("dropbox_key", key).putString("dropbox_secret", secret).commit();

    }

    /**
     * Returns the pair only when both key and secret are stored, otherwise null, which makes
     * buildSession build an unauthenticated session.
     */
    private String[] getDropboxKeys() {
        String[] ret = null;
        SharedPreferences prefs = context.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
        String key = prefs.getString("dropbox_key", null);
        String secret = prefs.getString("dropbox_secret", null);
        if (key != null && secret != null) {
            ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
        }
        return ret;
    }
    
    public AndroidAuthSession buildSession() {        
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored_keys = getDropboxKeys();
        if (stored_keys != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored_keys[0], stored_keys[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } 
        else 
        {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }

    /**
     * When mLoggedIn is false, any stored non-empty key counts as logged in; the secret is not
     * checked.
     */
    public boolean isLoggedIn(){
        boolean logged_in = false;
        if (!mLoggedIn) {
            SharedPreferences prefs = context.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
            String key = prefs.getString("dropbox_key", null);
            if (key == null || key.equals("")) {
                return logged_in;
            }
        } 
        logged_in = true;
        return logged_in;
    }

    /**
     * The static linking flag is raised before the auth flow starts, and the API is rebuilt first
     * if it was never created.
     */
    public void link(){
        NovellInHand.dropboxIsLinking = true;
        
        if (mDBApi == null){
            createDBApi();
        }
        mDBApi.getSession().startAuthentication(context);
        
    }

    public void unlink(){
        // The session is unlinked before the stored keys are cleared, and the cached filename list
        // is dropped.
        mDBApi.getSession().unlink();
        NovellInHand.filenamesInDropbox = null; // need to reset
        clearDropboxKeys();
        mLoggedIn = false;
        // A fresh, unlinked API keeps the file listing working until the next link.
        createDBApi();
        Toast.makeText(context, "Dropbox successfully unlinked.",Toast.LENGTH_SHORT).show();        
    }

    private void clearDropboxKeys(){
        SharedPreferences prefs = context.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }
    
    /**
     * Logged in and downloaded: upload the local copy. Logged in but not downloaded: queue the
     * download with the upload flag. Logged out: queue the download if needed, park the item, then
     * start linking.
     */
    public void uploadFileToDropbox(FeedItem fi){
        NovellInHand.db = DatabaseHelper.getDB(context);
        if(isLoggedIn()){
            if(fi.isDownloaded()){
                // Same directory rule as the downloader: the stored download_path, or the
                // application directory on external storage when none is set.
                SharedPreferences sp = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
                String path = sp.getString("download_path", "");
                if (path.equals("")) {
                    path = Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/";
                }
                File dir = new File(path);

                File upload_file = new File(dir, NovellInHand.getFilename(fi.getEnclosureUrl()));

                DropboxUpload upload = new DropboxUpload(context, mDBApi, FOLDER_NAME, upload_file, fi.getId());
                upload.execute();
                // The filename is recorded right after the upload is started, without waiting for
                // its outcome.
                NovellInHand.filenamesInDropbox.add(NovellInHand.getFilename(fi.getEnclosureUrl()));
            } else {
                NovellInHand.db.addFeedItemToDownloadQueue(fi.getId(),true);//it will be uploaded to dropbox after done with the download
                Toast.makeText(context,"Added to download queue.",Toast.LENGTH_SHORT).show();
            }
        }else{
            if(!fi.isDownloaded()){
                NovellInHand.db.addFeedItemToDownloadQueue(fi.getId(),true);
            }
            feedItemToBeUploaded = fi;
            link();
        }
    }
    
    public boolean itemWaitingToBeUploaded(){
        return feedItemToBeUploaded != null;
    }
    
    public void clearItemWaitingToBeUploaded(){
        feedItemToBeUploaded = null;
    }
}
