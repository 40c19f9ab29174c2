/*
 * Detects movement from accelerometer readings and reports it, with the time elapsed since the
 * first reading, to a single MoveEventListener. startListening resets the start time and the
 * filter, picks a threshold for the sensitivity and registers. Each reading updates a low-pass
 * estimate per axis and sums the absolute differences between the raw values and that estimate.
 * Once a second has passed since the first reading, each reading whose sum exceeds the threshold
 * calls onMove.
 */
package org.calrifen.flip4silence;

import android.hardware.Sensor;
import android.util.Log;

public class Mover implements SensorEventManager.SensorListener  {
	
	private SensorEventManager SensorEvMgr = null;
	private MoveEventListener Listener = null;
	private float[] LastValues = null;
	/**
	 * Zero means no accelerometer reading yet since the last start; the first reading sets it to
	 * the current time.
	 */
	private long Start = 0;
	private int Threshold = 0;
	private static final String Name = "Flip4SilenceMover";
	/**
	 * Weight of the new reading in the low-pass filter; the old estimate keeps 0.85.
	 */
	private static final float Factor = 0.15f;
	
	public interface MoveEventListener {
		public void onMove(long duration);
	}
	
	public Mover(SensorEventManager sem) throws NullPointerException {
		if(sem == null)
			throw new NullPointerException("SensorEventManager can't be null!");
		SensorEvMgr = sem;
	}
	
	@Override
	public void onSensorChanged(int sensortype, float[] values) {
		if(sensortype == Sensor.TYPE_ACCELEROMETER) {
			/*
			 * Find the difference between the accelerometer
			 * results and not Earth's gravity. Should equal
			 * zero when device is at rest.
			 */
			Start = Start == 0 ? System.currentTimeMillis() : Start;
			// Because LastValues start at zero, early sums are large even at rest; for example, a
			// reading of 9.8 on one axis moves the estimate from 0 to 1.47, leaving a difference
			// of 8.33.
			LastValues[0] = values[0] * Factor + LastValues[0] * (1 - Factor);
			LastValues[1] = values[1] * Factor + LastValues[1] * (1 - Factor);
			LastValues[2] = values[2] * Factor + LastValues[2] * (1 - Factor);
			final float value = Math.abs(values[0] - LastValues[0]) 
					+ Math.abs(values[1] - LastValues[1]) 
					+ Math.abs(values[2] - LastValues[2]);
			// Readings within the first 1000 ms after Start only feed the filter and never report
			// a move.
			if(Start + 1000 <= System.currentTimeMillis()) {
				if(value > Threshold) {
					if(Listener != null)
						Listener.onMove(System.currentTimeMillis() - Start);
					else
						Log.i(Name, "Oops, Listener shoudn't be null...");
				}
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		if(Listener != null)
			SensorEvMgr.unregisterListener(this);
		Listener = null;
	}
	
	/**
	 * There is no check for an existing listener: a second call resets the filter and start time
	 * and registers again.
	 */
	public void startListening(MoveEventListener listener, int sensitivity) throws NullPointerException, IllegalStateException {
		if(listener == null)
			throw new NullPointerException("listener can't be null!");
		
		Start = 0;
		LastValues = new float[]{ 0.0f, 0.0f, 0.0f };
		
		// A lower threshold makes a move easier to report: high uses 2, low uses 8, and any other
		// value uses 5.
		switch(sensitivity) {
		case Configuration.SENSE_LOW:
			Threshold = 8;
			break;
		case Configuration.SENSE_HIGH:
			Threshold = 2;
			break;
		default:
			Threshold = 5;
			break;
		}
		
		Listener = listener;
		SensorEvMgr.registerListener(this);
	}
	
	/**
	 * Throws when not listening; finalize unregisters only when a listener is set.
	 */
	public void stopListening() {
		if(Listener == null)
			throw new IllegalStateException("we are not listening!");
		SensorEvMgr.unregisterListener(this);
		Listener = null;
	}
	
}
