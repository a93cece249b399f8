/*
 * Builds the rows of a category list. Each row uses either a collapsed layout with the title or,
 * when the category's is_expanded flag is set, an expanded layout that also shows its description.
 * Tapping a collapsed row opens TabbedFeedListing for that category. The optional information
 * button expands that one row, and tapping an expanded row collapses it. Expansion lives in the
 * shared Category objects, and notifyDataSetChanged makes the list rebuild its rows from them.
 */
package com.novell.inhand.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.novell.inhand.activities.Browse;
import com.novell.inhand.activities.TabbedFeedListing;
import com.novell.inhand.components.CustomTab;
import com.novell.inhand.models.Category;
import com.normevia.togo.R;

import java.util.List;

public class FeedCategoryAdapter extends ArrayAdapter<Category> {
    int resource;
    Context context;
    List<Category> items;
    /**
     * Whether collapsed rows show the information button; getView reads it each time a row is
     * built.
     */
    boolean show_info;
    
    public FeedCategoryAdapter(final Context context, int resource, List<Category> items, boolean show_info) {
          super(context, resource, items);
          this.context = context;
          this.resource = resource;
          // set show_info = false only if you do not want the 'information' button included
          this.show_info = show_info;
          this.items = items;
    }
    
    /**
     * Rows built after this call use the new value; rows already on screen keep theirs until the
     * list redraws.
     */
    public void setInformationButton(boolean information) {
    	this.show_info = information;
    }
            
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
	      // Copied into a final local so the click listeners can refer to this row's position.
	      final int position = index;
	      Category item = getItem(position);
	      LinearLayout feedView;
	
	      String titleString = item.getTitle();
	 
	      // A recycled row is never reused: a fresh layout is inflated so the expanded and
	      // collapsed layouts are not mixed up; an expanded row is always built below.
	      if (convertView == null && !item.is_expanded) {
	          feedView = new LinearLayout(getContext());
	          String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
	          vi.inflate(R.layout.feed_category, feedView, true);
	      } else {

	    	  String inflater = Context.LAYOUT_INFLATER_SERVICE;
	          LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);

	          // inflate with attach true returns the root, so feedView is the fresh temp_view
	          // holding the inflated layout, just as in the first branch.
	          LinearLayout temp_view = new LinearLayout(getContext());
	          if (item.is_expanded) {
	        	  feedView = (LinearLayout) vi.inflate(R.layout.feed_category_expanded, temp_view, true);
	          } else {
	        	  feedView = (LinearLayout) vi.inflate(R.layout.feed_category, temp_view, true);
	          }
	      }
	      
	      if (!item.is_expanded) {
		      feedView.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  Intent i = new Intent(context, TabbedFeedListing.class);
		        	  // The category's toString text is passed as its title.
		        	  i.putExtra("category_title", items.get(position).toString());
		        	  String active_category = "";
		        	  
		        	  // If several tabs are active, the last one in the list wins; if none is
		        	  // active, an empty string is sent.
		        	  for (CustomTab ct : Browse.cth.custom_tabs) {
		        		  if (ct.is_active) {
		        			  active_category = ct.toString();
		        		  }
		        	  }
		        	  
		        	  i.putExtra("active_category", active_category);
		        	  context.startActivity(i);
		          }
	          });
		      
		      // 'information' button
		      if (show_info) {
			      Button information = (Button) feedView.findViewById(R.id.information);
			      information.setVisibility(View.VISIBLE);
			      information.setOnClickListener(new View.OnClickListener() {
			          @Override
			          public void onClick(View v) {
			        	  // Collapsing all rows first keeps at most one row expanded. The button
			        	  // only appears on collapsed rows, so the toggle then always expands the
			        	  // clicked one, e.g. tapping B while A is open leaves only B expanded.
			        	  for (Category c : items) {
			        		  c.is_expanded = false;
			        	  }
			        	  items.get(position).is_expanded = !items.get(position).is_expanded;
			        	  notifyDataSetChanged();
			          }
		          });
		      }
	      } else {
		      feedView.setOnClickListener(new View.OnClickListener() {
		          @Override
		          public void onClick(View v) {
		        	  // clicking an expanded category collapses it again
		        	  items.get(position).is_expanded = !items.get(position).is_expanded;
		        	  notifyDataSetChanged();
		          }
	          });
	      }
	      
	      // category description
	      if (item.is_expanded) {
	    	  // Only the expanded layout is searched for a description view.
	    	  TextView descriptionView = (TextView) feedView.findViewById(R.id.description);
	    	  descriptionView.setText(item.getDescription());
	      }
	      
	      TextView titleView = (TextView) feedView.findViewById(R.id.title);
	      titleView.setText(titleString);
	 
	      return feedView;
    }
}
