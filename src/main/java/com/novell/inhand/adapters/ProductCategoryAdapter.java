/*
 * Builds the product rows for a category. A collapsed row shows the title and an information
 * button. An expanded row shows the title, the description, an underlined product link and an HTML
 * extra description. Tapping a collapsed row opens a listing for the product, and which listing
 * depends on whether the product's quicklist in the database has items. The information button
 * expands that row alone, tapping an expanded row collapses it, and notifyDataSetChanged rebuilds
 * rows from each Product's is_expanded flag. In the extra description, text that looks like an
 * e-mail address becomes a mailto link, which opens an e-mail app or, if no app can handle it, a
 * dialog.
 */
package com.novell.inhand.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.activities.FeedListing;
import com.novell.inhand.activities.TabbedFeedListing;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.FeedItem;
import com.novell.inhand.models.Product;
import com.normevia.togo.R;

import java.util.List;
import java.util.regex.Pattern;

public class ProductCategoryAdapter extends ArrayAdapter<Product> {
	
    int resource;
    Context context;
    List<Product> items;
    /**
     * Passed unchanged to the activity that a product click starts.
     */
    String category_title, active_category;
    Pattern email_regex;
    
    public ProductCategoryAdapter(final Context context, int resource, List<Product> items, String category_title, String active_category) {
          super(context, resource, items);
          this.context = context;
          this.resource = resource;
          this.category_title = category_title;
          this.active_category = active_category;
          this.items = items;
    }
    
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
	      final int position = index;
	      Product item = getItem(position);
	      LinearLayout feedView;
	
	      String titleString = item.getTitle();
	      
	      // An expanded row is always built below, with its description and link.
	      if (convertView == null && !item.is_expanded) {
	          feedView = new LinearLayout(getContext());
	          String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
	          vi.inflate(R.layout.feed_category, feedView, true);
	      } else {

	    	  String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
	          
	          LinearLayout temp_view = new LinearLayout(getContext());
	          if (item.is_expanded) {
	        	  // Expanded rows always take this branch, because the first branch needs
	        	  // is_expanded to be false, so their description is always set.
	        	  feedView = (LinearLayout) vi.inflate(R.layout.product_category_expanded, temp_view, true);
	        	  
		    	  // description
		    	  TextView description_view = (TextView) feedView.findViewById(R.id.description);
		    	  description_view.setText(item.getDescription());
	          } else {
	        	  feedView = (LinearLayout) vi.inflate(R.layout.feed_category, temp_view, true);
	          }
	      }
	      
