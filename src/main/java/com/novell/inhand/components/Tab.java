/*
 * Holds one tab-bar entry set through setters and the package-visible selected flag, and builds
 * its view on demand. The selected flag is read twice: once when the view is built, to pick the
 * icon resource and title colour, and again at click time, so tapping the selected tab starts
 * nothing. TabView.render sets selected and sets view to null before each getView, so a fresh view
 * reflects the new state.
 */
package com.novell.inhand.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.togo.R;

/**
 * One tab of the tab bar: its icon (the selected one while its screen shows), its title and a badge
 * with a count when the count is above zero. The view is built once and kept until it is cleared.
 */
public class Tab {
	Activity context;
	String title;
	Intent intent;
	int icon;
	int iconSelected;
	/**
	 * This flag has no setter. TabView.render, in the same package, writes it directly.
	 */
	boolean selected;

	/**
	 * Changing badgeCount, whether directly or through setBadgeNumber, does not touch a view
	 * already built and cached in the view field.
	 */
	public int badgeCount;
	public View view;

	public Tab(Activity context, String title) {
		this.context = context;
		this.title = title;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setIconSelected(int iconSelected) {
		this.iconSelected = iconSelected;
	}

	public void setBadgeNumber(int badgeCount) {
		this.badgeCount = badgeCount;
	}

	public View getView() {
		if (view != null) {
			return view;
		}
		LinearLayout tab = new LinearLayout(context);
		tab.setOrientation(LinearLayout.VERTICAL);
		tab.setGravity(Gravity.CENTER);
		// These paddings are raw pixels and are not scaled by screen density.
		tab.setPadding(0, 4, 0, 4);

		FrameLayout iconFrame = new FrameLayout(context);
		ImageView iconView = new ImageView(context);
		iconView.setImageResource(selected ? iconSelected : icon);
		iconFrame.addView(iconView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A count of zero or less adds no badge. A count of 2 adds a white "2" pinned to the
		// top-right of the icon frame.
		if (badgeCount > 0) {
			TextView badge = new TextView(context);
			badge.setText(Integer.toString(badgeCount));
			badge.setTextColor(Color.WHITE);
			badge.setTextSize(10);
			badge.setGravity(Gravity.CENTER);
			badge.setBackgroundResource(R.drawable.badge_bg);
			iconFrame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		tab.addView(iconFrame);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(selected ? Color.WHITE : Color.LTGRAY);
		titleView.setTextSize(11);
		tab.addView(titleView);

		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tab shown as selected ignores taps; any other tab starts its stored intent
				// from the activity it was built with.
				if (!selected) {
					context.startActivity(intent);
				}
			}
		});
		view = tab;
		return view;
	}
}
