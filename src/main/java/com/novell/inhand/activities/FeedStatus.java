/*
 * Builds a read-only page listing every feed from the database, each shown as a title heading, a
 * row with its URL and a check box, and a one-pixel black separator. onCreate computes the padding
 * in pixels before building any rows, because getHeadingLabel and getFeedStatusView both read
 * padding_in_px. On pause, the feeds_changed flag, which onCreate resets to false, is saved to the
 * novellinhand_prefs preferences.
 */
package com.novell.inhand.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.Feed;
import com.normevia.togo.R;

import java.util.HashMap;
import java.util.List;

public class FeedStatus extends NovellInHand {
    boolean feeds_changed;
    HashMap<Integer, Integer> fi_positions;
    public ListView lv;
    
    // Setup the padding for the list items
    int padding_in_dp = 5;
    float scale;
    int padding_in_px;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        tabView.setCurrentView(R.layout.feed_status);
        // Renders the same tab index, 4, that the Filters, Help and LocalizationSettings screens
        // pass.
        setContentView(tabView.render(4));
        
        this.tabs = (TableRow) findViewById(tabBarViewId);
        
        this.feeds_changed = false;
        
        this.scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounding to nearest: at density 1.5 this gives 5 * 1.5 + 0.5 =
        // 8.0, so 8 px; at 0.75 it gives 4.25, so 4 px.
        this.padding_in_px = (int) ((padding_in_dp) * scale + 0.5f);
        
        // Set the title for the top bar
        TextView title_view = (TextView) findViewById(R.id.title);
        title_view.setText("Feed Status");

        LinearLayout feed_status_view = (LinearLayout) findViewById(R.id.scrollable_inner_layout);
        feed_status_view.setBackgroundColor(Color.WHITE);
        
        db = DatabaseHelper.getDB(context);
        List<Feed> feeds = db.getFeeds();
        // Each feed adds three views in a fixed order (heading, status row, separator line), so
        // the order of getFeeds is the order on screen.
        for(Feed feed:feeds){
            feed_status_view.addView(getHeadingLabel(feed.getTitle()));
            feed_status_view.addView(getFeedStatusView(feed.getURL(),feed.getStatus()));
            
            LinearLayout line = new LinearLayout(context);
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
            line.setBackgroundColor(Color.BLACK);
            feed_status_view.addView(line);
        }

    }
    
    protected TextView getHeadingLabel(String title){
        // Display the heading label
        TextView heading_label = new TextView(context);
        // Null and empty titles both show as "No Title"; a title made only of spaces is kept as it
        // is.
        if(title==null || title.equals("")){
            title = "No Title";
        }
        heading_label.setText(title);
        heading_label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        heading_label.setBackgroundColor(Color.WHITE);
        heading_label.setTextColor(Color.parseColor("#1D7423"));
        // setTextSize takes scaled pixels, which already follow the density.
        heading_label.setTextSize(14);
        // Vertical padding uses integer division, so 8 px becomes 4 and 7 px becomes 3.
        heading_label.setPadding(padding_in_px, padding_in_px/2, padding_in_px, padding_in_px/2);
        
        return heading_label;
    }
    
    protected LinearLayout getFeedStatusView(String url, int status){
        LinearLayout linear_layout = new LinearLayout(context);
        linear_layout.setOrientation(LinearLayout.HORIZONTAL);
        linear_layout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
        linear_layout.setGravity(Gravity.CENTER_VERTICAL);
        
        TextView label = new TextView(context);
        // The URL label has weight 1 and takes the width the box leaves over, so long URLs wrap
        // instead of pushing the box off screen.
        label.setText(url);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        label.setTextSize(13);
        label.setBackgroundColor(Color.WHITE);
        
        CheckBox cb = new CheckBox(context);
        cb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        // Any positive status checks the box; zero or a negative status leaves it clear.
        if(status>0){
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        // The box only reports the status, so taps on it do not change it.
        cb.setClickable(false);

        linear_layout.addView(label);
        linear_layout.addView(cb);
        
        return linear_layout;
    }
    
    public int lookupFeedItemIdByPosition(int position){
        return fi_positions.get(position);
    }
    
    @Override
    public void onPause(){
        // The flag is written every time the activity pauses.
        SharedPreferences prefs = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each pause writes the flag, so the stored value matches this instance's field at that
        // moment.
        editor.putBoolean("feeds_changed", this.feeds_changed);
        editor.commit();
        super.onPause();
    }
}
