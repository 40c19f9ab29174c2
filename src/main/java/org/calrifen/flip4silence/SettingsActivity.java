/*
 * Shows the main preference screen and keeps the summaries of the hang-up sound, mode and
 * sensitivity entries in step with their values. Each summary is filled once from stored values in
 * onCreate, and again from the new value whenever that entry changes. onStart checks for an
 * accelerometer and a magnetic-field sensor. If either is missing, it turns off the service and
 * pick-up options and shows a blocking alert that finishes the activity; otherwise it shows
 * whichever SharedDialogs popups are due.
 */
package org.calrifen.flip4silence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
{
	
	private Configuration Config = null;
	private SharedPreferences Prefs = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings);
		
		Config = new Configuration(this);
		Prefs = getPreferenceManager().getSharedPreferences();
		
		findPreference(getString(R.string.hangup_sound)).setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// Returning true lets the new value be stored; the summary is built from
					// newValue because the preference is not yet updated when this listener runs.
					setSoundSummary(Uri.parse((String)newValue));
					return(true);
				}
			}
		);
		// The initial summary uses the stored sound, read through Configuration rather than
		// directly from Prefs.
		setSoundSummary(Config.getNotificationSoundUri());

		findPreference(getString(R.string.mode)).setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					setModeSummary((String)newValue);
					return(true);
				}
			}
		);
		// The resource default is used when no mode has been stored yet.
		setModeSummary(Prefs.getString(getString(R.string.mode), getString(R.string.mode_default)));

		findPreference(getString(R.string.sense)).setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					setSenseSummary((String)newValue);
					return(true);
				}
			}
		);
		setSenseSummary(Prefs.getString(getString(R.string.sense), getString(R.string.sense_default)));
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Config = null;
		Prefs = null;
	}
	
		
	@Override
	protected void onStart()
	{
		super.onStart();

		/*  make sure we have all needed hardware here, if not show unsupported
		 *  dialog and de activate service and pick up mode! So we don't annoy
		 *  user with constant errors ;-)
		 */
		SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
		if(
			   (null == sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
			|| (null == sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
		)
		{
			// de activate service and pick up mode at least
			SharedPreferences.Editor edit = Prefs.edit();
			edit.putBoolean(getString(R.string.service_enabled), false);
			edit.putBoolean(getString(R.string.pick_up_enabled), false);
			// commit writes synchronously, so the disabled options are saved before the alert
			// appears.
			edit.commit();
			// show alert and finish this
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.unsupported_title);
			builder.setMessage(R.string.unsupported_message);
			builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}
			);
			// Not cancelable, so the OK button, which finishes the activity, is the only way out
			// of the dialog.
			builder.setCancelable(false);
			builder.create().show();
		}
		else
		{
			/*  show the popups that are due :-)
			 */
			SharedDialogs sd = new SharedDialogs(this);
			
			// The checks are independent, so several due dialogs may be shown in one start.
			if(sd.shouldShowDatamineDialog())
			{
				sd.showDataMineDialog();
			}
	        
			if(sd.shouldShowInformationDialog())
			{
				sd.showInformationDialog();
			}
	        
			if(sd.shouldShowChangelogDialog())
			{
				sd.showChangelogDialog();
			}
		}
	}

	private void setSoundSummary(Uri value)
	{
		String name = "N/A";
		
		Ringtone ring = RingtoneManager.getRingtone(this, value);
		
		// getRingtone returns null when the URI cannot be resolved, which leaves the summary at
		// N/A.
		if(null != ring)
		{
			name = ring.getTitle(this);
		}
		
		findPreference(getString(R.string.hangup_sound)).setSummary(getString(R.string.hangup_sound_summary, name));
	}
	
	private void setModeSummary(String value)
	{
		String str = "N/A";
		
		// A value matching none of the three mode strings leaves the summary as N/A.
		if(value.equals(getString(R.string.mode_flip)))
		{
			str = getString(R.string.mode_flip_summary);
		}
		else if(value.equals(getString(R.string.mode_display)))
		{
			str = getString(R.string.mode_display_summary);
		}
		else if(value.equals(getString(R.string.mode_shake)))
		{
			str = getString(R.string.mode_shake_summary);
		}
		
		findPreference(getString(R.string.mode)).setSummary(str);
	}
	
	private void setSenseSummary(String value)
	{
		String str = "N/A";
		
		if(value.equals(getString(R.string.sense_low)))
		{
			str = getString(R.string.sense_low_summary);
		}
		else if(value.equals(getString(R.string.sense_normal)))
		{
			str = getString(R.string.sense_normal_summary);
		}
		else if(value.equals(getString(R.string.sense_high)))
		{
			str = getString(R.string.sense_high_summary);
		}
		
		// The chosen text is inserted into the sense_summary format string, so a low value yields
		// that template filled with the low summary text.
		findPreference(getString(R.string.sense)).setSummary(getString(R.string.sense_summary, str));		
	}
	
}
