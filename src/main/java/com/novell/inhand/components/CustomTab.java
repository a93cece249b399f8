/*
 * A tab pairs a Button with a Callable that runs when the tab becomes active. render adds the
 * button to a LinearLayout with an equal weight and shows it inactive, and activate and deactivate
 * swap the background and set the is_active flag that the tab host reads.
 */
package com.novell.inhand.components;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import com.normevia.togo.R;

import java.util.concurrent.Callable;

public class CustomTab {

	public boolean is_active;
	public Button button;
    public Callable<Integer> function;
    /**
     * When true, render gives the button a 3-pixel left margin.
     */
    boolean margins = true;
    String title;
	
	public CustomTab(Context context, String _title, Callable<Integer> _function) {
		button = new Button(context);
		function = _function;
		title = _title;
		button.setText(title);
	}

	public CustomTab(Context context, String _title, Callable<Integer> _function, boolean _margins) {
		button = new Button(context);
		function = _function;
		title = _title;
		button.setText(title);
		margins = _margins;
	}

	
	/**
	 * Exceptions from the callback are printed and swallowed, and its return value is ignored, so
	 * the tab is marked active even when its action fails.
	 */
	public void activate() {
		button.setBackgroundResource(R.drawable.custom_tab_active);
	    try {
			function.call();
		} catch (Exception e) {
			e.printStackTrace();
		}
		is_active = true;
	}
	
	public void deactivate() {
		button.setBackgroundResource(R.drawable.custom_tab);
		button.setTextColor(Color.WHITE);
		is_active = false;
	}
	
	
	public void render(LinearLayout parent, int size) {
		// Each tab gets weight 1/size, e.g. 0.25 with four tabs, so all tabs get equal shares.
		Float weight = 1f / size;
		
		LinearLayout.LayoutParams b_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, weight);
		
		if(margins)
			b_params.setMargins(3, 0, 0, 0);
		
		button.setLayoutParams(b_params);
		
		deactivate();
				
		parent.addView(button);
	}
	
    @Override
    public String toString() {
    	// Key built from the title, e.g. "My Feeds" becomes "my_feeds".
    	return title.toLowerCase().replace(" ", "_");
    }
}
