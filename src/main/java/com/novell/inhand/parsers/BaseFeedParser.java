/*
 * Fetches a feed's text for subclasses to parse, choosing between two ways of reaching the server.
 * getInputStream checks the protocol and words in the URL. Most HTTPS feeds go through
 * getAuthenticatedInputStream, which posts stored credentials as a login form and returns the
 * response body. The remaining feeds are opened directly, and secure hosts get a default
 * authenticator first. Both paths read the body through inputStreamToString and put a space before
 * each namespace declaration. Credentials come from the app's shared preferences through the
 * static NovellInHand.context, so that context must be set before any fetch.
 */
package com.novell.inhand.parsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.AuthenticationHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class BaseFeedParser {

     /**
      * Parsed form of the URL after the constructor's rewrite; it supplies the protocol and host
      * and opens the plain connection.
      */
     private final URL feedUrl;
     
     /**
      * Same rewritten URL as text; getInputStream tests its substrings to pick the fetch path, and
      * subclasses log it.
      */
     String feed_url;

     protected BaseFeedParser(String feedUrl){
          try {
        	  // For the training-central host, the query-string feed form is rewritten to a path
        	  // form, so "?feed=rss2" becomes "feed/"; both fields hold the rewritten text.
        	  if(feedUrl.contains("https://trainingcentral.example/"))
        		 feedUrl = feedUrl.replace("?feed=rss2", "feed/");
               this.feedUrl = new URL(feedUrl);
          } catch (MalformedURLException e) {
               // A malformed URL becomes an unchecked exception, so construction fails instead of
               // leaving feedUrl unset.
               throw new RuntimeException(e);
          }
          this.feed_url = feedUrl;
     }

     protected String getInputStream() {
    	 String stream = null;
         
         try {
        	 boolean https = "https".equalsIgnoreCase(this.feedUrl.getProtocol());
        	 // HTTPS feeds on hosts other than the two training ones use the form login. If that
        	 // returns null, the replace below throws, the catch logs it and null is returned.
        	 if(https && !feed_url.contains("trainingnews") && !feed_url.contains("trainingcentral")){
        		 stream = getAuthenticatedInputStream(this.feedUrl.toString());
        		 stream = stream.replace("xmlns:", " xmlns:");
        	 }else{
	        	 // Plain fetch path. For secure hosts, a default authenticator is set up with the
	        	 // stored credentials, which default to empty strings when none are saved.
	        	 if(feed_url.contains("ssecure") || https){
		        	 SharedPreferences shared_prefs = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		        	 final String username = shared_prefs.getString("username", ""); 
		        	 final String password = shared_prefs.getString("password", ""); 
		        	 final String host = this.feedUrl.getHost();
		        	 AuthenticationHelper.setDefaultAuthenticator(host, username, password);
	        	 }
	        	 stream = inputStreamToString(feedUrl.openConnection().getInputStream());
	        	 // Each "xmlns:" gets a leading space, so a namespace declaration is set apart
	        	 // from whatever text comes before it.
	        	 stream = stream.replace("xmlns:", " xmlns:");
        	 }
        } catch (Exception e) {
            Log.e("com.novell.inhand", "Exception caught while parsing: ", e);
        }
         // Null whenever any step above threw.
         return stream;
     }
     
     /**
      * Logs in by POSTing the stored username and password, along with the target URL and fixed
      * form fields, to that same URL, and returns the response body as text. It returns null if
      * every try came back empty or any step threw. Missing preferences give null credentials.
      */
     public String getAuthenticatedInputStream(String _url){
    	  String loginResponse = null;
    	  String stored_username;
    	  String stored_password; 
    	  
    	  SharedPreferences shared_prefs = NovellInHand.context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
      	  stored_username = shared_prefs.getString("username", null);  
      	  stored_password = shared_prefs.getString("password", null);  
    	  
    	  try{
    		  SchemeRegistry schemeRegistry = new SchemeRegistry();
    		  schemeRegistry.register(
    		          new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		  schemeRegistry.register(
    				  new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    		  
    		  HttpParams params = new BasicHttpParams();
    		  // Pool limits are 30 connections overall and per route. There is no Expect:
    		  // 100-continue handshake, and HTTP/1.1 is used. Automatic redirects are off, so a
    		  // redirect reply is read as the body rather than followed.
    		  params.setParameter("http.conn-manager.max-total", new Integer(30));
    		  params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30)); 
    		  params.setParameter("http.protocol.expect-continue", false);
    		  HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    		  HttpClientParams.setRedirecting(params, false);
    				  
    		  UsernamePasswordCredentials upc = new UsernamePasswordCredentials(stored_username,stored_password);
    		  // A new connection manager is made on each call, and the client built on it is used
    		  // only within this method.
    		  ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
    		  HttpPost httppost = new HttpPost(_url);
    		  List<NameValuePair> post_vars = new ArrayList<NameValuePair>(2);
    		  post_vars.add(new BasicNameValuePair("username", stored_username));
    		  post_vars.add(new BasicNameValuePair("password", stored_password));
    		  post_vars.add(new BasicNameValuePair("url", _url));
    		  post_vars.add(new BasicNameValuePair("proxypath", "reverse")); 
    		  post_vars.add(new BasicNameValuePair("context","default"));
    		  post_vars.add(new BasicNameValuePair("nlogin_submit_btn","Log In"));   
    		  
    		  httppost.setEntity(new UrlEncodedFormEntity(post_vars));
        	  DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
        	  
        	  // HTTP credentials are scoped to port 443 of the stage host when the URL names it,
        	  // and to the production host otherwise.
        	  if(_url.contains("secure-stage.example"))
        		  httpclient.getCredentialsProvider().setCredentials(new AuthScope("secure-stage.example", 443), upc);
        	  else 
        		  httpclient.getCredentialsProvider().setCredentials(new AuthScope("secure.example", 443), upc);
        	  
        	  
        	  // Retry up to four times while the server returns an empty body
        	  int count=0;
        	  // The POST is sent again while the body is empty, at most four sends in all; a
        	  // non-empty body on any try ends the loop.
        	  do{
        		  loginResponse = inputStreamToString(httpclient.execute(httppost).getEntity().getContent());
        		  count++;
        	  }while(loginResponse.equals("") && count<4);
        	  
        	  if(loginResponse.equals("")){
        		  Log.v(getClass().getName(), stored_username);
	        	  Log.e(getClass().getName(), "Login failed during feed parse.");
	        	  Log.v(getClass().getName(), loginResponse);
        	  }
        	  else{
        		  return (loginResponse);
        	  }
    	  }catch(Exception e){
    		  Log.v(getClass().getName(), e.toString());
    		  e.printStackTrace();
    	  }
		return null;
      } 
     
     /**
      * Joins every line of the stream with no separator, because readLine drops line terminators,
      * so "a\nb" becomes "ab". A read error is logged and the text read so far is returned.
      * Decoding uses the platform default charset.
      */
     private String inputStreamToString(InputStream is) {
		    String line = "";
		    StringBuilder total = new StringBuilder();
		    
		    // Wrap a BufferedReader around the InputStream
		    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		    // Read response until the end
		    try {
				while ((line = rd.readLine()) != null) { 
				    total.append(line); 
				}
			} catch (Exception e) {
				Log.e("NovellLoginParser", e.toString());
			}
		    
		    // Return full string
		    return total.toString();
		}
     
}
