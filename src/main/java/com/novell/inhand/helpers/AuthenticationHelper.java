/*
 * Keeps a user's sign-in state in the private "novellinhand_prefs" preferences and checks
 * credentials against a login XML endpoint. The constructor builds an HTTP client and reads the
 * stored username and password. isLoggedIn, isGuest and reAuth read those values from preferences
 * again on each call, so the preferences, not the fields, are the shared state. login either
 * records the guest pair directly or posts to the login URL with credentials scoped to its host,
 * and stores the credentials and the parsed status when the reply contains a userstatus element.
 * logout clears the credentials and sync flags, then deletes the database and the downloaded asset
 * files.
 */
package com.novell.inhand.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.novell.inhand.NovellInHand;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuthenticationHelper {

	/**
	 * Every read and write in this class goes through shared_prefs, which is opened on this file
	 * name.
	 */
	String PREFS_NAME = "novellinhand_prefs";
	DefaultHttpClient httpclient;
	HttpParams params;
	boolean is_logged_in;
	String response;
	String stored_username;
	String stored_password;
	Context context;
	SharedPreferences shared_prefs;
	
	public AuthenticationHelper(Context _context) {
		
		httpclient = new DefaultHttpClient();
		params = httpclient.getParams();
		// Turns off redirect following for this client instance, so a redirect reply is returned
		// as it is; login builds a new client without this setting.
		HttpClientParams.setRedirecting(params, false);
		
		context = _context;
		
		shared_prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		stored_username = shared_prefs.getString("username", null);
		stored_password = shared_prefs.getString("password", null);
		
	}
	
	/**
	 * Reads both values fresh so that changes made through another instance are seen. Logged in
	 * only means both keys are non-null; the server is not contacted.
	 */
	public boolean isLoggedIn() {
		stored_username = shared_prefs.getString("username", null);
		stored_password = shared_prefs.getString("password", null);
		if(stored_username != null && stored_password != null) {
			is_logged_in = true;
		}
		else {
			is_logged_in = false;
		}
		Log.v( getClass().getName(), "isLoggedIn() = " + Boolean.toString(is_logged_in) );
		
		return is_logged_in;
	}
	
	
	public void login(String _login_xml, String _username, String _password) throws Exception {

		// Because && binds tighter than ||, this branch runs for the literal guest/guest pair or
		// whenever a guest session is already stored, whatever credentials are passed. It saves
		// the pair with status "Public" and makes no request. A null _username, as reAuth passes
		// when nothing is stored, throws NullPointerException here.
		if(_username.equals("guest") && _password.equals("guest") || isGuest()) {
			
			SharedPreferences.Editor editor = shared_prefs.edit();
			editor.putString("username", _username );
			editor.putString("password", _password );
			editor.putString("user_status", "Public");
			editor.commit();
			is_logged_in = true;
			
		} else {
		
		// Each non-guest login gets a fresh client, so credentials from an earlier attempt are not
		// carried over.
		httpclient = new DefaultHttpClient();
		
		// Credentials are scoped to the URL's host at port 443 only; any port written in the URL
		// itself does not change the scope.
		HttpHost targetHost = new HttpHost(new java.net.URL(_login_xml).getHost(), 443, "https");
		httpclient.getCredentialsProvider().setCredentials(
		        new AuthScope(targetHost.getHostName(), targetHost.getPort()),
		        new UsernamePasswordCredentials( _username, _password));
		
        HttpPost httppost = new HttpPost(_login_xml);
        
        try {
			HttpResponse httpresponse = httpclient.execute(httppost);
			// The whole body becomes one string with line breaks removed, which the contains check
			// and the XML parse then use.
			response = inputStreamToString( httpresponse.getEntity().getContent() ).toString();
			
			// Success is judged only by the reply containing the opening userstatus tag. Any other
			// body, such as an error page, leaves the user logged out and stores nothing.
			if( response.contains("<userstatus>") ) {
				
				is_logged_in = true;

				// store user's login status (guest or public)
				
				String user_status = getUserStatus(response);
				
				SharedPreferences.Editor editor = shared_prefs.edit();
				editor.putString("username", _username );
				editor.putString("password", _password );
				editor.putString("user_status", user_status);
				editor.commit();
				
			} else {
				is_logged_in = false;
			}
			
		} catch (UnknownHostException e ) {
			Log.v( getClass().getName(), e.toString());
			// Rethrown so callers see network failures; is_logged_in keeps whatever value it had
			// before.
			throw e;
		} catch (Exception e) {
			
			Log.v( getClass().getName(), "Unknown exception... throwing e: " + e.toString());
			
			throw e;
		}
		}
	}
	
	/**
	 * Parses the reply and returns the text of the first userstatus element, or "" when there is
	 * none. If parsing fails, loadXMLFromString returns null and getDocumentElement throws. An
	 * empty element with no child text also throws.
	 */
	private String getUserStatus(String response) {
		
		String user_status = "";
		
		Document dom = loadXMLFromString(response);
    	
    	Element docElement = dom.getDocumentElement();
    	
    	NodeList nl = docElement.getElementsByTagName("userstatus");
    	
    	if(nl != null && nl.getLength() > 0) {
    		Element el = (Element)nl.item(0);
    		user_status = el.getFirstChild().getNodeValue();
    	}
    	
    	return user_status;
	}
	
	/**
	 * Returns the parsed DOM, or null after printing the stack trace when configuring, parsing or
	 * reading fails.
	 */
	private Document loadXMLFromString(String xml)
	{
	    Document dom = null;

	    try
	    {      
	        //Get the DOM Builder Factory
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // refuse DOCTYPE declarations where supported, otherwise don't expand entities
	        try {
	            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException unsupported) {
	            factory.setExpandEntityReferences(false);
	        }

	        //Get the DOM Builder
	        DocumentBuilder builder = factory.newDocumentBuilder();

	        //Load and Parse the XML document
	        //document contains the complete XML as a Tree.
	        InputSource is = new InputSource(new StringReader(xml));
	        dom = builder.parse(is);             
	    }
	    catch (ParserConfigurationException pce) 
	    {
	        pce.printStackTrace();
	    }
	    catch (SAXException se) 
	    {
	        se.printStackTrace();
	    }
	    catch (IOException ioe)
	    {
	        ioe.printStackTrace();
	    }

	    return dom;
	}
	
	/**
	 * Replays login with the stored credentials. Any exception, including the one a null username
	 * causes after logout, is only logged, so the outcome shows only through isLoggedIn or the
	 * preferences.
	 */
	public void reAuth(String _url) {
		
		stored_username = shared_prefs.getString("username", null);
		stored_password = shared_prefs.getString("password", null);
		
		try {
			login( _url, stored_username, stored_password );
		} catch( Exception e ) {
			Log.v(getClass().getName(), "uncaught exception = " + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets the default Authenticator, which is process-wide, so it answers only the given host over
	 * https, and only when a password is stored.
	 */
	public static void setDefaultAuthenticator(final String host, final String username, final String password) {
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The host comparison ignores case. Returning null means no credentials are
				// offered for that request.
				if (password == null || !"https".equalsIgnoreCase(getRequestingProtocol()) || !host.equalsIgnoreCase(getRequestingHost())) {
					return null;
				}
				return new PasswordAuthentication(username, password.toCharArray());
			}
		});
	}
	
	/**
	 * True only when both stored values equal "guest"; they are read fresh from preferences on
	 * each call.
	 */
	public boolean isGuest() {
		stored_username = shared_prefs.getString("username", null);
		stored_password = shared_prefs.getString("password", null);
		if(stored_username != null && stored_password != null) {
			if( stored_username.equals("guest") && stored_password.equals("guest") ) {
				return true;
			}
		}
		return false;
	}
	
	public void logout() {
		
		Log.i(getClass().getName(), "logging out!");
		
		SharedPreferences.Editor editor = shared_prefs.edit();
		// Putting null for a key removes it, so later getString calls return their null default
		// and isLoggedIn reports false.
		editor.putString("username", null);
		editor.putString("password", null);
		// Resets the sync bookkeeping so a later session does not start with a sync marked as
		// running.
		editor.putBoolean("is_sync_running", false);
		editor.putLong("last_sync_started", 0);
		editor.commit();
		
		DatabaseHelper db = DatabaseHelper.getDB(context);
		db.deleteDatabase();
		
		// Reads the preference file through the application-wide context; the name is the same as
		// PREFS_NAME.
		SharedPreferences sharedPrefs = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		String download_path = sharedPrefs.getString("download_path", "");
		// A missing or empty download_path falls back to the application directory on external
		// storage.
		if( download_path.equals("") ) {
			download_path = Environment.getExternalStorageDirectory() + "/" + NovellInHand.APPLICATION_DIRECTORY + "/";
		}
		
		File asset_dir = new File( download_path );
		// listFiles returns null when the directory is missing or unreadable, and the loop is then
		// skipped. Only direct children are deleted, and File.delete fails on a subdirectory that
		// is not empty.
		File[] list = asset_dir.listFiles();
		if(list != null) {
			for (File file : list) {
		        
		        if (file.delete()) {
		        	Log.d(getClass().getName(), "asset file deleted");
		        } else {
		        	Log.d(getClass().getName(), "error deleting asset");
		        }
			}
		}
		
		is_logged_in = false;
	}
	
	/**
	 * Reads the stream line by line and drops the line terminators, so "a\nb" becomes "ab". A read
	 * error is logged, and whatever was read up to that point is returned.
	 */
	private StringBuilder inputStreamToString(InputStream is) 
    {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
	        // Read response until the end
	        while ((line = rd.readLine()) != null) 
	        { 
	            total.append(line); 
	        }
        } catch( Exception e ) {
        	Log.e("NovellLoginParser", e.toString() );
        }
        
        // Return full string
        return total;
    }
}
