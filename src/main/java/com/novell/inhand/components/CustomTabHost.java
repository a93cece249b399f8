/*
 * Keeps tabs in insertion order and renders them into one container as a single-selection group.
 * Clicking an inactive tab deactivates every tab and then activates that one, while clicking the
 * container itself deactivates all of them.
 */
package com.novell.inhand.components;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class CustomTabHost {
	
	public List<CustomTab> custom_tabs = new ArrayList<CustomTab>();
	public boolean dont_activate = false;
    LinearLayout container;

	public CustomTabHost(LinearLayout _container) {
		container = _container;
		_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deactivateTabs();	
				Log.v(getClass().getName(), "tab container clicked");
			}
		});
		
	}
	
	public void add(CustomTab ct) {
		custom_tabs.add(ct);
	}
	
	
	public void deactivateTabs() {
		for(final CustomTab ct : custom_tabs) {
			 ct.deactivate();
		}
	}

    /**
     * All tabs should be added first, since each tab's weight uses the current count. Clicking the
     * already active tab does nothing, so its callback is not run again. active_tab is an index
     * into custom_tabs and must be in range unless dont_activate is set.
     */
    public void render(int active_tab) {
    	for(final CustomTab ct : custom_tabs) {
    		ct.render(container, custom_tabs.size());
    		
    		ct.button.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if(!ct.is_active) {					
    					try {
    						for(final CustomTab tab : custom_tabs) {
    							tab.deactivate();
    						}
    	    				ct.activate();
    					} catch(Exception e) {
    						e.printStackTrace();
    					}
    				}
    			}
    		});
    	}
    	
    	/*
    	 * When the caller activates a tab itself, the initial tab is not activated here.
    	 * */
    	if(!dont_activate) {
	    	custom_tabs.get(active_tab).activate();
    	}
    }
 
    
}
