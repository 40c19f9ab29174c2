/*
 * Builds the pickup settings screen from the pickupsettings XML. onCreate points the audio
 * shortcut at the system sound settings, or at the display settings when no activity handles that
 * intent, and keeps the sensitivity summary in step with its value. onStart enables the pickup
 * toggle only when ringer vibration is off or only-in-silent, checking again each time the screen
 * becomes visible.
 */
package org.calrifen.flip4silence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PickupSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pickupsettings);
		
		// Used only to seed the sensitivity summary once at creation.
		final SharedPreferences Preferences = getPreferenceManager().getSharedPreferences();
		
		// Show Audio settings
		final Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
		if (intent.resolveActivity(getPackageManager()) == null)
			// the phone does not support separate sound, so goto Display settings instead
			intent.setAction(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
		findPreference(getString(R.string.audio_shortcut_key)).setIntent(intent);
		
		findPreference(getString(R.string.pick_up_sense))
			.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is the choice before it is stored, so the summary matches the
					// pending value; returning true lets the change be saved.
					setSenseSummary((String) newValue);
					return true;
				}
			});
		
		// Falls back to sense_default when nothing is stored yet.
		setSenseSummary(Preferences.getString(getString(R.string.pick_up_sense),
				getString(R.string.sense_default)));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final Preference pickup = findPreference(getString(R.string.pick_up_enabled));
		// check vibration settings immediatly every time the dialog gets opened
		final int vibro = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		// Any vibrate setting other than OFF or ONLY_SILENT, such as ON, disables the pickup
		// toggle and switches to its disabled summary.
		if(vibro != AudioManager.VIBRATE_SETTING_OFF && vibro != AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
			pickup.setEnabled(false);
			pickup.setSummary(getString(R.string.pick_up_enabled_summary_disabled));
		} else {
			pickup.setEnabled(true);
			pickup.setSummary(getString(R.string.pick_up_enabled_summary_enabled));
		}
	}
	
	/**
	 * A value that matches none of the low, normal or high strings shows "N/A".
	 */
	private void setSenseSummary(String value) {
		String summary = "N/A";
		if(value.equals(getString(R.string.sense_low)))
			summary = getString(R.string.sense_low_summary);
		else if(value.equals(getString(R.string.sense_normal)))
			summary = getString(R.string.sense_normal_summary);
		else if(value.equals(getString(R.string.sense_high)))
			summary = getString(R.string.sense_high_summary);
		final Preference Sense = findPreference(getString(R.string.pick_up_sense));
		// The chosen text is passed as the format argument of the sense_summary string.
		Sense.setSummary(getString(R.string.sense_summary, summary));
	}
}
