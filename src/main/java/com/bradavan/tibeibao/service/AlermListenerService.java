/*
 * Watches BLE scan results for advertisements carrying a fixed identifier and reads a reading from
 * them. Each reading is scaled, saved and compared with a user-set alert threshold from
 * preferences. When the reading drops below the threshold, the service broadcasts, posts a
 * notification and starts a looping ringtone and/or a vibration thread, depending on the saved
 * mode. It stops these once a later reading is no longer below the threshold, on a close
 * broadcast, or when destroyed. The static isAlert flag exposes the alert state to other classes.
 */
package com.bradavan.tibeibao.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;

import com.bradavan.tibeibao.R;
import com.bradavan.tibeibao.ble.MyBleDevice;
import com.bradavan.tibeibao.ble.RxBleDeviceObserver;
import com.bradavan.tibeibao.ble.RxBleHelper;
import com.bradavan.tibeibao.cons.Cons;
import com.bradavan.tibeibao.receiver.NotificationBroadcastReceiver;
import com.bradavan.tibeibao.utils.Init;
import com.bradavan.tibeibao.utils.Sp;
import com.polidea.rxandroidble.RxBleScanResult;

import java.io.IOException;

public class AlermListenerService extends Service {
    private RxBleHelper rxBleHelper;
    /**
     * Matched case-insensitively: the scan record's hex string is lower-cased before the substring
     * test.
     */
    private static final String UUID = "fda50693a4e24fb1afcfc6eb0764fe90";
    private MediaPlayer mMediaPlayer;
    private boolean isRing = false;
    /**
     * Volatile because the vibration thread reads it in its loop while scan callbacks and the
     * receiver change it.
     */
    private volatile boolean isShock = false;
    private VibrateRunnable vibrateRunnable;

    private float currentTemperature;
    private float alertTemperature;
    private StopAlarmReceiver stopAlarmReceiver;

    /**
     * Set when an alert is raised and cleared only by StopAlarmReceiver; stopping alarms from a
     * reading at or above the threshold leaves it set.
     */
    public static boolean isAlert = false;//报警了

    private void startScan() {
        rxBleHelper.startBleScan();
        Init.showLog(this, "开始搜索踢被宝");
    }

    private void stopScan() {
        rxBleHelper.stopBleScan();
    }

    /**
     * Keeps LIGHT_ACTION to one broadcast per service instance, sent on the first matching
     * advertisement.
     */
    private int lightCount;

