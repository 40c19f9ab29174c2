package org.calrifen.flip4silence;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Hosts the main, pickup and misc settings activities as tabs.
 */
public class SettingsTabWidget extends TabActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settingstabhost);
		
		// get the TabHost that will contain the Tabs
		TabHost tabHost = getTabHost();
		 
		// setup the main tab
		Intent intent = new Intent().setClass(this, SettingsActivity.class);
		// Tags "main", "pickup" and "misc" identify tabs in the host; the visible labels come from
		// resources.
		TabHost.TabSpec tab_main = tabHost.newTabSpec("main").setIndicator(getString(R.string.tab_main)).setContent(intent);
		tabHost.addTab(tab_main);

		// setup the pickup tab
		intent = new Intent().setClass(this, PickupSettings.class);
		TabHost.TabSpec tab_pickup = tabHost.newTabSpec("pickup").setIndicator(getString(R.string.tab_pickup)).setContent(intent);
		tabHost.addTab(tab_pickup);

		// setup the misc tab
		intent = new Intent().setClass(this, MiscSettings.class);
		TabHost.TabSpec tab_misc = tabHost.newTabSpec("misc").setIndicator(getString(R.string.tab_misc)).setContent(intent);
		// Tab indices follow addTab order, so index 0 below is the main tab.
		tabHost.addTab(tab_misc);

		// default to main activity
		tabHost.setCurrentTab(0);
	}
	
}
