/*
 * Connects a Shaker to the service handler for shake mode. start registers with the Shaker only
 * when the service is enabled and the mode is MODE_SHAKE, and the ShakeListening flag tracks that
 * registration so stop unregisters only when it is live.
 */
package org.calrifen.flip4silence;

import android.os.Message;
import android.util.Log;

/**
 * While active, waits for one shake, then sends MSG_SILENCE_RINGER and stops listening.
 */
public class ShakeSilencer implements Shaker.ShakeEventListener
{

	// try change this if you want other logcat output ;-)
	private static final String Name = "Flip4SilenceShakeSilencer";
	
	
	private SilenceService.MessageHandler Handler = null;
	private Configuration Config = null;
	private Shaker ShakeMgr = null;
	private boolean ShakeListening = false;
	
	
	public ShakeSilencer(Configuration config,
					     SilenceService.MessageHandler handler,
					     Shaker s)
	throws NullPointerException
	{
		if(null == config)
		{
			throw(new NullPointerException("Configuration can't be null!"));
		}
		
		if(null == handler)
		{
			throw(new NullPointerException("Handler can't be null!"));
		}
		
		if(null == s)
		{
			throw(new NullPointerException("Shaker can't be null!"));
		}
		
		Config = config;
		Handler = handler;
		ShakeMgr = s;
	}
	
	
	@Override
	protected void finalize()
	throws Throwable
	{
		super.finalize();
		
		stop();
		
		Config = null;
		Handler = null;
		ShakeMgr = null;
	}
	
	
	public boolean isEnabled()
	{
		return(
				 (Config.isServiceEnabled())
			   &&(Configuration.MODE_SHAKE == Config.getMode())
			  );
	}
	
	
	public void start()
	throws IllegalStateException
	{
		// A disabled silencer makes start a no-op rather than an error.
		if(isEnabled())
		{
			if(ShakeListening)
			{
				throw(new IllegalStateException("We are already listening!"));
			}
			
			// Uses the general sensitivity setting, which selects the Shaker's threshold pair.
			ShakeMgr.startListening(this, Config.getSensitivity());
			ShakeListening = true;
			
			Log.i(Name, "I'm Active!");
		}
	}
	
	
	public void stop()
	{
		if(ShakeListening)
		{
			ShakeMgr.stopListening();
			ShakeListening = false;
		}
	}
	
	
	@Override
	public void onShake()
	{
		ShakeMgr.stopListening();
		// Clearing the flag here matters: without it, a later stop would call Shaker.stopListening
		// again, which throws IllegalStateException once the Shaker is not listening.
		ShakeListening = false;
		Message.obtain(Handler, SilenceService.MSG_SILENCE_RINGER).sendToTarget();
	}
    
}
