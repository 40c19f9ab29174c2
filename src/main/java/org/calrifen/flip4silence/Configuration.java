/*
 * Reads the app's user settings from the default shared preferences, taking every key and fallback
 * default from string and bool resources. Each getter reads the preferences again on every call,
 * so a change saved by a settings screen shows up on the next call. The mode and sensitivity
 * settings are stored as strings and mapped here to the int constants below, which Flipper and
 * Mover switch on.
 */
package org.calrifen.flip4silence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Configuration {

	private SharedPreferences Preferences = null;
	private Resources Res = null;
	
	/**
	 * Mode and sensitivity values returned by getMode, getSensitivity and getPickupSensitivity.
	 */
	public final static int MODE_DISPLAY = 0;
	public final static int MODE_FLIP = 1;
	public final static int MODE_SHAKE = 2;
	public final static int SENSE_LOW = 0;
	public final static int SENSE_NORMAL = 1;
	public final static int SENSE_HIGH = 2;
	
	/**
	 * The context must be non-null; the preferences and resources are fetched once and kept for
	 * the life of this object.
	 */
	public Configuration(Context context) {
		if(Preferences == null) {
			Preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if(Preferences == null)
				throw new NullPointerException("Failed to get shared preferences!");
		}
		Res = context.getResources();
	}
	
	public boolean isServiceEnabled() {
		return Preferences.getBoolean(Res.getString(R.string.service_enabled),
				Res.getBoolean(R.bool.service_enabled_default));
	}
	
	public boolean isNotificationSoundEnabled() {
		return Preferences.getBoolean(Res.getString(R.string.hangup_sound_enabled),
				Res.getBoolean(R.bool.hangup_sound_enabled_default));
	}
	
	public boolean isNotificationVibrateEnabled() {
		return Preferences.getBoolean(Res.getString(R.string.hangup_vibrate_enabled),
				Res.getBoolean(R.bool.hangup_vibrate_enabled_default));
	}
	
	public Uri getNotificationSoundUri() {
		return Uri.parse(Preferences.getString(Res.getString(R.string.hangup_sound),
				Res.getString(R.string.hangup_sound_default)));
	}
	
	public boolean isVibrateEnabled() {
		return Preferences.getBoolean(Res.getString(R.string.vibrate_enabled),
				Res.getBoolean(R.bool.vibrate_enabled_default));
	}
	
	public boolean isPickupEnabled() {
		return Preferences.getBoolean(Res.getString(R.string.pick_up_enabled),
				Res.getBoolean(R.bool.pick_up_enabled_default));
	}
	
	/**
	 * Compares the stored string with the flip and shake resource strings; any other value,
	 * including an unexpected one, yields MODE_DISPLAY.
	 */
	public int getMode() {
		String mode = Preferences.getString(Res.getString(R.string.mode),
				Res.getString(R.string.mode_default));
		return mode.equals(Res.getString(R.string.mode_flip)) ? MODE_FLIP
				: mode.equals(Res.getString(R.string.mode_shake)) ? MODE_SHAKE : MODE_DISPLAY;
	}
	
	/**
	 * Values that match neither the low nor the high string map to SENSE_NORMAL; for example, a
	 * stored value equal to sense_high returns 2.
	 */
	public int getSensitivity() {
		String sense = Preferences.getString(Res.getString(R.string.sense),
				Res.getString(R.string.sense_default));
		return sense.equals(Res.getString(R.string.sense_low)) ? SENSE_LOW
				: sense.equals(Res.getString(R.string.sense_high)) ? SENSE_HIGH : SENSE_NORMAL;
	}
	
	/**
	 * Uses its own key but the same fallback default and the same string-to-constant mapping as
	 * getSensitivity.
	 */
	public int getPickupSensitivity() {
		String sense = Preferences.getString(Res.getString(R.string.pick_up_sense),
				Res.getString(R.string.sense_default));
		return sense.equals(Res.getString(R.string.sense_low)) ? SENSE_LOW
				: sense.equals(Res.getString(R.string.sense_high)) ? SENSE_HIGH : SENSE_NORMAL;
	}
	
	public boolean isFakePickUpVibrationActive() {
		return Preferences.getBoolean(Res.getString(R.string.pick_up_vibrate),
				Res.getBoolean(R.bool.pick_up_vibrate_default));
	}
}
