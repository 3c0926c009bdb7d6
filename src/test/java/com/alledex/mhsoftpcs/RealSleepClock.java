/*
 * Replaces Robolectric's SystemClock.sleep with a blocking Thread.sleep, keeping the rest of
 * ShadowPausedSystemClock for tests that name it in @Config(shadows).
 */
package com.alledex.mhsoftpcs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves its test clock on, so RsConnection's idle watchdog
 * would spin and race the clock that a test moves; this one blocks as SystemClock.sleep does on a
 * device.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early, and catching it leaves the thread's interrupt
            // flag clear.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
