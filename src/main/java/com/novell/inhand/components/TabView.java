package com.novell.inhand.components;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.novell.inhand.NovellInHand;
import com.normevia.togo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a screen of the base activity: its content layout with the audio player drawer over it,
 * and below them the tab bar, a TableRow whose id is NovellInHand.tabBarViewId and which holds the
 * tab views at 0 to 3.
 */
public class TabView {
	/**
	 * Each tab gets width 0 and weight 1, so the tabs split the bar evenly; four tabs take a
	 * quarter each. One params object is shared by every tab of every render.
	 */
	public static TableRow.LayoutParams pCol = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f);

	Activity context;
	int backgroundId;
	int currentView;
	List<Tab> tabs = new ArrayList<Tab>();

	public TabView(Activity context) {
		this.context = context;
	}

	public void setBackgroundID(int backgroundId) {
		this.backgroundId = backgroundId;
	}

	public void addTab(Tab tab) {
		tabs.add(tab);
	}

	public void setCurrentView(int layout) {
		currentView = layout;
	}

	/**
	 * Returns the whole screen with the tab at index selected shown as selected; an index past the
	 * last tab selects none.
	 */
	public View render(int selected) {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout screen = new LinearLayout(context);
		screen.setOrientation(LinearLayout.VERTICAL);

		FrameLayout content = new FrameLayout(context);
		// Content goes in first and the player second, so the player drawer is drawn over the
		// content.
		content.addView(inflater.inflate(currentView, content, false));
		content.addView(inflater.inflate(R.layout.custom_media_player, content, false));
		// Height 0 with weight 1 makes the content take whatever height the tab bar leaves.
		screen.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		TableRow tabBar = new TableRow(context);
		tabBar.setId(NovellInHand.tabBarViewId);
		tabBar.setBackgroundResource(backgroundId);
		for (int i = 0; i < tabs.size(); i++) {
			Tab tab = tabs.get(i);
			// A negative index, or one past the last tab, leaves every tab unselected.
			tab.selected = i == selected;
			// Dropping the cached view makes the selection and badge be rebuilt. It is also needed
			// because the old view still belongs to the previous tab bar, and addView throws
			// IllegalStateException for a child that already has a parent.
			tab.view = null;
			tabBar.addView(tab.getView(), pCol);
		}
		screen.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return screen;
	}

	/**
	 * Only the flags are cleared; the cached views keep their old look until the next render.
	 */
	public void clearSelectedTabs() {
		for (Tab tab : tabs) {
			tab.selected = false;
		}
	}
}
