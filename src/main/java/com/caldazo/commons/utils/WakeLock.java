/*
 * Lazily creates one partial wake lock from the application context and serializes acquire and
 * release on that single instance. Later calls to getInstanceFor ignore their Context and return
 * the first instance.
 */
package com.caldazo.commons.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock for the application, held while a request runs.
 */
public final class WakeLock {

	private static WakeLock sInstance;
	private final PowerManager.WakeLock mLock;

	private WakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "caldazo:http");
	}

	public static synchronized WakeLock getInstanceFor(Context context) {
		if (sInstance == null) {
			sInstance = new WakeLock(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized void acquire() {
		// PowerManager wake locks are reference counted by default, so each acquire needs its own
		// release before the lock is let go.
		mLock.acquire();
	}

	/** Lets go of the lock only when it is held. */
	public synchronized void release() {
		// The isHeld check turns an extra release into a no-op instead of an exception from
		// PowerManager.WakeLock.
		if (mLock.isHeld()) {
			mLock.release();
		}
	}
}
