/*
 * Silences the ringer through the ITelephony interface. On SDK levels below 9 it fetches that
 * interface through reflection on TelephonyManager's private getITelephony method. On later
 * levels, or when reflection throws, ITele stays null and silenceRinger returns false, so the
 * caller can fall back to another way.
 */
package org.calrifen.flip4silence;

import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class ITelephonyWrapper {
	private ITelephony ITele = null;
	
	public ITelephonyWrapper(TelephonyManager tm) throws NullPointerException {
		if(tm == null)
			throw new NullPointerException("TelephonyManager can't be null!");
		
		if(Build.VERSION.SDK_INT < 9) {
		    // use reflection to be able to access the ITelephony interface
			try {
				Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				ITele = (ITelephony)m.invoke(tm);
			} catch(Exception e) {
				Log.e("Flip4Silence", "Reflection failed:", e);
				ITele = null;
			}
		}
	}
	
	/**
	 * Returns true only when the call completes without a RemoteException; a null interface
	 * returns false without trying.
	 */
	boolean silenceRinger() {
		if(ITele == null)
			return false;
		
		try {
			ITele.silenceRinger();
			return true;
		} catch(RemoteException e) {
			Log.e("Flip4Silence", "Silence failed:", e);
		}
		return false;
	}
}
