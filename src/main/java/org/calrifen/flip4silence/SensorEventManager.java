/*
 * Shares one accelerometer and one magnetic-field subscription among any number of SensorListener
 * objects. Registering the first listener takes a partial wake lock and registers both sensors at
 * the fastest rate; removing the last listener undoes both. Each sensor event goes to every
 * listener with the sensor type and a copy of its values. Construction fails with
 * NullPointerException if either sensor is absent.
 */
package org.calrifen.flip4silence;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class SensorEventManager implements SensorEventListener
{
	
	private SensorManager SensorMgr = null;
	private PowerManager PowerMgr = null;
	private Sensor Accelerometer = null;
	private Sensor MagneticFieldSensor = null;
	private PowerManager.WakeLock Wakelock = null;
	/**
	 * Copy-on-write, so a listener may unregister from inside its own callback, as Shaker does
	 * when a shake fires, while onSensorChanged iterates over a snapshot.
	 */
	private CopyOnWriteArrayList<SensorListener> ListenerList = null;
	
	
	public SensorEventManager(Context context)
	throws NullPointerException
	{
		if(null == context)
		{
			throw(new NullPointerException("context can't be null!"));
		}
		
		SensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		PowerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Created here but held only while at least one listener is registered, keeping the CPU
		// awake so events keep arriving.
		Wakelock = PowerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SensorLock");
		if(null == SensorMgr)
		{
			throw(new NullPointerException("Unable to get SensorManager instance from system!"));
		}
		
		Accelerometer = SensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		MagneticFieldSensor = SensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if(null == Accelerometer)
		{
			throw(new NullPointerException("Unable to receive the Accelerometer!"));
		}
		if(null == MagneticFieldSensor)
		{
			throw(new NullPointerException("Unable to receive the MagneticFieldSensor!"));
		}

		ListenerList = new CopyOnWriteArrayList<SensorListener>();
	}

	
	@Override
	protected void finalize()
	throws Throwable
	{
		super.finalize();

		ListenerList.clear();
		SensorMgr.unregisterListener(this);
	}
	
	
	public void registerListener(SensorListener listener)
	throws NullPointerException, IllegalStateException
	{
		if(listener == null)
		{
			throw(new NullPointerException("listener to register can't be null!"));
		}
		
		// Keeping each listener in the list once makes the size and isEmpty checks count distinct
		// listeners, so acquire and release stay paired.
		if(ListenerList.contains(listener))
		{
			throw(new IllegalStateException("listerner is already registered!"));
		}
		
		ListenerList.add(listener);
		
		// A size of 1 right after the add means this was the first listener.
		if(1 == ListenerList.size())
		{
			Wakelock.acquire();
			SensorMgr.registerListener(this, Accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			SensorMgr.registerListener(this, MagneticFieldSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	
	public void unregisterListener(SensorListener listener)
	throws NullPointerException, IllegalStateException
	{
		if(listener == null)
		{
			throw(new NullPointerException("listener to unregister can't be null!"));
		}
		
		if(!ListenerList.contains(listener))
		{
			throw(new IllegalStateException("listener isn't registered!"));
		}
		
		ListenerList.remove(listener);
		
		if(ListenerList.isEmpty())
		{
			SensorMgr.unregisterListener(this);
			Wakelock.release();
		}
	}
	
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

		
	@Override
	public void onSensorChanged(SensorEvent event)	
	{
		// Cloned once per event; every listener in this pass receives the same copied array.
		float[] values = event.values.clone();
		
		for(SensorListener listener : ListenerList)
		{
			listener.onSensorChanged(event.sensor.getType(), values);
		}
	}
	

	public interface SensorListener
	{
		public void onSensorChanged(int sensortype, float[] values);
	}
	
}
