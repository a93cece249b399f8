/*
 * Shows an About screen inside the inherited tab layout and offers three actions: rate the app in
 * a store, send feedback by email, and open Help. onCreate fills the description by formatting the
 * about_text string with the app name. It then adds the installed version name and, when one is
 * stored, an edition label to the heading. Each action method takes the tapped View, the signature
 * of a layout click handler, and builds an Intent and starts it.
 */
package com.novell.inhand.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.normevia.togo.R;

import java.util.List;

public class About extends NovellInHand {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tabView.setCurrentView(R.layout.about);
		setContentView(tabView.render(4));
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("About");
		
		TextView description = (TextView) findViewById(R.id.description);
        // about_text is used as a format pattern, so its placeholder receives the app_name string.
        description.setText(String.format(getResources().getString(R.string.about_text), getResources().getString(R.string.app_name)));

		TextView version_text = (TextView) findViewById(R.id.about_heading);
		String app_ver;
        // If the package lookup fails, the heading keeps its layout text and the error is only
        // logged.
        try {
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version_text.setText( version_text.getText() + ", version " + app_ver );
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), e.getMessage() );
        }
        
        // A missing key gives null and adds no edition line. An empty stored value is shown as
        // "Public Edition". Any other value, e.g. "Pro", adds "Pro Edition" on a new line.
        String app_edition = sp.getString("app_edition", null );
        if ("".equals(app_edition))
        	app_edition = "Public";
        if ( app_edition != null )
        	version_text.setText(version_text.getText() + "\n" + app_edition + " Edition");
        
	}
	
	public void rateThisApp( View v ) {
		String ratingUrl = "market://details?id=";  //Google Play
		if (STORE_TYPE.equals("Amazon"))  //Amazon
			ratingUrl = "http://www.amazon.com/gp/mas/dl/android?p=";
		Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse(ratingUrl + PACKAGE_NAME));
		startActivity(i);
	}
	
	public void submitFeedback( View v ) {

		boolean isAvailable;
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {FEEDBACK_EMAIL});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, APPLICATION_NAME + " Android app feedback");
		// Using PackageManager
		final List<ResolveInfo> list = getPackageManager().queryIntentActivities(i
		  , PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
		  isAvailable = true;
		} else {
		  isAvailable = false;
		}
		
		if ( isAvailable )
			context.startActivity(i);
		else {
			// The alert's single button only dismisses it, so the user stays on this screen.
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle("Unable to send email");
			alertDialog.setMessage("No application found to send emails. Please download an email client.");
			alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	              dialog.dismiss();
	              return;
	          }
	      });
			alertDialog.show();			
		}

	}
	
	public void openHelp( View v ) {
		// Help is started through the inherited context field rather than through this.
		Intent i = new Intent( context, Help.class );
		context.startActivity( i );
	}

}
