package com.bradavan.tibeibao.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone's clock (the phone's part of the start): on a phone SystemClock.sleep
 * blocks the thread that calls it, so here it sleeps for real instead of moving Robolectric's
 * clock on at once. Registered for every run in robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unlike Android, an interrupt cuts the sleep short.
            Thread.currentThread().interrupt();
        }
    }
}
