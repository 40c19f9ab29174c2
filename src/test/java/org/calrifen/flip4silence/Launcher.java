/*
 * Finds the launcher activity through the package manager as a home screen does, builds it, and
 * prints for each tab its label, whether it is shown, each top-level preference's title, summary
 * and greyed state, and the titles of dialogs that tab's page opened. Each page is built from the
 * intent its tab holds. Nothing is asserted; the printed text is the result.
 */
package org.calrifen.flip4silence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.TabHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric as a phone's home screen does and prints what its tabs show:
 * mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a phone has both sensors and a notification sound
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Without both sensors the settings page reports the phone unsupported and switches
		// features off, as SettingsTest shows.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// A 100 ms media entry with no preparation delay lets the shadow MediaPlayer load the
		// default notification sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(100, 0));

		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(home, 0);
		// The first match is used; SettingsTest asserts there is exactly one.
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, home).setup().get();
		System.out.println(app.getString(R.string.app_name) + ": " + launcher.getSimpleName());

		TabHost host = ((android.app.TabActivity) activity).getTabHost();
		// Reads the shadow's private tabSpecs field by reflection, so this line depends on that
		// field's name.
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
		for (TabHost.TabSpec tab : tabs) {
			Intent content = shadowOf(tab).getContentAsIntent();
			System.out.println("\n[" + shadowOf(tab).getIndicatorLabel() + "]"
					+ (tab.getTag().equals(host.getCurrentTabTag()) ? " (shown)" : ""));
			Class<? extends Activity> page = Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class);
			PreferenceScreen screen = ((PreferenceActivity) Robolectric.buildActivity(page, content).setup().get()).getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference p = screen.getPreference(i);
				System.out.println("  " + p.getTitle() + (p.getSummary() != null ? " - " + p.getSummary() : "")
						+ (p.isEnabled() ? "" : " (greyed)"));
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle());
			// Shown dialogs accumulate across activities, so the list is cleared after each tab
			// and each tab prints only its own.
			ShadowDialog.reset();
		}
	}
}
