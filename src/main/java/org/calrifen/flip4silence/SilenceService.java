/*
 * Background service that lives for a single incoming call. onCreate checks that the phone is
 * ringing, builds the silencer, sensor manager, vibration manager and the three gesture silencers,
 * and then subscribes to call-state changes. Ringing starts the gesture silencers, which report
 * back through MessageHandler to soften or silence the ringer or to run a fake vibration.
 * Answering the call or returning to idle stops them, and idle also restores the ringer and volume
 * and can play a notification sound or vibration. The service then stops itself, and onDestroy
 * undoes everything that onCreate managed to set up.
 */
package org.calrifen.flip4silence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SilenceService extends Service
{
	private static final String ServiceName = "Flip4SilenceService";
	/**
	 * Static flag set in onCreate and cleared in onDestroy. It is package visible so other classes
	 * can check whether an instance exists.
	 */
	static boolean Running = false;
	
	private Configuration Config = null;
	private SensorEventManager SensorEvMgr = null;
	private VibrationManager VibroMgr = null;
	private TelephonyManager TeleMgr = null;
	private PhoneSilencer Silencer = null;
	private AudioManager AudioMgr = null;
	private FlipSilencer FlipSilencer = null;
	private ShakeSilencer ShakeSilencer = null;
	private PickupSilencer PickupSilencer = null;
	
	/**
	 * Set on the first ringing event and never cleared, so this instance starts the silencers at
	 * most once.
	 */
	private boolean CallInProgress = false;
	private MessageHandler Handler = null;
	/**
	 * Cleared in onDestroy so messages still queued after teardown do nothing instead of using the
	 * nulled managers.
	 */
	private boolean HandleMessages = true;
	
	/**
	 * Message codes the silencers send to MessageHandler. Any other value is only logged.
	 */
	public static final int MSG_SOFTEN_RINGER = 0;
	public static final int MSG_SILENCE_RINGER = 1;
	public static final int MSG_START_FAKE_VIBRATION = 2;
	public static final int MSG_STOP_FAKE_VIBRATION = 3;	
	
	private final PhoneStateListener StateListener = new PhoneStateListener()
	{
		
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			
			if(state == TelephonyManager.CALL_STATE_IDLE)
			{					
				VibroMgr.stopFakeRingerVibration();
						
				FlipSilencer.stop();
				ShakeSilencer.stop();
				PickupSilencer.stop();
				
				// The ringer is restored only if it was changed. Otherwise the service just stops.
				if(Silencer.isSilenced() || Silencer.isSoftened())
				{
					Log.i(ServiceName, "Phone is now in IDLE state... going to previous ringer mode after a short sleep...");
					
					try
					{
						// Waits 1.5 s before putting the old ringer mode and volume back. An
						// interruption is logged and the restore still runs.
						Thread.sleep(1500);
					}
					catch(InterruptedException e)
					{
						Log.e(ServiceName, "Sleep call interrupted!");
					}
					
					Silencer.restoreRingerMode();
					Silencer.restoreVolume();
					
					if(Config.isNotificationSoundEnabled())
					{
						Uri ringuri = Config.getNotificationSoundUri();
						if(ringuri != null)
						{
							Log.i(ServiceName, "Playing ringtone...");
							Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), ringuri);
							if(ring != null)
							{
								ring.setStreamType(AudioManager.STREAM_NOTIFICATION);
								ring.play();
							}
							else
							{
								Log.e(ServiceName, "Failed to play \"" + ringuri + "\" - got a nullpointer!");
							}
						}
					}
					
					if(Config.isNotificationVibrateEnabled())
					{
						VibroMgr.doNotify();
					}					
					// stopSelf leads to onDestroy, which restores the ringer and volume again and
					// stops the silencers once more.
					stopSelf();
				}
				else
				{
					Log.i(ServiceName, "No call previously silenced or softened, nothing to be done.");
					stopSelf();
				}
			}
			else if(state == TelephonyManager.CALL_STATE_RINGING)
			{
				// A second ringing event during the same service life is ignored, so the silencers
				// are not restarted.
				if(CallInProgress)
				{
					Log.i(ServiceName, "Looks like there is allready a call in progress - dunno what to do with more than one call at a time...");
					return;
				}
				
				CallInProgress = true;
				
				Log.i(ServiceName, "Phone is now in RINGING state, activating sensors.");
				
				String mode = "N/A";
				// Values other than the three modes are logged as "N/A". This switch only logs and
				// does not pick a silencer.
				switch(Config.getMode())
				{
					case Configuration.MODE_DISPLAY:
						mode = "display"; 
					break;
					case Configuration.MODE_FLIP:
						mode = "flip";
					break;
					case Configuration.MODE_SHAKE:
						mode = "shake";
					break;
				}				
				Log.i(ServiceName, "Selected mode: " + mode);
				
				String sense = "N/A";
				switch(Config.getSensitivity())
				{
					case Configuration.SENSE_LOW:
						sense = "low"; 
					break;
					case Configuration.SENSE_NORMAL:
						sense = "normal";
					break;
					case Configuration.SENSE_HIGH:
						sense = "high";
					break;
				}				
				Log.i(ServiceName, "Selected sensitivity: " + sense);
				
				if(Config.isPickupEnabled())
				{
					Log.i(ServiceName, "Pick up handling is enabled");
				}
				else
				{
					Log.i(ServiceName, "Pick up handling is disabled");
				}
				
				// All three are started. Whether each one acts depends on its own enabled setting.
				FlipSilencer.start();
				ShakeSilencer.start();
				PickupSilencer.start();
				
			}
			else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				VibroMgr.stopFakeRingerVibration();
				Log.i(ServiceName, "Call accepted");
				
				FlipSilencer.stop();
				ShakeSilencer.stop();
				PickupSilencer.stop();
				
				// An answered call ends the service without an explicit restore here. onDestroy
				// does that restore.
				stopSelf();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set before any early exit, and onDestroy clears it again after stopSelf.
		Running = true;
		
		Config = new Configuration(getApplicationContext());
		
		TeleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		AudioMgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		Vibrator vibro = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		if(TeleMgr == null || AudioMgr == null || vibro == null)
		{
			Log.e(ServiceName, "Unable to get Telephony-/AudioManager or Vibrator! Exit!");
			stopSelf();
			return;
		}
		
		// Created on the service's thread, so handled messages run on that thread's looper.
		Handler = new MessageHandler();
		
		// The service is only meant to start while a call is ringing. In any other state it quits
		// before creating any silencers.
		if(TeleMgr.getCallState() != TelephonyManager.CALL_STATE_RINGING)
		{
			Log.e(ServiceName, "Something went really wrong, the call state isn't ringing... exit!");
			stopSelf();
			return;
		}
		else
		{
			try
			{
				Silencer = new PhoneSilencer(TeleMgr, AudioMgr, Config, Handler);
			}
			catch(RuntimeException e)
			{
				Log.e(ServiceName, "Can't start the Silencer...");
				stopSelf();
				return;				
			}
			
			try
			{
				SensorEvMgr = new SensorEventManager(this);
			}
			catch(NullPointerException e)
			{
				Log.e(ServiceName, "Sorry, your phone doesn't provide an accelerometer and/or magnetic field sensor!");
				stopSelf();
				return;
			}
			
			VibroMgr = new VibrationManager(vibro);
			
			FlipSilencer = new FlipSilencer(Config, Handler, new Flipper(SensorEvMgr));
			ShakeSilencer = new ShakeSilencer(Config, Handler, new Shaker(SensorEvMgr));
			PickupSilencer = new PickupSilencer(Config, Handler, AudioMgr, 
												new Flipper(SensorEvMgr), new Mover(SensorEvMgr));
			
			// If none of the three silencers is enabled, the service quits without listening to
			// the phone.
			if(!FlipSilencer.isEnabled() && !ShakeSilencer.isEnabled()
						&& !PickupSilencer.isEnabled())
			{				
				Log.i(ServiceName, "Oha, nothing to do for me, quit!");
				stopSelf();
				return;
			}
			
			// Android calls a newly registered listener with the current state, which here is
			// ringing, so the silencers are started from that first callback.
			TeleMgr.listen(StateListener, PhoneStateListener.LISTEN_CALL_STATE);		
			Log.i(ServiceName, "Service started and operational!");			
		}
	}
	
	@Override
	public void onDestroy()
	{
		Running = false;
		// Cleared first so no message handled after this point can touch the managers that are
		// released below.
		HandleMessages = false;
		
		if(TeleMgr != null)
		{
			Log.i(ServiceName, "Unregister TelephonyListener...");
			TeleMgr.listen(StateListener, PhoneStateListener.LISTEN_NONE);
		}		
		
		if(VibroMgr != null)
		{
			VibroMgr.stopFakeRingerVibration();
		}
		
		// Every release is null-guarded because onCreate may have stopped before creating some of
		// these objects.
		if(Silencer != null)
		{
			Silencer.restoreRingerMode();
			Silencer.restoreVolume();
		}
		
		if(FlipSilencer != null)
		{
			FlipSilencer.stop();
		}
		
		if(ShakeSilencer != null)
		{
			ShakeSilencer.stop();
		}
		
		if(PickupSilencer != null)
		{
			PickupSilencer.stop();
		}		
		
		// The references are dropped so a late listener callback or message cannot reach the
		// released managers through this instance.
		Config = null;
		SensorEvMgr = null;		
		TeleMgr = null;
		AudioMgr = null;
		VibroMgr = null;
		Silencer = null;
		FlipSilencer = null;
		ShakeSilencer = null;
		PickupSilencer = null;
		
		Log.i(ServiceName, "Stoped!");
	}
	
	public class MessageHandler extends Handler
	{
		/**
		 * Each message code maps to one call on the silencer or the vibration manager. Nothing
		 * runs once HandleMessages is false.
		 */
		public void handleMessage(Message msg)
		{
			if(HandleMessages)
			{
				switch(msg.what)
				{
					case MSG_SOFTEN_RINGER:
						Silencer.soften();
					break;
					case MSG_SILENCE_RINGER:
						Silencer.silence();
					break;
					case MSG_START_FAKE_VIBRATION:
						VibroMgr.startFakeRingerVibration();
					break;
					case MSG_STOP_FAKE_VIBRATION:
						VibroMgr.stopFakeRingerVibration();
					break;
					default:
						Log.e(ServiceName, "Received unknown message!");
					break;
				}
			}
		}
	}
}
