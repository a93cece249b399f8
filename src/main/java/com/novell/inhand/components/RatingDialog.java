/*
 * Builds a rating dialog for the feed item whose id is in NovellInHand.active_feed_item, and posts
 * the chosen star rating to the item's site. createMenu inflates the rating layout, fills in the
 * item title and wires a Cancel and a Submit button, while the class itself listens for cancel and
 * dismiss. Submitting and cancelling both end in cleanup, which asks the parent Activity to
 * dismiss its managed dialog with the id given to the constructor.
 */
package com.novell.inhand.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.normevia.togo.R;

import java.util.Date;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class RatingDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	Context context;
	Activity parent;
	/**
	 * Managed dialog id passed to parent.dismissDialog; it must match the id the Activity used to
	 * show this dialog.
	 */
	int id;

	public RatingDialog(Context context_, Activity parent_, int id_) {
		context = context_;
		parent = parent_;
		id = id_;
	}

	public Dialog createMenu(String header_title) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout temp_view = new LinearLayout(context);
		// Inflating into a throwaway LinearLayout returns that LinearLayout with the rating view
		// added as its child, so findViewById below searches inside it.
		final View layout = inflater.inflate(R.layout.rating_view, temp_view);

		// Get feed item title and fill it in the header
		TextView rating_header = (TextView) layout.findViewById(R.id.rating_feed_item_title);
		DatabaseHelper db = DatabaseHelper.getDB(context);
		final FeedItem fi = db.getFeedItemById(NovellInHand.active_feed_item);
		String title = fi.getTitle();
		// A null title leaves the header text from the layout unchanged.
		if (title != null)
			rating_header.setText(title);

		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setView(layout);
		builder.setMessage("Rate this item:");
		builder.setCancelable(true);
		builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                	// cancel() fires onCancel, which calls cleanup, so this button needs no
                	// cleanup call of its own.
                	dialog.cancel();
            }
        });
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	try {
        			// A new client is built on each submit: plain sockets on port 80, SSL on 443,
        			// HTTP/1.1, no Expect: 100-continue and no automatic redirects.
        			SchemeRegistry schemeRegistry = new SchemeRegistry();
        			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        			HttpParams params = new BasicHttpParams();
        			params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
        			params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
        			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        			HttpClientParams.setRedirecting(params, false);

        			ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
        			DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);

        			RatingBar rating_bar = (RatingBar) layout.findViewById(R.id.rating_bar);
        			// The float rating is truncated, so 3.5 stars is sent as 3.
        			String rating = Integer.toString((int) rating_bar.getRating());
        			// Unix time in seconds, sent as the _ parameter.
        			String timestamp = Long.toString((new Date()).getTime() / 1000);
        			// The guid is expected to hold the post id after its last "?p="; for a guid
        			// ending in "/?p=42", rating_url keeps everything up to and including the
        			// final slash and post_id becomes "42".
        			String rating_url = fi.getGuid().substring(0, fi.getGuid().lastIndexOf("/") + 1);
        			String post_id = fi.getGuid().substring(fi.getGuid().lastIndexOf("?p=") + 3);
        			// The plugin path is appended to that base, ending in
        			// wp-postratings.php?_=<seconds>&pid=42&rate=3.
        			rating_url += "wp-content/plugins/wp-postratings/wp-postratings.php?_=" + timestamp + "&pid="
        					+ post_id + "&rate=" + rating;

        			HttpPost httppost = new HttpPost(rating_url);
        			httpclient.execute(httppost);
        			// The thanks toast is shown only once the request went through.
        			Toast.makeText(context, "Rating submitted. Thank you for your feedback.", Toast.LENGTH_LONG).show();
            	}
            	catch (Exception e) {
    				// Any failure is only logged; no toast is shown and cleanup still runs.
    				Log.v(this.getClass().getName(), "Exception caught when rating feed item.");
    				e.printStackTrace();
    			}

                cleanup();
            }
        });

        AlertDialog alert_dialog = builder.create();
        alert_dialog.setOnCancelListener(this);
        alert_dialog.setOnDismissListener(this);
        return alert_dialog;
	}

	public void onCancel(DialogInterface dialog) {
		cleanup();
	}

	/**
	 * Nothing happens on dismiss; cleanup is reached through onCancel or the Submit handler
	 * instead.
	 */
	public void onDismiss(DialogInterface dialog) {
	}

	private void cleanup() {
		parent.dismissDialog(id);
	}
	
}
