package com.novell.inhand.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.normevia.togo.R;

/**
 * The DropboxSettings activity shows the dropbox interface status such as logged in
 * user, account quota information and allows the user to log out of the Dropbox
 * integration.
 */
public class DropboxSettings extends NovellInHand {
  
  /**
   * {@inheritDoc} This also initializes the layout of the table view.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tabView.setCurrentView(R.layout.dropbox_settings);
    setContentView(tabView.render(4));
    tabs = (TableRow) findViewById(tabBarViewId);
  }
  
  @Override
  public void onResume() {
    // The name and quota are refreshed on every resume so they reflect the current account after a
    // login.
    super.onResume();
    TextView tv = (TextView) findViewById(R.id.dropbox_name);
    tv.setText(dropboxWrapper.getDisplayName());
    
    tv = (TextView) findViewById(R.id.dropbox_quota);
    tv.setText(dropboxWrapper.getQuotaInfo());
  }
  
  /**
   * The unlinkDropbox method logs the user out of the Dropbox
   * account and closes this activity.
   *  
   * @param v The view causing the callback.
   */
  public void unlinkDropbox(View v) {
    // Finishing right after unlinking stops this screen from showing details of an account that is
    // no longer linked.
    dropboxWrapper.unlink();
    finish();
  }
  
}