	      if (item.is_expanded == false) {
		      feedView.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  NovellInHand.db = DatabaseHelper.getDB(context);
		        	  // The product's quicklist tag selects its quicklist items. Any item at all
		        	  // routes to the tabbed listing, and none routes to the plain FeedListing.
		        	  List<FeedItem> quicklist_items = NovellInHand.db.getFeedItemsForQuicklist(NovellInHand.db.getQuicklistTagForProduct(item.getId()));
		        	  Intent i;
		        	  
		        	  if (quicklist_items.size() > 0) {
		        		  i = new Intent(context, TabbedFeedListing.class);		        		  
		        	  } else {
		        		  i = new Intent(context, FeedListing.class);
		        	  }
		        	  
		        	  i.putExtra("product_title", items.get(position).getTitle());
		        	  i.putExtra("active_category", active_category);		        	  
		        	  i.putExtra("category_title", category_title);		        	  
		        	  // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an
		        	  // Activity.
		        	  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	  context.startActivity(i);
		          }
	          });
		      
		      // show 'information' button
		      Button information = (Button) feedView.findViewById(R.id.information);
		      information.setVisibility(View.VISIBLE);
		      information.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  // Collapsing every product first keeps at most one expanded. The button
		        	  // exists only on collapsed rows, so the toggle then always expands the
		        	  // clicked one.
		        	  for (Product c : items) {
		        		  c.is_expanded = false;
		        	  }
		        	  items.get(position).is_expanded = !items.get(position).is_expanded;
		        	  notifyDataSetChanged();
		          }
		      });
	      } else {
		      feedView.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  // clicking an expanded product collapses it again
		        	  items.get(position).is_expanded = !items.get(position).is_expanded;
		        	  notifyDataSetChanged();
		          }
	          });		      
		      
		      // url link
			  if (item.getUrl().equals("") == false) {
		    	  // An empty URL leaves the link view as inflated, with no text and no click
		    	  // handler.
		    	  TextView url = (TextView) feedView.findViewById(R.id.url);
		    	  SpannableString product_link = new SpannableString(item.getUrl());
		    	  // The underline spans the whole text, from 0 to its length.
		    	  product_link.setSpan(new UnderlineSpan(), 0, product_link.length(), 0);
		    	  url.setText(product_link);
		    	    
		    	  url.setOnClickListener(new View.OnClickListener() {
		              @Override
		              public void onClick(View v) {
		            	  Intent i = new Intent(Intent.ACTION_VIEW);
		            	  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	  i.setData(Uri.parse(item.getUrl()));
		            	  context.startActivity(i);
		              }
		    	  });
			  }
			  
	    	  // extra description
	    	  if (item.getExtraDescription() != null) {
	    	       WebView extra_description = (WebView) feedView.findViewById(R.id.extra_description);
	    	       extra_description.setBackgroundColor(Color.TRANSPARENT);
	    	       extra_description.getSettings().setDefaultFontSize(14);
	    	       
	    	       extra_description.setWebViewClient(new WebViewClient() {
		    	       @Override
		    	       public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	           // Returning true stops the WebView from loading the URL itself. Only
		    	           // mailto links are taken over; any other link returns false and loads
		    	           // inside the WebView.
		    	           boolean res = false;
		    	           if (url.startsWith("mailto:")) {
		    	        	   res = true;
		    	        	   MailTo mt = MailTo.parse(url);
		    	        	   Intent i = new Intent(Intent.ACTION_SEND);
		    	        	   i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	        	   i.setType("text/plain");
		    	        	   // EXTRA_EMAIL takes an array, here holding the single recipient
		    	        	   // that MailTo parsed from the link.
		    	        	   i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
		    	        	   
		    	        	   PackageManager pm = context.getPackageManager();
		    	        	   // Checking for a matching activity first avoids starting an intent
		    	        	   // nothing can handle; with no match, a dialog explains this
		    	        	   // instead.
		    	        	   List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		    	        	   boolean availableActivityExists = activities.size() > 0;
		    	        	   if (availableActivityExists) {
		    	        		   context.startActivity(i);
		    	        	   } else {
		    	        		   final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		    	        		   alertDialog.setTitle("Unable to send email");
		    	        		   alertDialog.setMessage("No application found to send emails. Please download an email client.");
		    	        		   alertDialog.setButton("Okay", new DialogInterface.OnClickListener() {
		    	        			   public void onClick(DialogInterface dialog, int which) {
		    	        				   	dialog.dismiss();
		    	        				   }
		    	        			   });
		    	        		   alertDialog.show();
		    	        	   }
		    	           }
		    	           return res;
		    	    }
	    	       });
		    	    
		    	    // convert email address to a link (so user can send email to that address)
		    	    String regex = "\\b\\S*?@\\S*?\\.\\w{2,4}\\b";
		    	    // $0 is the whole match, so each run of non-spaces with an '@', then a dot and
		    	    // a 2 to 4 character ending, is wrapped in a mailto anchor that shows the same
		    	    // text.
		    	    String extra_description_html = item.getExtraDescription().replaceAll(regex, "<a href=\"mailto:$0\">$0</a>");
	    	    
		    	    // The style rule removes the default body margin and padding so the text
		    	    // starts at the WebView's edge; a null encoding leaves the choice to WebView.
		    	    extra_description.loadData("<style>body{margin:0;padding:0;}</style>"+extra_description_html, "text/html", null);
	    	  }
	      }
	      
	      // The title is set for collapsed and expanded layouts alike.
	      TextView titleView = (TextView) feedView.findViewById(R.id.title);
	      titleView.setText(titleString);
	 
	      return feedView;
    }
}
