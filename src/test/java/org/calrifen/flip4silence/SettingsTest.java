/*
 * Builds the settings activities as the manifest declares them and checks their preferences,
 * summaries, dialogs and what they store in the default SharedPreferences. Each test seeds
 * preferences, sensors or the two shadows' static fields before start() runs an activity through
 * setup(), because the checked behaviour (the unsupported-phone check, the due dialogs, the
 * pick-up entry's state) is already in place once setup() returns. change() feeds a value straight
 * to a preference's change listener, while click() and answer() press a preference or dialog
 * button and then drain the main looper so any dialog or started activity is ready to inspect.
 */
package org.calrifen.flip4silence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings jobs, through the activities as the manifest declares them. Two small shadows fill
 * Robolectric's gaps: a phone's ringer vibrate setting and its list of content providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SettingsTest.RingerAudioManager.class, SettingsTest.ProviderPackageManager.class })
public class SettingsTest {

	// Returns the static VibrateSetting for every vibrate type, so a test picks the phone's ringer
	// vibrate setting by writing that field.
	@Implements(AudioManager.class)
	public static class RingerAudioManager extends ShadowAudioManager {
		static int VibrateSetting = AudioManager.VIBRATE_SETTING_OFF;

		@Implementation
		protected int getVibrateSetting(int type) {
			return VibrateSetting;
		}
	}

