package org.calrifen.flip4silence;

import android.media.AudioManager;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Ringer mode and ring volume are captured in the constructor. The restore methods return to that
 * state, not to the state just before silence or soften.
 */
public class PhoneSilencer {
	
	public PhoneSilencer(TelephonyManager telemgr, AudioManager audiomgr, Configuration config, SilenceService.MessageHandler handler)
			throws NullPointerException {
		
		if(telemgr == null)
			throw new NullPointerException("telemgr can't be null!");
		if(audiomgr == null)
			throw new NullPointerException("audiomgr can't be null!");
		if(config == null)
			throw new NullPointerException("config can't be null!");
		if(handler == null)
			throw new NullPointerException("handler can't be null!");
		
		AudioMgr = audiomgr;
		Vibrate = config.isVibrateEnabled();
		ITele = new ITelephonyWrapper(telemgr);
		Handler = handler;
		RestoreRingerMode = AudioMgr.getRingerMode();
		RestoreVolume = AudioMgr.getStreamVolume(AudioManager.STREAM_RING);
		
		Log.i(Name,"Saved RingerMode (" + RestoreRingerMode + ") and RestoreVolume (" + RestoreVolume + ")...");
	}
	
	public boolean isSilenced() { return Silenced; }
	public boolean isSoftened() { return Soften; }
	
	// silence the ringer however it's supposed to happen
	public void silence() {
		// Vibrate is read once in the constructor, so later preference changes do not affect this
		// instance.
		if(Vibrate) {
			// ...try change the ringer mode
			Log.i(Name,"Setting RingerMode to RINGER_MODE_VIBRATE now.");
			AudioMgr.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} else {
			// ...try using the TeleponyService silence method
			Log.i(Name,"Calling the TeleponyService to silence the ringer.");
			if(!ITele.silenceRinger())
				// ...if that didn't work, try set the ringer to RINGER_MODE_SILENT
				AudioMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			// The fake vibration is stopped only on the non-vibrate path.
			Message.obtain(Handler, SilenceService.MSG_STOP_FAKE_VIBRATION).sendToTarget();
		}
		Silenced = true;
	}
	
	// restores the ringer mode if needed
	public void restoreRingerMode() {
		if(Silenced) {
			Log.i(Name,"Restoring previous RingerMode.");
			AudioMgr.setRingerMode(RestoreRingerMode);
			Silenced = false;
		}
	}
	
	// restores the ringer volume, cancles fading if needed
	public void restoreVolume() {
		if(Soften) {
			// The fade thread checks Stop after each sleep, so it ends within about one step. The lock
			// keeps a step that has passed its check from lowering the volume after the restore.
			synchronized(FadeThr) {
				FadeThr.Stop = true; // stops our thread (only if running though...)
				Log.i(Name,"Restoring previous RingVolume ("+RestoreVolume+").");
				AudioMgr.setStreamVolume(AudioManager.STREAM_RING, RestoreVolume, 0);
			}
			Soften = false;
		}
	}
	
	// dimms the ringer volume ever so softly
	public void soften() {
		Soften = true;
		// Integer division rounds down, so volume 7 gives a target of 3.
		final int value = RestoreVolume / 2;
		Log.i(Name,"Moving volume slowly to "+value+" (was "+RestoreVolume+").");
		// One step per 1000 ms. From 7 to 3 the thread sets 6, 5, 4, 3 over four seconds.
		FadeThr.setValues(AudioMgr, RestoreVolume, value, 1000);
		// A Thread can only be started once, and FadeThr is created once per instance. A second
		// soften call throws IllegalThreadStateException.
		FadeThr.start();
	}
	
	private class FadeThread extends Thread {
		public volatile boolean Stop;
		private int To;
		private int Last;
		private long Between;
		private AudioManager AudioMgr;
		public FadeThread() {
			AudioMgr = null;
			Stop = false;
		}
		public void setValues(AudioManager audiomgr, int from, int to, long between) {
			To = to;
			Last = from;
			Between = between;
			AudioMgr = audiomgr;
		}
		@Override
		public void run() {
			Stop = false;
			while(Last > To) {
				try { sleep(Between); } catch(InterruptedException e) { Log.i("FadeThread","Oops, sleep cancled..."); }
				synchronized(this) {
					if(Stop) break;
					// The fade never sets volume 0. With RestoreVolume 1 the target is 0 and the
					// volume stays at 1.
					if(--Last == 0) break;
					AudioMgr.setStreamVolume(AudioManager.STREAM_RING, Last, 0);
				}
			}
		}
	};
	
	private FadeThread FadeThr = new FadeThread();
	private static final String Name = "PhoneSilencer";
	private ITelephonyWrapper ITele = null;
	private AudioManager AudioMgr = null;
	private SilenceService.MessageHandler Handler = null;
	private int RestoreRingerMode = AudioManager.RINGER_MODE_NORMAL;
	private int RestoreVolume = 0;
	private boolean Silenced = false;
	private boolean Soften = false;
	private boolean Vibrate = false;
}
