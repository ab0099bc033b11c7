/*
 * Robolectric tests of the alert path: the helpers launch the app through the Phone stub, answer
 * both prompts with yes and run the service the app started. The Sensor stub then advertises
 * frames with chosen temperatures. Checks read the service's private fields mMediaPlayer and
 * isShock by reflection, along with the stored ALERT_TIME, the latest dialog and the posted
 * notifications. listen must run first in each test, because ringing, vibrating and notifications
 * read the service and main fields it assigns.
 */
package com.bradavan.tibeibao;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bradavan.tibeibao.activity.MainActivity;
import com.bradavan.tibeibao.service.AlermListenerService;
import com.bradavan.tibeibao.stubs.Phone;
import com.bradavan.tibeibao.stubs.Sensor;
import com.bradavan.tibeibao.utils.Sp;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alert, stopping it and its notification. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    private static final long MINUTE = 60 * 1000;
    private Activity main;
    private ServiceController<? extends Service> service;

    /**
     * Assigns main and service for the other helpers. With set true it taps the set button, so a
     * level is stored; the second test shows that no alert fires until that tap.
     */
    private void listen(boolean set) {
        main = Phone.launch();
        Phone.bluetooth(main, true);
        Phone.location(main, true);
        service = Phone.runService();
        if (set) {
            main.findViewById(R.id.iv_set_temperature).performClick();
        }
    }

    /**
     * Backdates ALERT_TIME before the reading. For example, 11 minutes becomes now minus 660000
     * ms, so the last alert looks 11 minutes old. The tests use 11 to pass the quiet period and 9
     * to stay inside it.
     */
    private void reading(float temperature, long minutesSinceLastAlert) {
        Sp.putLong("ALERT_TIME", System.currentTimeMillis() - minutesSinceLastAlert * MINUTE);
        Sensor.advertise(Sensor.frame(temperature));
    }

    /**
     * A null player means the service has not started a sound yet, which counts as not ringing.
     */
    private boolean ringing() {
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mMediaPlayer");
        return player != null && player.isPlaying();
    }

    private boolean vibrating() {
        return ReflectionHelpers.getField(service.get(), "isShock");
    }

    /**
     * Taps the positive button of the newest dialog, then runs the main-thread work the tap
     * posted, so the service's reaction is visible to the next assertion.
     */
    private static void closeAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void readingBelowTheSetLevelAlertsUntilOneAtTheLevel() {
        // With a level set, a 26.5 reading must stamp ALERT_TIME within the last minute, show the
        // temperature_bottom dialog and notification, ring, and vibrate with 500 ms reported by
        // the vibrator shadow.
        listen(true);
        Sensor.advertise(Sensor.frame(26.5f));
        assertTrue(System.currentTimeMillis() - Sp.getLong("ALERT_TIME") < MINUTE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.temperature_bottom), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.temperature_bottom), shadowOf(notification).getContentText().toString());
        assertTrue(ringing());
        assertTrue(vibrating());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        Phone.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 500);

        // A 28 reading, 11 minutes after the last alert, ends both the ringing and the vibration.
        reading(28f, 11);
        assertFalse(ringing());
        assertFalse(vibrating());
    }

    @Test
    public void noAlertBeforeALevelWasSetNorWithinTenMinutesOfTheLast() {
        listen(false);
        // Without the set tap, a 20 reading leaves ALERT_TIME unwritten at 0.
        Sensor.advertise(Sensor.frame(20f));
        assertEquals(0, Sp.getLong("ALERT_TIME"));
        main.findViewById(R.id.iv_set_temperature).performClick();
        // After the tap, a reading 9 minutes after the last alert must not renew the stamp: it
        // stays at least 9 minutes old, and no dialog, sound or vibration appears.
        reading(20f, 9);
        assertTrue(System.currentTimeMillis() - Sp.getLong("ALERT_TIME") >= 9 * MINUTE);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ringing() || vibrating());
    }

    @Test
    public void alertModeChoosesRingOrVibration() {
        Sp.putString("ALERTMODE", "RING");
        listen(true);
        reading(25f, 11);
        assertTrue(ringing());
        assertFalse(vibrating());
        reading(29f, 11);
        assertFalse(ringing());

        // ALERTMODE is changed while the service runs, so the next reading shows that the mode is
        // read at alert time, not only at start.
        Sp.putString("ALERTMODE", "SHOCK");
        reading(25f, 11);
        assertTrue(vibrating());
        assertFalse(ringing());
        reading(29f, 11);
        assertFalse(vibrating());
    }

    @Test
    public void closingTheAlertStopsRingAndVibration() {
        listen(true);
        Sensor.advertise(Sensor.frame(25f));
        // isAlert is a static flag. Phone.launch resets it, and closing the dialog must clear it
        // together with sound and vibration.
        assertTrue(AlermListenerService.isAlert);
        closeAlert();
        assertFalse(ringing() || vibrating() || AlermListenerService.isAlert);
    }

    @Test
    public void notificationOpensTheAlertOrIsCleared() throws Exception {
        listen(true);
        Sensor.advertise(Sensor.frame(25f));
        closeAlert();
        // Sending the delete intent, as a swipe away does, must remove the notification.
        shadowOf(notifications()).getAllNotifications().get(0).deleteIntent.send();
        Phone.idle();
        assertEquals(0, shadowOf(notifications()).size());

        reading(25f, 11);
        closeAlert();
        // Sending the content intent, as a tap does, clears the notification and starts an
        // activity with NOTIFI = 1. Opening that activity shows the alert dialog again.
        shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
        Phone.idle();
        assertEquals(0, shadowOf(notifications()).size());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("NOTIFI", 0));
        Activity opened = Phone.open(open);
        assertTrue(opened instanceof MainActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        closeAlert();
        // Pausing and resuming after the dialog was closed must not bring it back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(opened);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(opened);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStoppedServiceTakesNoMoreScans() {
        listen(false);
        // Destroying the service must unregister its LE scan callbacks on the adapter shadow.
        // After a restart, one reading gives exactly one light broadcast in the whole test.
        service.destroy();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Phone.waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ((MainActivity) main).startMyService();
        service = Phone.runService();
        Sensor.advertise(Sensor.frame(26f));
        assertEquals(1, ListenTest.lightBroadcasts());
    }
}
