package org.calrifen.flip4silence;

import android.os.Message;
import android.util.Log;

/**
 * Sends MSG_SILENCE_RINGER to the service handler when a silencing flip is seen. It unregisters
 * first, so at most one message is sent per start().
 */
public class FlipSilencer implements Flipper.FlipEventListener {

	private Configuration Config = null;
	private Flipper FlipMgr = null;
	private SilenceService.MessageHandler Handler = null;
	private boolean FlipListening = false;
	private int PreviousOrientation = 0;
	
	private static final String Name = "Flip4SilenceFlipSilencer";
	
	public FlipSilencer(Configuration config, SilenceService.MessageHandler handler, Flipper flipper) {
		if(config == null)
			throw new NullPointerException("Configuration can't be null!");
		if(flipper == null)
			throw new NullPointerException("Flipper can't be null!");
		if(handler == null)
			throw new NullPointerException("Handler can't be null!");
		Config = config;
		Handler = handler;
		FlipMgr = flipper;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stop();
		Config = null;
		Handler = null;
		FlipMgr = null;
	}
	
	public boolean isEnabled() {
		// Shake mode turns flip detection off even while the service is enabled.
		return (Config.isServiceEnabled() && Config.getMode() != Configuration.MODE_SHAKE);
	}
	
	/**
	 * Does nothing when disabled. Calling it again while listening throws.
	 */
	public void start() throws IllegalStateException {
		if(isEnabled()) {
			if(FlipListening)
				throw new IllegalStateException("We are already listening!");
			
			// Reset so flip mode only compares orientations seen since this start.
			PreviousOrientation = Flipper.ORIENTATION_UNKNOWN;
			FlipMgr.startListening(this, Config.getSensitivity());
			FlipListening = true;
			
			Log.i(Name, "I'm Active!");
		}
	}
	
	public void stop() {
		unregisterListener();
	}
	
	private void unregisterListener() {
		if(FlipListening) {
			FlipMgr.stopListening();
			FlipListening = false;
		}
	}
	
	@Override
	public void onFlip(int orientation) {
		final int Mode = Config.getMode();
		if(Mode == Configuration.MODE_DISPLAY) {
			// Only silence, if the user flips the phone onto the display.
			if(orientation == Flipper.ORIENTATION_ON_SCREEN) {
				unregisterListener();
				Log.i(Name, "Phone got flipped onto the screen!");
				Message.obtain(Handler, SilenceService.MSG_SILENCE_RINGER).sendToTarget();
			}
		} else if(Mode == Configuration.MODE_FLIP) {
			// Flip mode needs a known first orientation, then a different known one. Unknown
			// readings are ignored in both steps. For example, on battery followed by on screen
			// triggers.
			if(PreviousOrientation != Flipper.ORIENTATION_UNKNOWN) {
				if(orientation != Flipper.ORIENTATION_UNKNOWN && orientation != PreviousOrientation) {
					unregisterListener();
					Log.i(Name, "Phone got flipped!");
					Message.obtain(Handler, SilenceService.MSG_SILENCE_RINGER).sendToTarget();
				}
			} else { // PreviousOrientation = ORIENTATION_UNKNOWN
				if(orientation != Flipper.ORIENTATION_UNKNOWN)
					PreviousOrientation = orientation;
			}
						
		}
	}
}
