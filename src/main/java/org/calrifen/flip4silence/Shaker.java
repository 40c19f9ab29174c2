/*
 * Turns accelerometer readings into shake events for one ShakeEventListener at a time.
 * startListening resets the history, picks a speed and count threshold from the sensitivity and
 * registers with the SensorEventManager. After the first few samples are skipped, each
 * accelerometer sample is compared with the last accepted one, and enough consecutive fast changes
 * call onShake. stopListening unregisters and clears the listener, which also marks the Shaker as
 * idle.
 */
package org.calrifen.flip4silence;

import android.hardware.Sensor;
import android.util.Log;

public class Shaker implements SensorEventManager.SensorListener
{

   // try change this if you want other logcat output ;-)
   private static final String Name = "Flip4SilenceShaker";	
	
	// number of initial accelerometer readings to skip
	private static final int OmitNumValues = 3;
	
	
	private SensorEventManager SensorEvMgr = null;
	private ShakeEventListener ShakeListener = null;
	private int ThresholdSpeed = 0;
	private int ThresholdCount = 0;
	private long LastUpdateTime = 0;
	private float[] Last = null;
	private int Counter = 0;
	private int OmittedNumValues = 0;
	
	
	public Shaker(SensorEventManager sem)
	throws NullPointerException
	{
      if(null == sem)
      {
         throw(new NullPointerException("SensorEventManager is required!"));
      }
      
      SensorEvMgr = sem;
	}
	

   @Override
   public void onSensorChanged(int sensortype, float[] values)
   {
      if(sensortype == Sensor.TYPE_ACCELEROMETER)
      {
    	  // The first OmitNumValues accelerometer readings after each startListening are dropped
    	  // before any comparison.
    	  if(OmittedNumValues < OmitNumValues)
    	  {
    		  ++OmittedNumValues;
    	  }
    	  else
    	  {
	         long currentTime = System.currentTimeMillis();
	         long diffTime = (currentTime - LastUpdateTime);
	         // Samples arriving within 100 ms of the last accepted one are discarded without
	         // updating Last or the counter.
	         if(diffTime > 100)
	         {
	            LastUpdateTime = currentTime;
	            // This is the change in the sum of the three axes, scaled by elapsed time: a sum
	            // going from 9.8 to 12.8 over 200 ms gives 3.0 / 200 * 10000 = 150, below every
	            // threshold.
	            float speed = Math.abs(values[0]+values[1]+values[2]-Last[0]-Last[1]-Last[2]) / diffTime * 10000;
	            if(speed > ThresholdSpeed)
	            {
	            	++Counter;
	            	// Counter counts consecutive fast samples and is reset by any slow one; with
	            	// the default settings, two fast samples in a row fire onShake.
	            	if(Counter >= ThresholdCount)
	            	{
	            		if(null != ShakeListener)
	            		{
	            			ShakeListener.onShake();
	            		}
	            		else
	            		{
	            			Log.e(Name, "Oops, ShakeListener shoudn't be null...");
	            		}
	            	}
	            }
	            else
	            {
	            	Counter = 0;
	            }
	            
	            Last = values;
	         }
	      }
      }
   }
   

	@Override
	protected void finalize()
	throws Throwable
	{
      super.finalize();

      if(null != ShakeListener)
      {
         stopListening();
      }
	}
	
	
	public void startListening(ShakeEventListener listener, int sensitivity)
	throws IllegalStateException, NullPointerException
	{
      if(null != ShakeListener)
      {
         throw(new IllegalStateException("We are already listening!"));
      }
      
      if(null == listener)
      {
         throw(new NullPointerException("listener can't be null!"));
      }
      
      // Resets the history, so the comparison starts from zero values rather than from readings of
      // an earlier session.
      LastUpdateTime = -1;
      Last = new float[3];
      Last[0] = 0;
      Last[1] = 0;
      Last[2] = 0;
      Counter = 0;
      OmittedNumValues = 0;
      
      // SENSE_LOW, SENSE_HIGH, anything else = normal sensitivity
      switch(sensitivity)
      {
		case Configuration.SENSE_LOW:
	        ThresholdSpeed = 1100;
	        ThresholdCount = 3;
			break;
			
		case Configuration.SENSE_HIGH:
	        ThresholdSpeed = 500;
	        ThresholdCount = 2;
			break;
			
		default:
	        ThresholdSpeed = 800;
	        ThresholdCount = 2;
      }
      
      ShakeListener = listener;
      SensorEvMgr.registerListener(this);
	}
   
	
	public void stopListening()
	throws IllegalStateException
	{
      if(null == ShakeListener)
      {
         throw(new IllegalStateException("We are not listening right now!"));
      }

      SensorEvMgr.unregisterListener(this);
      ShakeListener = null;
	}

	
	public interface ShakeEventListener
	{
		public void onShake();
	}
	
}
