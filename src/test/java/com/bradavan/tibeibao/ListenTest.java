/*
 * Tests the service's handling of sensor frames: stored readings with their clamp, frames from
 * another beacon ignored, and the dial light signalled once by broadcast. Each test starts with
 * main launched, both prompts answered yes and the service running. lightBroadcasts is also used
 * by AlertTest.
 */
package com.bradavan.tibeibao;

import android.app.Activity;
import android.content.Intent;

import com.bradavan.tibeibao.cons.Cons;
import com.bradavan.tibeibao.stubs.Phone;
import com.bradavan.tibeibao.stubs.Sensor;
import com.bradavan.tibeibao.utils.Sp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The service listens to the sensor through RxBleHelper. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    private Activity main;

    /**
     * Runs before each test, so main is set and the service is already listening when a test
     * advertises.
     */
    @Before
    public void listen() {
        main = Phone.launch();
        Phone.bluetooth(main, true);
        Phone.location(main, true);
        Phone.runService();
    }

    @Test
    public void readingIsSavedAndHeldBetween20And50() {
        // Readings are clamped into 20 to 50: 26.5 is stored as is, 12 becomes 20 and 61 becomes
        // 50.
        Sensor.advertise(Sensor.frame(26.5f));
        assertEquals(26.5f, Sp.getFloat(Cons.CURRENT_TEMPERATURE), 0);
        Sensor.advertise(Sensor.frame(12f));
        assertEquals(20f, Sp.getFloat(Cons.CURRENT_TEMPERATURE), 0);
        Sensor.advertise(Sensor.frame(61f));
        assertEquals(50f, Sp.getFloat(Cons.CURRENT_TEMPERATURE), 0);
        byte[] otherBeacon = Sensor.frame(30f);
        // Flipping the low bit of byte 9 makes a frame the service ignores, so the stored value
        // stays at 50.
        otherBeacon[9] ^= 1;
        Sensor.advertise(otherBeacon);
        assertEquals(50f, Sp.getFloat(Cons.CURRENT_TEMPERATURE), 0);
    }

    @Test
    public void firstReadingFlashesTheDialLight() {
        // Two readings give one LIGHT_ACTION broadcast, so only the first reading flashes. The
        // dial's private alpha field must then rise above 0.
        Sensor.advertise(Sensor.frame(26.5f));
        Sensor.advertise(Sensor.frame(26.4f));
        assertEquals(1, lightBroadcasts());
        Object dial = main.findViewById(R.id.pointerView);
        Phone.waitFor(() -> (int) ReflectionHelpers.getField(dial, "alpha") > 0);
    }

    @Test
    public void oneLightThreadPerScreenEndsWithIt() {
        // Counts the light threads before the broadcast. The broadcast must add one, and
        // destroying the activity must bring the count back to the earlier value.
        long before = lightThreads();
        Sensor.advertise(Sensor.frame(26.5f));
        main.sendBroadcast(new Intent(Cons.LIGHT_ACTION));
        Phone.waitFor(() -> lightThreads() > before);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        Phone.waitFor(() -> lightThreads() == before);
    }

    /**
     * Finds threads by the text of their stack frames: any thread with a frame that mentions
     * LightReceiver counts.
     */
    private static long lightThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("LightReceiver")).count();
    }

    /**
     * Counts every LIGHT_ACTION broadcast the application sent since the test began, not only
     * those since a given step.
     */
    static long lightBroadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).filter(Cons.LIGHT_ACTION::equals).count();
    }
}
