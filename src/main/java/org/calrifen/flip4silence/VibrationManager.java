package org.calrifen.flip4silence;

import android.os.SystemClock;
import android.os.Vibrator;

public class VibrationManager 
{
	/**
	 * Volatile so a sleeping vibration thread sees that a restart has replaced it.
	 */
	private volatile VibroThread VibroThr = null;
	Vibrator Vibro = null;
	/**
	 * Volatile so the vibration thread sees the stop request made from another thread.
	 */
	volatile boolean ContinueVibrate = true;
	
	private static final int VibrateLength = 1000;
	private static final int VibratePause = 1000;
	
	/**
	 * No delay, then buzzes of 100, 100 and 200 ms separated by 300 ms pauses. A repeat index of
	 * -1 plays it once.
	 */
	private static final long[] NotifyPattern = {0, 100, 300, 100, 300, 200};
	
	public VibrationManager(Vibrator vibro) throws NullPointerException
	{
		if(vibro == null)
		{
			throw new NullPointerException("Vibrator can't be null!");
		}
		Vibro = vibro;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		stopFakeRingerVibration();
	}
	
	public void doNotify()
	{
		Vibro.vibrate(NotifyPattern, -1);
	}

	public void startFakeRingerVibration()
	{
		// Does nothing if a vibration thread is already running.
		if(VibroThr == null)
		{
			ContinueVibrate = true;
			VibroThr = new VibroThread();
			VibroThr.start();
		}
	}
	
	public void stopFakeRingerVibration()
	{
		if(VibroThr != null)
		{
			ContinueVibrate = false;
			Vibro.cancel();
			VibroThr = null;
		}
	}
		
	private class VibroThread extends Thread
	{
		public void run()
		{				
			// A thread that stop has replaced ends when it wakes, even if a restart set the flag again.
			while(ContinueVibrate && VibroThr == this)
			{
				Vibro.vibrate(VibrateLength);
				// Sleeps 2000 ms, covering the 1000 ms buzz plus a 1000 ms pause.
				SystemClock.sleep(VibrateLength + VibratePause);
			}				
		}
	}
}
