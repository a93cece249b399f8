/*
 * Takes the typed credentials, or the fixed guest pair, and authenticates them on a worker thread
 * while a non-cancelable progress dialog covers the screen. The activity is itself the Runnable:
 * attemptLogin stores the username and password in fields and starts a thread on this. run() logs
 * in through AuthenticationHelper and packs the result into a Bundle. The Handler receives it on
 * the main thread, opens LoginConfirmation or shows a notice, then dismisses the dialog. Tapping
 * the logo five times opens a dialog that stores or clears a custom authentication URL in shared
 * preferences.
 */
package com.novell.inhand.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.AuthenticationHelper;
import com.normevia.togo.R;

//Our login screen.  Authenticates the user on a background thread and
//shows a notice when the authentication fails.
public class LoginScreen extends Activity implements Runnable {
  Context context;
  //Stores the username and password that will be used for authentication
  String usernameText, passwordText;
  AuthenticationHelper auth;
  
  //This is only used for the scenario where a user wants to customize the feed URL
  Integer logoTapCount = 0;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_screen);
    context = getApplicationContext();
    auth = new AuthenticationHelper(context);
    
    TextView noticeView = (TextView) findViewById(R.id.notice);
    // The notice starts hidden and is made visible only by the handler after a failed attempt.
    if (noticeView.getVisibility() == View.VISIBLE) {
      noticeView.setVisibility(View.GONE);
    }
  }
  
  
  //This calls the progress dialog for authentication with Novell.
  public void attemptLogin(View v){
  	// Replaced on every tap, so run() works with a helper created for this attempt.
  	auth = new AuthenticationHelper(getApplicationContext());
   attemptLogin( ((EditText)findViewById(R.id.username)).getText().toString(),
   ((EditText) findViewById(R.id.password)).getText().toString());
  }
  
  private void attemptLogin(String _username, String _password){
    //Preps the progress dialog
    usernameText = _username;
    passwordText = _password;
    pd = new ProgressDialog(this);
    pd.setMessage("Logging in...");
    pd.setIndeterminate(true);
    // Not cancelable, so the form can't be used while the thread runs. Only the handler dismisses
    // it, and it does so on success and on failure alike.
    pd.setCancelable(false);
    pd.show();
    
    //Sends the spawned thread off to authenticate with Novell
    Thread thread = new Thread(this);
    // Fields written before start() are visible to the new thread, because starting a thread
    // happens-before its run().
    thread.start();
  }

  public void tapLogo(View v){

	  this.logoTapCount += 1;
	  
	  // Taps one to four only increment the count. The fifth opens the dialog and resets the count
	  // to 0, so another five taps are needed to open it again.
	  if (this.logoTapCount == 5) {
		  
		  logoTapCount = 0;
		  final EditText input = new EditText(this);
		  final SharedPreferences shared_prefs = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
		
		  String defaultFeedUrl;
		  
	    // The default shown depends on the package name the app runs under; any name not matched
	    // here falls back to the last constant.
	    if (NovellInHand.PACKAGE_NAME.equals("com.normevia.togo")){
	    	defaultFeedUrl = NovellInHand.SUSE_auth_login_xml;
	    } else if(NovellInHand.PACKAGE_NAME.equals("com.netiq.inhand")){
    		defaultFeedUrl = NovellInHand.NetIQ_auth_login_xml;
	    } else if (NovellInHand.PACKAGE_NAME.equals("com.novell.training")){
	    	defaultFeedUrl = NovellInHand.TrainingServices_auth_login_xml;
	    } else {
	    	defaultFeedUrl = NovellInHand.Novell_auth_login_xml;
	    }
		  
		  
		  String currentFeedUrl = defaultFeedUrl;
		  String customUrl = shared_prefs.getString("feed_custom_auth_url", null);
		  // A missing key and an empty saved value both fall back to the default, so saving an
		  // empty field behaves like Use Default.
		  if ((customUrl != null) && (customUrl.length() > 0)) {
			  currentFeedUrl = customUrl;
		  }
		  
		  input.setText(currentFeedUrl);
		  
		  Log.v(getClass().getName(),"Customize Feed URL - NovellInHand.PACKAGE_NAME:"+NovellInHand.PACKAGE_NAME);
		  
		  new AlertDialog.Builder(this)
		  .setTitle("Custom Feed URL")
		  .setMessage("Type a custom URL below:")
		  .setView(input)
		  .setPositiveButton("Save", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  Editable value = input.getText(); 
				  
				  SharedPreferences.Editor editor = shared_prefs.edit();
				  editor.putString("feed_custom_auth_url", value.toString());
				  // commit() writes synchronously, so the value is stored before the click handler
				  // returns.
				  editor.commit();
			  }
		  })
		  .setNegativeButton("Use Default", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // Reset to default.
				  SharedPreferences.Editor editor = shared_prefs.edit();
				  editor.remove("feed_custom_auth_url");
				  editor.commit();
			  }
		  })
		  .show();
	  }
  }
  
  public void loginAsGuest(View v) {
    attemptLogin("guest", "guest");
  }
 
  
  //The handler is how we'll get back the message from the Runnable type interface 
  public ProgressDialog pd;
  /**
   * Created while the activity is constructed on the main thread, so its messages are handled
   * there and may touch views. The worker thread in run() talks to the UI only through it.
   */
  final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Bundle b = msg.getData();
    // getBoolean returns false when the key is absent, so every failure bundle, which carries only
    // a notice, takes the else branch.
    if (b.getBoolean("logged_in")){
    	Intent i = new Intent(context, LoginConfirmation.class);
    	startActivity(i);
      }
    else {
      String notice = b.getString("notice");
      TextView passwordView = (TextView)findViewById(R.id.password);
      TextView noticeView = (TextView)findViewById(R.id.notice);
      noticeView.setVisibility(View.VISIBLE);
      noticeView.setText(notice);
      // After a failure the password is cleared and the username is kept for a retry.
      passwordView.setText("");
      }
      pd.dismiss();
    }
  };  
    //Here's where we do the authentication.
    public void run(){
     Log.v(getClass().getName(), "logging in with user: " + usernameText);
     
     Message msg = new Message();
      Bundle bundle = new Bundle();
      String login_xml;
      
      // Typing guest and guest by hand is treated the same as the guest button and uses the guest
      // URL.
      if(usernameText.equals("guest") && passwordText.equals("guest")) {
        login_xml = NovellInHand.guest_url;
      }
      else {
        login_xml = NovellInHand.auth_url;
      }
      
      try {
				auth.login(login_xml, usernameText, passwordText);
				if (auth.isLoggedIn()) {
					bundle.putBoolean("logged_in",true);
				} else {
					bundle.putString("notice", "Incorrect username or password.");
				}
			} catch (Exception e) {
				Log.e("com.novell.inhand", "Exception caught in "+getClass().getName()+": ", e);
        bundle.putString("notice","Error connecting to Novell authentication server. Are you connected to the internet?");
        // The return still runs the finally block, so the connection-error notice reaches the
        // handler and the progress dialog is dismissed.
        return;
			} finally {
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
    }
    //Prevents the user from hitting Back and logging in via the code fallthrough
    @Override
    public void onBackPressed() {
      moveTaskToBack(true);
    }
    
    //This opens the forgot password page in a browser
    public void forgotPassword(View v) {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/selfreg/jsp/forgotPassword.jsp"));  
      startActivity(i);
    }
    
    //This opens the forgot username page in a browser
    public void forgotUsername(View v) {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example/selfreg/jsp/forgotAll.jsp"));  
      startActivity(i);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
