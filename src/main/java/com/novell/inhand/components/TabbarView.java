/*
 * Supplies the app's four-tab bar of Main, Browse, Playlists and Downloads, each tab with an
 * intent to its Activity and with normal and selected icons.
 */
package com.novell.inhand.components;

import android.app.Activity;
import android.content.Intent;

import com.novell.inhand.NovellInHand;
import com.novell.inhand.activities.Browse;
import com.novell.inhand.activities.Downloads;
import com.novell.inhand.activities.Main;
import com.novell.inhand.activities.Playlists;
import com.normevia.togo.R;

public class TabbarView extends TabHostProvider {
	TabView tabView;
	Tab mainTab;
	Tab browseTab;
	/**
	 * Static, and replaced on every getTabHost call, so these refer to the tabs of the most
	 * recently built bar.
	 */
	public static Tab playlistsTab;
	public static Tab downloadsTab;

	public TabbarView (Activity parent)
	{
		super(parent);
	}

	public TabView getTabHost (String name)
	{
		// The name argument is not used; every call builds a fresh TabView and four new Tab
		// objects.
		tabView = new TabView(context);
		tabView.setBackgroundID(R.drawable.tabbar_bg);
		mainTab = new Tab(context, "Main");
		mainTab.setIntent(new Intent(context, Main.class));
		mainTab.setIcon(R.drawable.tabbar_main);
		mainTab.setIconSelected(R.drawable.tabbar_main_active);

		browseTab = new Tab(context, "Browse");
		browseTab.setIntent(new Intent(context, Browse.class));
		browseTab.setIcon(R.drawable.tabbar_browse);
		browseTab.setIconSelected(R.drawable.tabbar_browse_active);

		playlistsTab = new Tab(context, "Playlists");
		playlistsTab.setIntent(new Intent(context, Playlists.class));
		// Badge counts are taken from NovellInHand at the moment the bar is built.
		playlistsTab.setBadgeNumber(NovellInHand.playlistsBadgeCount);
		playlistsTab.setIcon(R.drawable.tabbar_playlists);
		playlistsTab.setIconSelected(R.drawable.tabbar_playlists_active);

		downloadsTab = new Tab(context, "Downloads");
		downloadsTab.setIntent(new Intent(context, Downloads.class));
		downloadsTab.setBadgeNumber(NovellInHand.downloadsBadgeCount);
		downloadsTab.setIcon(R.drawable.tabbar_downloads);
		downloadsTab.setIconSelected(R.drawable.tabbar_downloads_active);

		tabView.addTab(mainTab);
		tabView.addTab(browseTab);
		tabView.addTab(playlistsTab);
		tabView.addTab(downloadsTab);
		tabView.setCurrentView(R.layout.main);

		return tabView;
	}
}
