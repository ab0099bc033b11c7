package com.bradavan.tibeibao.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.bradavan.tibeibao.R;
import com.bradavan.tibeibao.ble.RxBleHelper;
import com.bradavan.tibeibao.service.AlermListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's part of the start (the README's start command); Robolectric is the
 * phone. It launches the app from its launcher activity, answers the Bluetooth and the location
 * prompt as a user would (yes, unless -Dbluetooth=no or -Dlocation=no), runs the service that the
 * app starts, has a default alarm sound, taps the set button once, lets the sensor stand-in
 * advertise each temperature of -Dtemperatures in turn, and saves a PNG of the screen after each
 * step under target/phone/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final Uri ALARM_SOUND = Uri.parse("content://media/internal/audio/media/7");
    private static int shots;

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        shots = 1;
        Activity main = launch();
        bluetooth(main, !"no".equals(System.getProperty("bluetooth")));
        location(main, !"no".equals(System.getProperty("location")));
        shot(main, "prompts answered");
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
            return; // the app closes: nothing listens to the sensor
        }
        runService();
        main.findViewById(R.id.iv_set_temperature).performClick();
        idle();
        shot(main, "temperature set");
        for (String temperature : System.getProperty("temperatures", "").trim().split("[\\s,]+")) {
            if (!temperature.isEmpty()) {
                Sensor.advertise(Sensor.frame(Float.parseFloat(temperature)));
                shot(main, "sensor " + temperature);
            }
        }
    }

    /** A new process of the app, started from its launcher: the splash screen, then the screen it opens. */
    public static Activity launch() {
        // A real new process starts with every static field reset. Here only the RxBleHelper
        // instance and isAlert are.
        RxBleHelper.clearInstance();
        AlermListenerService.isAlert = false;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, ALARM_SOUND.toString());
        // The alarm sound is fixed and given a length of 30 s. On a phone it is whatever the user
        // chose.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ALARM_SOUND), new ShadowMediaPlayer.MediaInfo(30000, 0));
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shot(splash, "splash");
        return open(waitFor(() -> shadowOf(app).getNextStartedActivity()));
    }

    /** Starts the activity that the intent names, as the phone does. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(activity, intent).setup().get();
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the app's request to switch Bluetooth on. */
    public static void bluetooth(Activity activity, boolean yes) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction())) {
            throw new IllegalStateException("not a Bluetooth prompt: " + asked.intent);
        }
        if (yes) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        shadowOf(activity).receiveResult(asked.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    /** Answers the app's permission prompt, when it asked one. */
    public static void location(Activity activity, boolean yes) {
        // Answers only the last permission request. A phone asks about each one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) {
            return;
        }
        if (yes) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    /** Runs the service that the app started last. */
    public static ServiceController<? extends Service> runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        try {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> started = Robolectric.buildService(service, intent).create().startCommand(0, 1);
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread and the app's own threads until the answer is there (5 s at most). */
    public static <T> T waitFor(Supplier<T> answer) {
        // Gives up after 500 rounds of 10 ms, where the phone would keep going. A null or false
        // answer keeps waiting.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = answer.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the phone waited 5 s in vain");
    }

    /** Saves what the screen shows, with the dialog on top if one is open (only in the start). */
    private static void shot(Activity activity, String step) {
        if (shots == 0) {
            return;
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/phone", String.format("%02d-%s.png", shots++, step.replace(' ', '-')));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("screen: " + file);
    }
}
