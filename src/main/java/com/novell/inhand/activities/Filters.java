/*
 * Shows an on/off toggle for every stored filter value, grouped under three headings, and writes
 * each change to the database at once. onCreate maps each heading to a type key by lower-casing it
 * and turning spaces into underscores. It asks the database for that type's ConfigFilter entries
 * and adds one row per entry. A toggle click stores the new state and sets filters_changed, which
 * onPause saves to the novellinhand_prefs preferences.
 */
package com.novell.inhand.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.helpers.DatabaseHelper;
import com.novell.inhand.models.ConfigFilter;
import com.normevia.togo.R;

import java.util.HashMap;
import java.util.List;

public class Filters extends NovellInHand {
    boolean filters_changed;
    HashMap<Integer, Integer> fi_positions;
    public ListView lv;
    /**
     * Holds the entries for the heading processed last; each pass of the loop in onCreate replaces
     * it.
     */
    List<ConfigFilter> config_filters;
    
    // Setup the padding for the list items
    int padding_in_dp = 5;
    float scale;
    int padding_in_px;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        tabView.setCurrentView(R.layout.filters);
        setContentView(tabView.render(4));
        
        this.tabs = (TableRow) findViewById(tabBarViewId);
        
        this.filters_changed = false;
        
        this.scale = getResources().getDisplayMetrics().density;
        // Rounds 5 dp to the nearest pixel, e.g. density 2.0 gives 10.5, truncated to 10 px.
        this.padding_in_px = (int) ((padding_in_dp) * scale + 0.5f);
        
        // Set the title for the top bar
        TextView title_view = (TextView) findViewById(R.id.title);
        title_view.setText("Filters");

        LinearLayout config_filters_view = (LinearLayout) findViewById(R.id.scrollable_inner_layout);
        
        final String[] filter_types = {"Focus Area","Media Type","Source"};
        ///// NOTE: THE STRINGS IN FILTER_TYPES ARE USED TO RETRIEVE VALUES FROM THE DATABASE - THEY MUST BE CHANGED TOGETHER!!!
        
        for(final String type : filter_types){
            // Each heading is added before its rows, so every group sits directly under its label.
            config_filters_view.addView(getHeadingLabel(type));
            
            db = DatabaseHelper.getDB(context);
            // "Focus Area" becomes "focus_area", "Media Type" becomes "media_type" and "Source"
            // becomes "source", so renaming a heading changes the query key.
            config_filters = db.getConfigFilters(type.toLowerCase().replace(" ", "_"));
            
            for(final ConfigFilter cf : config_filters){
                config_filters_view.addView(getFilterItemView(cf));
            }
        }
    }
    
    protected TextView getHeadingLabel(String label){
        // Display the heading label
        TextView heading_label = new TextView(context);
        heading_label.setText(label);

        heading_label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        heading_label.setBackgroundColor(Color.rgb(64, 64, 64));
        heading_label.setTextSize(11);
        heading_label.setTypeface(Typeface.DEFAULT_BOLD);
        // Vertical padding is half the side padding by integer division, e.g. 10 px gives 5 and 7
        // px gives 3.
        heading_label.setPadding(padding_in_px, padding_in_px/2, padding_in_px, padding_in_px/2);
        
        return heading_label;
    }
    
    protected LinearLayout getFilterItemView(final ConfigFilter cf){
        LinearLayout linear_layout = new LinearLayout(context);
        linear_layout.setOrientation(LinearLayout.HORIZONTAL);
        linear_layout.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
        linear_layout.setGravity(Gravity.CENTER_VERTICAL);
        
        TextView label = new TextView(context);
        label.setText(cf.name);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        label.setTextSize(13);
        
        ToggleButton toggle = new ToggleButton(context);
        toggle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        toggle.setTextOff("OFF");
        toggle.setTextOn("ON");
        
        boolean default_checked = false;
        // Any positive state starts the toggle on; zero or a negative state starts it off.
        if(cf.state>0) default_checked = true;
        toggle.setChecked(default_checked);
                
        toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before the database write, so the flag is raised even if the same value is
                // stored again.
                filters_changed = true;
                // Store the state the toggle now shows
                int state = ((ToggleButton) v).isChecked() ? 1 : 0;
                db = DatabaseHelper.getDB(context);
                // The listener captures cf, so each row writes only its own type and name.
                db.setConfigFilter(cf.type,cf.name,state);
            }
        });

        linear_layout.addView(label);
        linear_layout.addView(toggle);
        
        return linear_layout;
    }
    
    public int lookupFeedItemIdByPosition(int position){
        return fi_positions.get(position);
    }
    
    @Override
    public void onPause(){
        SharedPreferences prefs = context.getSharedPreferences("novellinhand_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // filters_changed starts false in onCreate, so the saved value is true only if a toggle in
        // this instance was clicked before the pause.
        editor.putBoolean("filters_changed", this.filters_changed);
        editor.commit();
        super.onPause();
    }
}
