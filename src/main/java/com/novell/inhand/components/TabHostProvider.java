/*
 * Base for classes that build a TabView by name for the Activity held in the public context field.
 */
package com.novell.inhand.components;

import android.app.Activity;

public abstract class TabHostProvider {
	public Activity context;

	public TabHostProvider(Activity context) {
		this.context = context;
	}

	public abstract TabView getTabHost(String name);
}