	// Named by string with isInAndroidSdk false because ApplicationPackageManager is not a public
	// SDK class; queryContentProviders returns Providers whatever process, uid and flags are asked
	// for.
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ProviderPackageManager extends ShadowApplicationPackageManager {
		static List<ProviderInfo> Providers = null;

		@Implementation
		protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
			return Providers;
		}
	}

	private Application App;
	private SharedPreferences Prefs;

	@Before
	public void setUp() {
		App = RuntimeEnvironment.getApplication();
		Prefs = PreferenceManager.getDefaultSharedPreferences(App);
		// Both shadows keep their values in static fields, so they are reset here to vibrate off
		// and no providers.
		RingerAudioManager.VibrateSetting = AudioManager.VIBRATE_SETTING_OFF;
		ProviderPackageManager.Providers = null;
	}

	private void addSensors() {
		SensorManager sm = (SensorManager) App.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	private <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	private Preference pref(PreferenceActivity activity, int key) {
		Preference p = activity.findPreference(App.getString(key));
		// The key's text is the failure message, so a missing preference is named in the report.
		assertNotNull(App.getString(key), p);
		return p;
	}

	private void change(PreferenceActivity activity, int key, String value) {
		Preference p = pref(activity, key);
		// Calls the listener as Android does before storing a value, but stores nothing; the
		// assertion requires the listener to accept every value, even unknown ones such as
		// "extreme".
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	private void click(PreferenceActivity activity, int key) {
		pref(activity, key).performClick(activity.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	private void answer(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherOpensThreeTabsMainFirst() throws Exception {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.getPackageName());
		List<ResolveInfo> found = App.getPackageManager().queryIntentActivities(home, 0);
		// Exactly one launcher activity, which Launcher relies on by taking the first match.
		assertEquals(1, found.size());
		Activity launched = start(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class));
		TabHost host = ((SettingsTabWidget) launched).getTabHost();
		String[][] tabs = { { "main", "Main", SettingsActivity.class.getName() },
				{ "pickup", "Pick-up", PickupSettings.class.getName() },
				{ "misc", "Misc", MiscSettings.class.getName() } };
		for (String[] tab : tabs) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tab[0]);
			assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
			assertEquals(tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("main", host.getCurrentTabTag());
	}

	@Test
	public void mainSummariesFollowStoredValuesAndChanges() {
		addSensors();
		Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App, sound), new ShadowMediaPlayer.MediaInfo(100, 0));
		// Raw keys and stored values, so these literals must match the preference keys and the
		// values the app reads.
		Prefs.edit().putString("mode", "flip").putString("sense", "high").commit();
		SettingsActivity main = start(SettingsActivity.class);
		for (int key : new int[] { R.string.service_enabled, R.string.vibrate_enabled,
				R.string.hangup_sound_enabled, R.string.hangup_vibrate_enabled })
			pref(main, key);
		assertEquals("Silence when the phone is flipped over", pref(main, R.string.mode).getSummary());
		assertEquals("Sensitivity: High", pref(main, R.string.sense).getSummary());
		assertNotEquals("Plays N/A", pref(main, R.string.hangup_sound).getSummary());

		change(main, R.string.mode, "shake");
		assertEquals("Silence when the phone is shaken", pref(main, R.string.mode).getSummary());
		// Values that match no entry, such as "sideways" and "extreme", still pass the listener
		// and give N/A summaries.
		change(main, R.string.mode, "sideways");
		assertEquals("N/A", pref(main, R.string.mode).getSummary());
		change(main, R.string.sense, "low");
		assertEquals("Sensitivity: Low", pref(main, R.string.sense).getSummary());
		change(main, R.string.sense, "extreme");
		assertEquals("Sensitivity: N/A", pref(main, R.string.sense).getSummary());
		// No media info is registered for this URI, so the summary becomes "Plays N/A", unlike the
		// default notification sound registered above.
		change(main, R.string.hangup_sound, "content://media/none/1");
		assertEquals("Plays N/A", pref(main, R.string.hangup_sound).getSummary());
	}

	@Test
	public void unsupportedPhoneSwitchesOffAndOkCloses() {
		// No sensors are added, so the phone counts as unsupported and both stored switches are
		// turned off during setup.
		Prefs.edit().putBoolean("service_enabled", true).putBoolean("pick_up_enabled", true).commit();
		SettingsActivity main = start(SettingsActivity.class);
		assertFalse(Prefs.getBoolean("service_enabled", true));
		assertFalse(Prefs.getBoolean("pick_up_enabled", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Phone not supported", title(dialog));
		answer(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void dueDialogsShowUntilAnsweredYes() {
		addSensors();
		start(SettingsActivity.class);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(3, shown.size());
		assertEquals("Data collection", title(shown.get(0)));
		assertEquals("Information", title(shown.get(1)));
		assertEquals("Changelog", title(shown.get(2)));
		answer(shown.get(0), DialogInterface.BUTTON_NEGATIVE);
		answer(shown.get(1), DialogInterface.BUTTON_NEGATIVE);
		answer(shown.get(2), DialogInterface.BUTTON_NEGATIVE);
		// A No to data collection still stores datamine true and starts no activity.
		assertTrue(Prefs.getBoolean("datamine", false));
		assertNull(shadowOf(App).getNextStartedActivity());

		ShadowDialog.reset();
		start(SettingsActivity.class);
		shown = ShadowDialog.getShownDialogs();
		// Two dialogs return after the No answers; a Yes to both stores info_shown and the
		// changelog marker, and the third start shows none.
		assertEquals(2, shown.size());
		answer(shown.get(0), DialogInterface.BUTTON_POSITIVE);
		answer(shown.get(1), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Prefs.getBoolean("info_shown", false));
		assertEquals(1, Prefs.getInt("last_shown_changelog", 0));

		ShadowDialog.reset();
		start(SettingsActivity.class);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void pickupEntryFollowsTheRingerVibrateSetting() {
		Prefs.edit().putString("pick_up_sense", "low").commit();
		RingerAudioManager.VibrateSetting = AudioManager.VIBRATE_SETTING_ON;
		PickupSettings pickup = start(PickupSettings.class);
		// With the ringer vibrate setting ON, the pick-up switch is greyed and shows its disabled
		// summary; ONLY_SILENT below enables it.
		assertFalse(pref(pickup, R.string.pick_up_enabled).isEnabled());
		assertEquals(App.getString(R.string.pick_up_enabled_summary_disabled),
				pref(pickup, R.string.pick_up_enabled).getSummary());
		assertEquals("Sensitivity: Low", pref(pickup, R.string.pick_up_sense).getSummary());
		pref(pickup, R.string.pick_up_vibrate);
		// No activity answers ACTION_SOUND_SETTINGS yet and the shortcut opens display settings;
		// once one is registered below, it opens sound settings instead.
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, pref(pickup, R.string.audio_shortcut_key).getIntent().getAction());

		RingerAudioManager.VibrateSetting = AudioManager.VIBRATE_SETTING_ONLY_SILENT;
		ResolveInfo sound = new ResolveInfo();
		sound.activityInfo = new ActivityInfo();
		sound.activityInfo.packageName = "com.android.settings";
		sound.activityInfo.name = "SoundSettings";
		shadowOf(App.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SOUND_SETTINGS), sound);
		pickup = start(PickupSettings.class);
		assertTrue(pref(pickup, R.string.pick_up_enabled).isEnabled());
		assertEquals(App.getString(R.string.pick_up_enabled_summary_enabled),
				pref(pickup, R.string.pick_up_enabled).getSummary());
		assertEquals(Settings.ACTION_SOUND_SETTINGS, pref(pickup, R.string.audio_shortcut_key).getIntent().getAction());
	}

	@Test
	public void miscEntriesOpenTheDonationLinkAndTheDialogs() {
		MiscSettings misc = start(MiscSettings.class);
		click(misc, R.string.donate_key);
		Intent donate = shadowOf(misc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals(App.getString(R.string.paypal_link), donate.getDataString());
		int[][] entries = { { R.string.datamine_key, R.string.datamine_popup_title },
				{ R.string.changelog_key, R.string.changelog_title },
				{ R.string.information_key, R.string.info_title } };
		for (int[] entry : entries) {
			click(misc, entry[0]);
			assertEquals(App.getString(entry[1]), title(ShadowAlertDialog.getLatestAlertDialog()));
		}
	}

	@Test
	public void dataCollectionMailsTheReportWithTheSettingsProvider() throws Exception {
		// The provider's sourceDir points at this file of known content, so the report's MD5 and
		// the copied file can be checked exactly.
		File apk = new File(App.getCacheDir(), "SettingsProvider.apk");
		Files.write(apk.toPath(), "settings provider".getBytes("UTF-8"));
		ProviderInfo provider = new ProviderInfo();
		provider.authority = "settings";
		provider.processName = "system";
		provider.applicationInfo = new ApplicationInfo();
		provider.applicationInfo.sourceDir = apk.getAbsolutePath();
		ProviderPackageManager.Providers = Collections.singletonList(provider);

		MiscSettings misc = start(MiscSettings.class);
		click(misc, R.string.datamine_key);
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new SharedDialogs(misc).shouldShowDatamineDialog());

		Intent chooser = shadowOf(misc).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.contains("MD5sum: \"" + md5("settings provider") + "\""));
		assertTrue(report, report.contains("ProcessName: \"system\""));
		// The mail attaches a copy of the file in external storage by file URI, with the same
		// bytes.
		File copy = new File(Environment.getExternalStorageDirectory(), ".Flip4Silence/SettingsProvider.apk");
		assertEquals(Uri.fromFile(copy).toString(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("settings provider", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	private static String md5(String text) throws Exception {
		byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger(1, digest) reads the bytes as a positive number and %032x pads with leading
		// zeros, so a digest starting with byte 0x0a still prints 32 hex digits beginning 0a.
		return String.format("%032x", new java.math.BigInteger(1, digest));
	}

	@Test
	public void configurationMapsStoredValuesAndFallsBackToDefaults() {
		// Nothing is stored yet, so every getter shows its default.
		Configuration config = new Configuration(App);
		assertTrue(config.isServiceEnabled());
		assertFalse(config.isVibrateEnabled());
		assertFalse(config.isPickupEnabled());
		assertFalse(config.isFakePickUpVibrationActive());
		assertTrue(config.isNotificationSoundEnabled());
		assertTrue(config.isNotificationVibrateEnabled());
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, config.getNotificationSoundUri());
		assertEquals(Configuration.MODE_DISPLAY, config.getMode());
		assertEquals(Configuration.SENSE_NORMAL, config.getSensitivity());
		assertEquals(Configuration.SENSE_NORMAL, config.getPickupSensitivity());

		Prefs.edit().putBoolean("service_enabled", false).putBoolean("pick_up_enabled", true)
				.putString("mode", "shake").putString("sense", "low").putString("pick_up_sense", "high").commit();
		// The same instance sees the new values, so Configuration reads the preferences on each
		// call rather than once.
		assertFalse(config.isServiceEnabled());
		assertTrue(config.isPickupEnabled());
		assertEquals(Configuration.MODE_SHAKE, config.getMode());
		assertEquals(Configuration.SENSE_LOW, config.getSensitivity());
		assertEquals(Configuration.SENSE_HIGH, config.getPickupSensitivity());

		Prefs.edit().putString("mode", "sideways").putString("sense", "extreme").commit();
		// Unknown stored values fall back to the defaults, display mode and normal sensitivity.
		assertEquals(Configuration.MODE_DISPLAY, config.getMode());
		assertEquals(Configuration.SENSE_NORMAL, config.getSensitivity());
		String[] modes = App.getResources().getStringArray(R.array.mode_list_values);
		// MODE_FLIP equals the position of "flip" in mode_list_values, tying the mode constants to
		// that array's order.
		assertEquals(Configuration.MODE_FLIP, java.util.Arrays.asList(modes).indexOf("flip"));
	}
}
