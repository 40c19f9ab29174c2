/*
 * Builds the miscellaneous preference screen from the miscsettings XML and wires its entries. The
 * donate entry opens a view intent for the link held in a string resource, and the datamine,
 * changelog and information entries each open a dialog through one SharedDialogs created for this
 * activity.
 */
package org.calrifen.flip4silence;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class MiscSettings extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.miscsettings);
		
		// Declared final so the three anonymous click listeners below can share the same dialog
		// helper.
		final SharedDialogs sd = new SharedDialogs(this);
		
		// Donate clicked -> Launch PayPal
		findPreference(getString(R.string.donate_key))
			.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.paypal_link))));
		findPreference(getString(R.string.datamine_key))
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				// Returning true marks the click as handled, so the preference's default click
				// handling does not run.
				public boolean onPreferenceClick(Preference preference) {
					sd.showDataMineDialog();
					return true;
				}
			});
		
		findPreference(getString(R.string.changelog_key))
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					sd.showChangelogDialog();
					return true;
				}
			});
		
		findPreference(getString(R.string.information_key))
			.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					sd.showInformationDialog();
					return true;
				}
			});
	}
	
}