    private RxBleDeviceObserver rxBleDeviceObserver = new RxBleDeviceObserver() {

        @Override
        public void onScanBleDevice(RxBleScanResult rxBleScanResult) {
            super.onScanBleDevice(rxBleScanResult);
            String hexString = MyBleDevice.bytesToHexString(rxBleScanResult.getScanRecord());
            Init.showLog(this, hexString);
            if (hexString != null && hexString.toLowerCase().contains(UUID)) {
                if (lightCount == 0) {
                    Intent intent = new Intent();
                    intent.setAction(Cons.LIGHT_ACTION);
                    sendBroadcast(intent);
                    lightCount++;
                }

                // Hex digits 50–53, i.e. bytes 25–26 of the record, read big-endian; "0B54" gives
                // 2900, which becomes 29.0 after the division below.
                currentTemperature = Integer.parseInt(hexString.substring(50, 54), 16);
                // Values under 1999 become 2000 and values over 5001 become 5000, so the stored
                // value lies between 19.99 and 50.01.
                if (currentTemperature < 1999) {
                    currentTemperature = 2000;
                }
                if (currentTemperature > 5001) {
                    currentTemperature = 5000;
                }

                currentTemperature = currentTemperature / 100;
                Sp.putFloat(Cons.CURRENT_TEMPERATURE, currentTemperature);
                Init.showLog(this, hexString.substring(50, 54) + "----" + currentTemperature);
                alertTemperature = Sp.getFloat(Cons.ALERT_TEMPERATURE);
                if (currentTemperature == 0) {
                    currentTemperature = 0.1f;
                }
                long alertTime = Sp.getLong(Cons.ALERT_TIME);
                // If the reading is below the threshold, it passes only when ten minutes have
                // elapsed since the saved ALERT_TIME, so alerts repeat at most every ten minutes.
                // If the reading is at or above the threshold, it always passes, so the stop
                // branch can run.
                if ((System.currentTimeMillis() - alertTime) >= 1000 * 60 * 10 || alertTemperature <= currentTemperature) {
                    // Nothing happens unless the "set" preference is true.
                    if (Sp.getBoolean("set")) {
                        if (alertTemperature > currentTemperature) {
                            //预警哦
                            Sp.putLong(Cons.ALERT_TIME, System.currentTimeMillis());
                            Intent intent = new Intent();
                            intent.setAction(Cons.MAIN_ACTION);
                            sendBroadcast(intent);
                            isAlert = true;
                            showNotification();

                            String alertMode = Sp.getString(Cons.ALERTMODE);
                            // An unmatched mode string starts nothing; a null string would make
                            // this switch throw.
                            switch (alertMode) {
                                case Cons.RING:
                                    startAlarm();
                                    break;
                                case Cons.SHOCK:
                                    startVibrate();
                                    break;
                                case Cons.SHOCKANDRING:
                                    startVibrate();
                                    startAlarm();
                                    break;
                            }
                        } else {
                            String alertMode = Sp.getString(Cons.ALERTMODE);
                            switch (alertMode) {
                                case Cons.RING:
                                    stopAlarm();
                                    break;
                                case Cons.SHOCK:
                                    stopVibrate();
                                    break;
                                case Cons.SHOCKANDRING:
                                    stopVibrate();
                                    stopAlarm();
                                    break;
                            }
                        }
                    }
                }
            }
        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built once and reused by every vibration thread; the isShock flag controls each run.
        if (vibrateRunnable == null) {
            vibrateRunnable = new VibrateRunnable();
        }

        if (rxBleHelper == null) {
            rxBleHelper = RxBleHelper.getInstance(Init.context);
        }
        // Registering and scanning on every start command means repeated startService calls repeat
        // both steps.
        rxBleHelper.registerRxBleDeviceObserver(rxBleDeviceObserver);
        startScan();


        if (stopAlarmReceiver == null) {
            stopAlarmReceiver = new StopAlarmReceiver();
        }
        registerCloseAlertBroadcast();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    private void registerCloseAlertBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Cons.SERVICE_ACTION);
        registerReceiver(stopAlarmReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Null only if onStartCommand never ran, in which case there is no observer or scan to
        // undo.
        if (rxBleHelper != null) {
            rxBleHelper.unregisterRxBleDeviceObserver(rxBleDeviceObserver);
            stopScan();
        }
        if (stopAlarmReceiver != null) {
            // Must match the registration in registerCloseAlertBroadcast, or the receiver would
            // leak past the service.
            unregisterReceiver(stopAlarmReceiver);
        }
        // Ensures neither the player nor the vibration loop outlives the service.
        stopAlarm();
        stopVibrate();
        super.onDestroy();
    }

    public void showNotification() {
        Intent intentClick = new Intent(this, NotificationBroadcastReceiver.class);
        intentClick.setAction(Cons.NOTIFICATION_CLICKED);
        intentClick.putExtra(NotificationBroadcastReceiver.TYPE, android.R.attr.type);
        // Both PendingIntents use request code 0, but their actions differ, so they are separate
        // and do not replace each other.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(this, 0, intentClick, PendingIntent.FLAG_ONE_SHOT);

        Intent intentCancel = new Intent(this, NotificationBroadcastReceiver.class);
        intentCancel.setAction(Cons.NOTIFICATION_CANCELLED);
        intentCancel.putExtra(NotificationBroadcastReceiver.TYPE, android.R.attr.type);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, 0, intentCancel, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder
                = new NotificationCompat.Builder(this);

        mBuilder.setContentText(getString(R.string.temperature_bottom))
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntentClick)
                .setDeleteIntent(pendingIntentCancel)
                .setSmallIcon(R.mipmap.logo)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        // The same id is used on every call, so each new alert replaces the previous notification
        // instead of stacking.
        mNotificationManager.notify(android.R.attr.type, mBuilder.build());
    }

    //获得系统默认铃声的Uri
    private Uri getSystemDefaultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_ALARM);
    }


    private void startAlarm() {
        Uri ringtoneUri = getSystemDefaultRingtoneUri();
        // isRing blocks a second player while one plays; a null default alarm URI means no sound.
        if (!isRing && ringtoneUri != null) {
            // MediaPlayer.create returns null when the URI cannot be opened, which ends the method
            // with isRing still false.
            mMediaPlayer = MediaPlayer.create(this, ringtoneUri);
            if (mMediaPlayer == null) {
                return;
            }
            mMediaPlayer.setLooping(true);
            try {
                // Exceptions here are only printed, and start() still runs.
                mMediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMediaPlayer.start();//开始播放这个呢

            isRing = true;
        }
    }

    private void stopAlarm() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // Releasing and nulling the player lets the next startAlarm create a fresh one and
            // reset isRing.
            mMediaPlayer.release();
            mMediaPlayer = null;
            isRing = false;
        }
    }

    private void startVibrate() {
        // Starts at most one thread while the flag stays set; a later start after a stop creates a
        // new thread.
        if (!isShock) {
            isShock = true;
            new Thread(vibrateRunnable).start();
        }
    }

    private void stopVibrate() {
        // The running thread sees this at its next loop check, so vibration stops within about one
        // second.
        isShock = false;
    }


    /**
     * Listens for SERVICE_ACTION and silences sound and vibration regardless of the current
     * reading.
     */
    public class StopAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopAlarm();
            stopVibrate();
            isAlert = false;
        }
    }


    class VibrateRunnable implements Runnable {
        @Override
        public void run() {
            // Vibrates once, then sleeps one second, repeating until isShock is cleared.
            while (isShock) {
                Init.vibrate();
                SystemClock.sleep(1 * 1000);
            }
        }
    }

}
