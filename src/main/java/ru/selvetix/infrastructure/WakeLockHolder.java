package ru.selvetix.infrastructure;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds at most one partial wake lock: acquire takes it once, release lets it go if held.
 */
public class WakeLockHolder {
    private PowerManager.WakeLock lock;

    public synchronized void acquire(Context ctx) {
        // A repeated acquire does nothing, so at most one hold is ever taken.
        if (lock == null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Hippo:location");
            // No timeout: the lock stays held until release.
            lock.acquire();
        }
    }

    public synchronized void release(Context ctx) {
        if (lock != null) {
            // Releasing a lock that is not held would throw.
            if (lock.isHeld()) {
                lock.release();
            }
            // A later acquire creates and takes a new lock.
            lock = null;
        }
    }
}
