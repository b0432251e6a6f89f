/*
 * Stand-in for the device's clock under Robolectric: elapsedRealtimeNanos(), which the speed test
 * times its requests with, is this machine's monotonic time, while uptimeMillis and elapsedRealtime,
 * which the looper and the ping pacing run on, stay as Robolectric simulates them. Configured in
 * robolectric.properties. Java, because a Kotlin subclass can't redeclare the static method.
 */
package com.ralrero.telcoaio.android;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ClockStandIn extends ShadowPausedSystemClock {
    @Implementation
    protected static long elapsedRealtimeNanos() {
        return System.nanoTime();
    }
}
