/*
 * Turns accelerometer and magnetic field readings from a SensorEventManager into a coarse
 * orientation (ON_SCREEN, ON_BATTERY or UNKNOWN) and reports each result to a single
 * FlipEventListener. startListening allocates fresh buffers, picks thresholds for the given
 * sensitivity, sets the listener and registers; stopListening unregisters and clears the listener,
 * whose being non-null is the listening flag. After a start, the first few evaluating readings are
 * skipped. After that, each magnetic or other non-accelerometer reading builds a rotation matrix
 * from the latest gravity and magnet arrays and classifies its pitch and roll.
 */
package org.calrifen.flip4silence;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

public class Flipper implements SensorEventManager.SensorListener {

	public static final int ORIENTATION_UNKNOWN = 0;
	public static final int ORIENTATION_ON_SCREEN = 1;
	public static final int ORIENTATION_ON_BATTERY = 2;
	private SensorEventManager SensorEvMgr = null;
	private FlipEventListener FlipListener = null;
	/**
	 * These four arrays are null until startListening allocates them, so readings must not arrive
	 * before a start.
	 */
	private float[] Tilt = null;
	private float[] Matrix = null;
	private float[] Gravity = null;
	private float[] Magnet = null;
	private float[] ThresholdY = { 0.0f, 0.0f };
	private float[] ThresholdZOnScreen = { 0.0f, 0.0f };
	private float[] ThresholdZOnBattery = { 0.0f, 0.0f };
	/**
	 * Counts the skipped readings since the last start, up to OmitNumValues.
	 */
	private int OmittedNumValues = 0;
	private static final int OmitNumValues = 3; // number of initial readings skipped after starting
	private static final String Name = "Flip4SilenceFlipper";
	
	public interface FlipEventListener {
		/*
		 * Gets called for every processed sensor reading. The orientation
		 * value indicates the orientation the phone is currently in.
		 */
		public void onFlip(int orientation);
	}
	
	public Flipper(SensorEventManager sem) throws NullPointerException {
		if(sem == null)
			throw new NullPointerException("SensorEventManager is required!");
		SensorEvMgr = sem;
	}
	
	@Override
	public void onSensorChanged(int sensortype, float[] values) {
		switch(sensortype) {
		case Sensor.TYPE_ACCELEROMETER:
			// Keeps the array reference as passed in; accelerometer readings only update Gravity
			// and never trigger an evaluation.
			Gravity = values;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			Magnet = values;
		// A magnetic reading falls into the default branch, so every magnetic (or any other type
		// of) reading evaluates the orientation with the latest Gravity.
		default: // fall through on purpose...
			// Only readings that reach this branch count toward the skip, so accelerometer
			// readings never use up the three skipped values.
			if(OmittedNumValues < OmitNumValues)
				OmittedNumValues++;
			else {
				// When no rotation matrix can be computed, the reading is dropped and the listener
				// is not called.
				if(!SensorManager.getRotationMatrix(Matrix, null, Gravity, Magnet))
					Log.i(Name, "getRotationMatrix was not successfull... skipping!");
				else {
					// Orientation : [0] is azimuth, [1] is pitch and [2] is roll.
					if(FlipListener != null)
						FlipListener.onFlip(processValues(SensorManager.getOrientation(Matrix, Tilt)));
					else
						Log.e(Name, "Oops, the FlipListener isn't set...");
				}
			}
			break;
		}
	}
	
	/**
	 * values[1] is pitch and values[2] is roll in radians; pitch must lie strictly inside
	 * ±ThresholdY. With normal thresholds: pitch 0.1 and roll 3.0 (beyond 2.705) gives ON_SCREEN,
	 * roll 0.2 (inside ±0.435) gives ON_BATTERY, and roll 1.5 gives UNKNOWN.
	 */
	private int processValues(float[] values) {
		final float z = values[2];
		final float y = values[1];
		if(y < ThresholdY[0] && y > ThresholdY[1]) {
			if(z < ThresholdZOnScreen[0] || z > ThresholdZOnScreen[1])
				return ORIENTATION_ON_SCREEN;
			if(z < ThresholdZOnBattery[0] && z > ThresholdZOnBattery[1])
				return ORIENTATION_ON_BATTERY;
		}
		return ORIENTATION_UNKNOWN;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(FlipListener != null)
			stopListening();
	}
	
	/*
	 * Register on the SensorEventManager and listen for orientation changes.
	 * The listener gets called for every processed reading until stopListening is called.
	 */
	public void startListening(FlipEventListener listener, int sensitivity) throws IllegalStateException, NullPointerException {
		if(FlipListener != null)
			throw new IllegalStateException("We are already listening!");
		if(listener == null)
			throw new NullPointerException("listener can't be null!");
		Tilt = new float[]{ 0, 0, 0 };
		Matrix = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		Gravity = new float[]{ 0, 0, 0 };
		Magnet = new float[]{ 0, 0, 0 };
		
		OmittedNumValues = 0;
		
		// Low narrows the pitch and battery windows to ±0.35 and needs roll beyond ±2.793, while
		// high widens them to ±0.524 and ±2.618; any other value gets the normal set.
		switch(sensitivity) {
		case Configuration.SENSE_LOW:
			ThresholdY[0] = 0.35f;
			ThresholdY[1] = -0.35f;
			ThresholdZOnScreen[0] = -2.793f;
			ThresholdZOnScreen[1] = 2.793f;
			ThresholdZOnBattery[0] = 0.35f;
			ThresholdZOnBattery[1] = -0.35f;
			break;
		case Configuration.SENSE_HIGH:
			ThresholdY[0] = 0.524f;
			ThresholdY[1] = -0.524f;
			ThresholdZOnScreen[0] = -2.618f;
			ThresholdZOnScreen[1] = 2.618f;
			ThresholdZOnBattery[0] = 0.524f;
			ThresholdZOnBattery[1] = -0.524f;
			break;
		default:
			ThresholdY[0] = 0.435f;
			ThresholdY[1] = -0.435f;
			ThresholdZOnScreen[0] = -2.705f;
			ThresholdZOnScreen[1] = 2.705f;
			ThresholdZOnBattery[0] = 0.435f;
			ThresholdZOnBattery[1] = -0.435f;
			break;
		}
		
		// The listener is set before registering, so the first callback already finds it.
		FlipListener = listener;
		SensorEvMgr.registerListener(this);
	}
	
	/*
	 * Unregister from the SensorEventManager
	 */
	public void stopListening() {
		// Throws when not listening; finalize only calls this when a listener is set.
		if(FlipListener == null)
			throw new IllegalStateException("We are not listening!");
		SensorEvMgr.unregisterListener(this);
		FlipListener = null;
	}
}
