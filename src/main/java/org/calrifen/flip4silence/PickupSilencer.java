/*
 * Drives a two-stage gesture check and reports the results as messages to the SilenceService
 * handler. start registers with the Flipper only when isEnabled holds. The first orientation
 * report either arms the Mover or, for an unknown orientation, may ask the handler for a fake
 * vibration, and the Flipper is dropped in both cases. A later move ends Mover listening and sends
 * MSG_SOFTEN_RINGER.
 */
package org.calrifen.flip4silence;

import android.media.AudioManager;
import android.os.Message;
import android.util.Log;

public class PickupSilencer implements Mover.MoveEventListener,
									   Flipper.FlipEventListener
{


	// try change this if you want other logcat output ;-)
	private static final String Name = "Flip4SilencePickupSilencer";


	private SilenceService.MessageHandler Handler = null;
	private Configuration Config = null;
	private AudioManager AudioMgr = null;	
	private Flipper FlipMgr = null;
	private Mover MoveMgr = null;
	/**
	 * Set true by each start; the first onFlip clears it, so only the first orientation report
	 * after a start is acted on.
	 */
	private boolean FirstFlipEvent = true;
	/**
	 * These flags are true while this object is registered at the Flipper or the Mover; start
	 * throws if either is set, and stop unregisters only what they mark as live.
	 */
	private boolean FlipListening = false;
	private boolean MoveListening = false;
	
	
	public PickupSilencer(Configuration conf,
						  SilenceService.MessageHandler handler,
						  AudioManager am,
						  Flipper f,
						  Mover m)
	throws NullPointerException
	{
		if(null == conf)
		{
			throw(new NullPointerException("Configuration can't be null!"));
		}
		
		if(null == handler)
		{
			throw(new NullPointerException("Handler can't be null!"));
		}
		
		if(null == am)
		{
			throw(new NullPointerException("AudioManager can't be null!"));
		}
		
		if(null == f)
		{
			throw(new NullPointerException("Flipper can't be null!"));
		}
		
		if(null == m)
		{
			throw(new NullPointerException("Mover can't be null!"));
		}
		
		Config = conf;
		Handler = handler;
		AudioMgr = am;
		FlipMgr = f;
		MoveMgr = m;
	}
	
	
	@Override
	protected void finalize()
	throws Throwable
	{
		super.finalize();
		
		stop();
		
		Config = null;
		Handler = null;
		AudioMgr = null;
		FlipMgr = null;
		MoveMgr = null;
	}
	
	
	public boolean isEnabled()
	{
		// This is the ringer's vibrate setting; with VIBRATE_SETTING_ON, isEnabled returns false
		// even when pickup is enabled in the configuration.
		int vibro = AudioMgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		return((Config.isPickupEnabled())&&
			   (
			    (AudioManager.VIBRATE_SETTING_OFF == vibro)||
			    (AudioManager.VIBRATE_SETTING_ONLY_SILENT == vibro)
			   ));
	}
	
	
	public void start()
	throws IllegalStateException
	{
		// When not enabled, start returns without registering anything and without an error.
		if(isEnabled())
		{
			if(FlipListening)
			{
				throw(new IllegalStateException("We are already listening at the Flipper!"));
			}
			
			if(MoveListening)
			{
				throw(new IllegalStateException("We are already listening at the Mover!"));
			}
		
			FirstFlipEvent = true;
				
			// The Flipper uses the pickup sensitivity, while the Mover later uses the general
			// sensitivity.
			FlipMgr.startListening(this, Config.getPickupSensitivity());
			FlipListening = true;
			Log.i(Name, "I'm Active!");
		}
	}
	
	
	public void stop()
	{
		// The fake vibration is stopped on every stop, even when neither listener was active.
		Message.obtain(Handler, SilenceService.MSG_STOP_FAKE_VIBRATION).sendToTarget();
		
		if(FlipListening)
		{
			FlipMgr.stopListening();
			FlipListening = false;
		}

		if(MoveListening)
		{
			MoveMgr.stopListening();
			MoveListening = false;
		}
	}
	
	
	@Override
	public void onFlip(int orientation) 
	{
		if(FirstFlipEvent)
		{
			FirstFlipEvent = false;
			
			
			// A known orientation arms the Mover; an unknown one ends this pickup attempt.
			if(Flipper.ORIENTATION_UNKNOWN != orientation)
			{
				MoveMgr.startListening(this, Config.getSensitivity());
				MoveListening = true;
				Log.i(Name, "Yea, we are flat on a table, waiting for move...");
			}
			else
			{
				Log.i(Name, "Sorry, no pickup action this time...");
				
				if(Config.isFakePickUpVibrationActive())
				{
					Log.i(Name, "... but as fake vibro is on vibrate instead!");
					Message.obtain(Handler, SilenceService.MSG_START_FAKE_VIBRATION).sendToTarget();
				}
			}
			
			
			// Reached on both branches, so the Flipper is unregistered after the first report
			// whatever the orientation was.
			FlipMgr.stopListening();
			FlipListening = false;
		}
	}
	
	
	@Override
	public void onMove(long after)
	{
		// Stop before notifying, so a single move sends MSG_SOFTEN_RINGER only once.
		MoveMgr.stopListening();
		MoveListening = false;
		Message.obtain(Handler, SilenceService.MSG_SOFTEN_RINGER).sendToTarget();
		Log.i(Name, "Got moved, fading ringer now...");
	}
    
}
