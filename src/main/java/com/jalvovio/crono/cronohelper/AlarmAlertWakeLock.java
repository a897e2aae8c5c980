package com.jalvovio.crono.cronohelper;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a CPU wake lock from the moment an alarm fires until AlarmRinging is on screen.
 */
public class AlarmAlertWakeLock {

	private static PowerManager.WakeLock sCpuWakeLock;

	public static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock != null)
			return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "AlarmAlertWakeLock");
		sCpuWakeLock.acquire();
	}

	public static void releaseCpuLock() {
		if (sCpuWakeLock != null) {
			sCpuWakeLock.release();
			sCpuWakeLock = null;
		}
	}
}
