/*
 * Starts SilenceService when a phone-state broadcast reports ringing and SilenceService.Running is
 * false. Broadcasts with another action, or without a state extra, are only logged as errors;
 * other states such as idle or off-hook are ignored.
 */
package org.calrifen.flip4silence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class RestartReceiver extends BroadcastReceiver
{
	
	private static String Name = "Flip4SilenceStarter";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(!intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
		{
			Log.e(Name, "I only accept " + TelephonyManager.ACTION_PHONE_STATE_CHANGED + ", go away!");
		}
		else
		{
			Bundle b = intent.getExtras();
			if(!b.containsKey(TelephonyManager.EXTRA_STATE))
			{
				Log.e(Name, "Urgs, there is no state in the extra bundle... fake?!?");
			}
			else
			{
				String s = b.getString(TelephonyManager.EXTRA_STATE);
				if(    (s.equals(TelephonyManager.EXTRA_STATE_RINGING))
					&& (!SilenceService.Running)
				)
				{
					// only start if there is no service running!
					if(null == context.startService(new Intent(context, SilenceService.class)))
					{
						// startService returns null when no matching service is found, so this
						// branch reports that the service did not start.
						Log.e(Name, "Failed to start service!");
					}
					else
					{
						Log.i(Name, "Service started!");
					}
				}
			}
		}
	}
	
}
