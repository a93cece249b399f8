/*
 * Confirms a finished login by showing which version the user is logged in with, read from the
 * "user_status" preference. From here the user either confirms, which starts Main with a flag
 * telling it to reload feeds, or reports wrong credentials. Reporting opens an email app through
 * an ACTION_SEND intent, or shows an alert when no app can handle it.
 */
package com.novell.inhand.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.normevia.togo.R;

import java.util.List;

//This screen is the first thing that people get when they click on a login button.
public class LoginConfirmation extends Activity{
  Context context;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getApplicationContext();
    
    SharedPreferences sp = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);    
    // An absent key gives the empty string, so the header then reads "using the" followed by a
    // bare " version".
    String userStatus = sp.getString("user_status", "");
    
    setContentView(R.layout.login_confirmation);
    TextView header = (TextView) findViewById(R.id.conf_text);
    header.setText("You are logged in using the\n\n"+userStatus+" version");
  }
  //fires intent for the main activity
  public void loginCorrect(View v) {
    Intent i = new Intent(context, Main.class);
    // If a Main is already in the task, CLEAR_TOP finishes the activities stacked above it, such
    // as this screen and the login screen, instead of adding another copy on top.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("is_logging_in", true); //tells main to reload the feeds list.
    startActivity(i);
  }
  //fires an intent for sending an email about incorrect login credentials
  public void loginIncorrect(View v) {
    
    sendEmail("feedback@company.example", "Incorrect login credentials", "");
    }
  
  private void sendEmail(String to, String subject, String msg) {
    boolean isAvailable;
    
    Intent i = new Intent(Intent.ACTION_SEND);
    // The rfc822 MIME type limits matching to apps that handle email messages.
    i.setType("message/rfc822");
    
    i.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.putExtra(Intent.EXTRA_TEXT, msg);
    
    PackageManager packageManager = getPackageManager();
    List<ResolveInfo> list = 
        packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
    
    // Checking for a matching activity first avoids the ActivityNotFoundException that
    // startActivity throws when nothing can handle the intent; the alert below is shown instead.
    isAvailable = list.size() > 0;
    
    if (isAvailable) {
      startActivity(i);
    }
    else {
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle("Unable to send email");
      alertDialog.setMessage("No application found to send emails. Please download an email client." );
      alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();                
         } 
      });
      alertDialog.show();
    }
  }
  
  @Override
  public void onPause(){
    super.onPause();
  }
}
