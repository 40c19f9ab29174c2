/*
 * Checks the app's call handling from the ringing broadcast to the ringer under Robolectric, then
 * tests the Flipper, Shaker and Mover on their own. The call tests share setUp's state (both
 * sensors registered, normal ringer, ring volume 7, Running cleared). Each stores preferences with
 * set() and then calls ring(), which builds the service from the intent the receiver started.
 * Readings go in through send(), which runs the main looper after each event. Tests that rely on
 * background threads sleep or poll in real time. The detector tests collect callbacks in fields
 * that their helpers reset.
 */
package org.calrifen.flip4silence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSensor;

/**
 * The call jobs: a PHONE_STATE broadcast reaches the manifest's receiver, the service starts from
 * the intent it hands on, and sensor readings, call states, audio and the vibrator go through
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Standard gravity in m/s²; the arrays below are the accelerometer readings of a phone lying
	 * screen up (+z), screen down (-z) and standing on its bottom edge (+y).
	 */
	private static final float G = 9.81f;
	private static final float[] FACE_UP = { 0, 0, G };
	private static final float[] FACE_DOWN = { 0, 0, -G };
	private static final float[] UPRIGHT = { 0, G, 0 };

	private Application App;
	private SensorManager SensorMgr;
	private AudioManager AudioMgr;
	private Sensor Accelerometer;
	private Sensor Magnet;

	@Before
	public void setUp() {
		App = RuntimeEnvironment.getApplication();
		// Running is static, so it is cleared here rather than carried over from an earlier test;
		// while it is true the receiver starts no service and ring() would fail.
		SilenceService.Running = false;
		SensorMgr = (SensorManager) App.getSystemService(Context.SENSOR_SERVICE);
		AudioMgr = (AudioManager) App.getSystemService(Context.AUDIO_SERVICE);
		Accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(SensorMgr).addSensor(Accelerometer);
		shadowOf(SensorMgr).addSensor(Magnet);
		AudioMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		AudioMgr.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
	}

	/**
	 * Boolean values are stored as they are; any other value must be a string resource id whose
	 * text is stored, so set(R.string.mode, R.string.mode_flip) stores that mode's string.
	 * commit() writes at once, so the value is in place before ring() creates the service.
	 */
	private void set(int key, Object value) {
		String k = App.getString(key);
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(App).edit().putBoolean(k, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(App).edit().putString(k, App.getString((Integer) value)).commit();
	}

	private void broadcast(String action, String state) {
		// The call state is set to ringing whatever state the extra carries, so the telephony
		// shadow reports ringing until callState() changes it.
		shadowOf(App.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		App.sendBroadcast(new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rings: the broadcast starts the service the way the phone does. */
	private ServiceController<SilenceService> ring() {
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		// getNextStartedService removes the intent it returns; create() runs only onCreate, and no
		// test here calls onStartCommand.
		Intent started = shadowOf(App).getNextStartedService();
		assertNotNull(started);
		return Robolectric.buildService(SilenceService.class, started).create();
	}

	private void send(Sensor sensor, float... values) {
		// The array is cloned so a listener that changes the event's values cannot alter the
		// shared FACE_UP, FACE_DOWN and UPRIGHT constants.
		shadowOf(SensorMgr).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone()).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One accelerometer reading, then magnetic readings past the Flipper's skipped ones. */
	private void lie(float[] gravity) {
		send(Accelerometer, gravity);
		for (int i = 0; i < 4; i++)
			send(Magnet, 0, 20, -40);
	}

	private void callState(int state) {
		shadowOf(App.getSystemService(TelephonyManager.class)).setCallState(state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Vibrator vibrator() {
		return (Vibrator) App.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void ringingBroadcastStartsTheService() {
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(SilenceService.class.getName(),
				shadowOf(App).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void receiverIgnoresOtherActionsStatesAndARunningService() {
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_IDLE);
		assertNull(shadowOf(App).getNextStartedService());
		new RestartReceiver().onReceive(App, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(App).getNextStartedService());
		SilenceService.Running = true;
		try {
			broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_RINGING);
			assertNull(shadowOf(App).getNextStartedService());
		} finally {
			SilenceService.Running = false;
		}
	}

	@Test
	public void displayModeSilencesWhenTurnedOntoTheScreen() {
		set(R.string.mode, R.string.mode_display);
		ring();
		lie(FACE_UP);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, AudioMgr.getRingerMode());
		lie(FACE_DOWN);
		assertEquals(AudioManager.RINGER_MODE_SILENT, AudioMgr.getRingerMode());
	}

	@Test
	public void vibrateSettingSwitchesToVibrateInstead() {
		set(R.string.vibrate_enabled, true);
		ring();
		// No mode is stored, so the default display mode applies, and face down is what triggers
		// it.
		lie(FACE_DOWN);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, AudioMgr.getRingerMode());
	}

	@Test
	public void flipModeSilencesOnAChangeOfOrientation() {
		set(R.string.mode, R.string.mode_flip);
		ring();
		lie(UPRIGHT);
		lie(FACE_DOWN);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, AudioMgr.getRingerMode());
		lie(FACE_UP);
		assertEquals(AudioManager.RINGER_MODE_SILENT, AudioMgr.getRingerMode());
	}

	@Test
	public void shakeModeSilencesWhenShaken() throws Exception {
		set(R.string.mode, R.string.mode_shake);
		ring();
		for (int i = 0; i < 4; i++)
			send(Accelerometer, FACE_UP);
		// G + 30 is about 39.8 m/s², 30 above the resting readings, and the next jolt falls back
		// to G; in shake mode at the default sensitivity these two silence the ringer.
		jolt(G + 30);
		jolt(G);
		assertEquals(AudioManager.RINGER_MODE_SILENT, AudioMgr.getRingerMode());
	}

	@Test
	public void liftingFromTheTableFadesTheRingerTowardHalf() throws Exception {
		set(R.string.service_enabled, false);
		set(R.string.pick_up_enabled, true);
		ServiceController<SilenceService> service = ring();
		lie(FACE_UP);
		send(Accelerometer, FACE_UP);
		// A real second passes before the lift, since the Mover reports nothing during its first
		// second; the lift (5, 5, 15) has a magnitude of about 16.6, some 6.8 above G.
		Thread.sleep(1000);
		send(Accelerometer, 5, 5, 15);
		Thread.sleep(2300);
		int volume = AudioMgr.getStreamVolume(AudioManager.STREAM_RING);
		// Half of 7 is 3 in integer arithmetic, so a value from 3 to 6 shows the ring volume
		// falling but not below half after the 2.3 s wait.
		assertTrue("volume " + volume, volume < 7 && volume >= 3);
		service.destroy();
	}

	@Test
	public void notLyingFlatStartsFakeVibration() throws Exception {
		set(R.string.service_enabled, false);
		set(R.string.pick_up_enabled, true);
		set(R.string.pick_up_vibrate, true);
		ServiceController<SilenceService> service = ring();
		lie(UPRIGHT);
		// The vibration comes from another thread, so this polls up to 50 times at 10 ms, half a
		// second in all, for the shadow to record a 1000 ms vibrate() call.
		for (int i = 0; i < 50 && shadowOf(vibrator()).getMilliseconds() != 1000; i++)
			Thread.sleep(10);
		assertEquals(1000, shadowOf(vibrator()).getMilliseconds());
		service.destroy();
	}

	/**
	 * Counts live threads in the whole JVM whose class is named VibroThread, so a loop another
	 * test left running would be counted too.
	 */
	private int vibrationLoops() {
		int loops = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getClass().getSimpleName().equals("VibroThread"))
				loops++;
		return loops;
	}

	@Test
	public void fakeVibrationRestartedWhileTheOldLoopSleepsRunsOnce() throws Exception {
		VibrationManager vibration = new VibrationManager(vibrator());
		// Robolectric's SystemClock.sleep takes this lock, so holding it keeps the loop asleep.
		synchronized (ShadowPausedSystemClock.class) {
			vibration.startFakeRingerVibration();
			// The 100 ms lets the first loop reach its sleep and block on the held lock, so the
			// stop and the second start happen while it is still asleep.
			Thread.sleep(100);
			vibration.stopFakeRingerVibration();
			vibration.startFakeRingerVibration();
		}
		// Once the lock is released the stopped loop wakes; this waits up to half a second for it
		// to end, leaving only the restarted loop.
		for (int i = 0; i < 50 && vibrationLoops() > 1; i++)
			Thread.sleep(10);
		assertEquals(1, vibrationLoops());
		vibration.stopFakeRingerVibration();
	}

	@Test
	public void answeredCallStopsAndRestoresTheRinger() {
		ServiceController<SilenceService> service = ring();
		lie(FACE_DOWN);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, AudioMgr.getRingerMode());
		assertFalse(SilenceService.Running);
	}

	@Test
	public void hungUpAfterSilenceRestoresAndVibrates() {
		set(R.string.hangup_sound_enabled, false);
		ServiceController<SilenceService> service = ring();
		lie(FACE_DOWN);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, AudioMgr.getRingerMode());
		// Android reads a vibration pattern as alternating off and on times in ms, starting with
		// off, so this is buzzes of 100, 100 and 200 ms with 300 ms gaps.
		assertArrayEquals(new long[] { 0, 100, 300, 100, 300, 200 }, shadowOf(vibrator()).getPattern());
	}

	@Test
	public void hungUpWithNothingChangedJustStops() {
		ServiceController<SilenceService> service = ring();
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(shadowOf(vibrator()).getPattern());
	}

	@Test
	public void serviceStopsAtOnceWhenNothingIsEnabledOrASensorIsMissing() {
		set(R.string.service_enabled, false);
		assertTrue(shadowOf(ring().get()).isStoppedBySelf());
		assertTrue(shadowOf(SensorMgr).getListeners().isEmpty());

		set(R.string.service_enabled, true);
		shadowOf(SensorMgr).removeSensor(Magnet);
		// The first service was only stopped, not destroyed, so Running is cleared by hand; while
		// it is true the receiver starts nothing and ring() fails its assertNotNull.
		SilenceService.Running = false;
		assertTrue(shadowOf(ring().get()).isStoppedBySelf());
		assertTrue(shadowOf(SensorMgr).getListeners().isEmpty());
	}

	// The rules the jobs rest on.

	private List<Integer> Orientations = new ArrayList<Integer>();

	/**
	 * Builds a fresh Flipper on its own SensorEventManager, feeds it one lie() at the given pitch
	 * and roll in radians, and returns the single orientation it reported; any other count fails
	 * the assertion.
	 */
	private int orientation(int sensitivity, float pitch, float roll) {
		Flipper flipper = new Flipper(new SensorEventManager(App));
		Orientations.clear();
		flipper.startListening(new Flipper.FlipEventListener() {
			public void onFlip(int orientation) {
				Orientations.add(orientation);
			}
		}, sensitivity);
		// gravity for that pitch and roll: the rotation matrix's last row, scaled
		float c = (float) Math.cos(pitch);
		// For example pitch 0 and roll 3.1 give c = 1 and about (-0.41, 0, -9.80), nearly screen
		// down, while roll 0 gives FACE_UP.
		lie(new float[] { (float) -Math.sin(roll) * c * G, (float) -Math.sin(pitch) * G,
				(float) Math.cos(roll) * c * G });
		flipper.stopListening();
		assertEquals(1, Orientations.size());
		return Orientations.get(0);
	}

	@Test
	public void flipperTellsScreenBatteryAndUnknownBySensitivity() {
		final int low = Configuration.SENSE_LOW, normal = Configuration.SENSE_NORMAL, high = Configuration.SENSE_HIGH;
		final int screen = Flipper.ORIENTATION_ON_SCREEN, battery = Flipper.ORIENTATION_ON_BATTERY,
				unknown = Flipper.ORIENTATION_UNKNOWN;
		// Angles are radians: roll 0.4 is about 23 degrees off screen up and 2.75 about 22 off
		// screen down; low refuses both and normal accepts them, a pitch of 0.5 (about 29 degrees)
		// needs high, and on its side (roll 1.5, about 86 degrees) it is unknown even at high.
		assertEquals(battery, orientation(low, 0, 0));
		assertEquals(screen, orientation(low, 0, 3.1f));
		assertEquals(unknown, orientation(low, 0, 0.4f));
		assertEquals(battery, orientation(normal, 0, 0.4f));
		assertEquals(unknown, orientation(low, 0, 2.75f));
		assertEquals(screen, orientation(normal, 0, 2.75f));
		assertEquals(unknown, orientation(normal, 0.5f, 3.1f));
		assertEquals(screen, orientation(high, 0.5f, 3.1f));
		assertEquals(unknown, orientation(high, 0, 1.5f));
	}

	private int Shakes = 0;

	private Shaker shaker(int sensitivity) {
		Shaker shaker = new Shaker(new SensorEventManager(App));
		Shakes = 0;
		shaker.startListening(new Shaker.ShakeEventListener() {
			public void onShake() {
				Shakes++;
			}
		}, sensitivity);
		for (int i = 0; i < 4; i++)
			send(Accelerometer, FACE_UP);
		return shaker;
	}

	/** Sends a reading 150 ms after the last one. */
	private void jolt(float z) throws InterruptedException {
		Thread.sleep(150);
		send(Accelerometer, 0, 0, z);
	}

	@Test
	public void shakerCountsConsecutiveFastReadings() throws Exception {
		Shaker shaker = shaker(Configuration.SENSE_LOW);
		// Measured from the previous reading, the low run changes by 30, 30 and 30 and fires on
		// the third; the normal run below changes by 30, 0 and 30 and does not fire.
		jolt(G + 30);
		jolt(G);
		assertEquals(0, Shakes);
		jolt(G + 30);
		assertEquals(1, Shakes);
		// Stopping before the next shaker() keeps the old Shaker from adding to Shakes, which both
		// listeners would share.
		shaker.stopListening();

		shaker = shaker(Configuration.SENSE_NORMAL);
		jolt(G + 30);
		jolt(G + 30);
		jolt(G);
		assertEquals(0, Shakes);
		shaker.stopListening();
	}

	private long Moved = 0;

	private Mover mover(int sensitivity) {
		Mover mover = new Mover(new SensorEventManager(App));
		Moved = 0;
		mover.startListening(new Mover.MoveEventListener() {
			public void onMove(long duration) {
				Moved = duration;
			}
		}, sensitivity);
		return mover;
	}

	@Test
	public void moverSettlesForASecondThenFiresAboveItsThreshold() throws Exception {
		Mover mover = mover(Configuration.SENSE_HIGH);
		send(Accelerometer, FACE_UP);
		// (10, 10, 30) has a magnitude of about 33, far above gravity, yet sent right after the
		// first reading it reports nothing.
		send(Accelerometer, 10, 10, 30);
		assertEquals(0, Moved);
		mover.stopListening();

		for (int sensitivity : new int[] { Configuration.SENSE_NORMAL, Configuration.SENSE_HIGH }) {
			mover = mover(sensitivity);
			for (int i = 0; i < 20; i++) {
				send(Accelerometer, FACE_UP);
				Thread.sleep(60);
			}
			assertEquals(0, Moved);
			// settled near gravity, this reading is about 3 off it
			send(Accelerometer, 1.5f, 1.5f, G);
			mover.stopListening();
			// The same offset stays below normal's threshold and passes high's; high reports at
			// least 1000 ms, which the roughly 1.2 s of twenty readings 60 ms apart allows.
			if (sensitivity == Configuration.SENSE_NORMAL)
				assertEquals(0, Moved);
			else
				assertTrue(Moved >= 1000);
		}
	}
}
