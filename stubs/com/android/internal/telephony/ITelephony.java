/*
 * Stand-in for Android's hidden telephony interface, which the SDK does not publish: only the
 * member ITelephonyWrapper calls. ITelephonyWrapper fetches it only below SDK 9.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
	/**
	 * Only silenceRinger here; Android's hidden ITelephony also extends IInterface and declares
	 * many more methods.
	 */
	void silenceRinger() throws RemoteException;
}
