/*
 * Wraps one BLE device so callers can connect, receive notifications and write bytes, reporting
 * each outcome to the shared RxBleHelper. connect() subscribes once to connection-state changes,
 * which are only logged, and starts a connection whose result arrives on the main thread. Once
 * connected, a delayed task discovers services, opens notifications on the notification UUID, and
 * then reports success and forwards each payload. rxBleConnection is shared by that chain and by
 * the write methods, which do nothing until it is set. Unsubscribing the connection runs
 * clearSubscription, which lets connect() start again and reports the disconnect.
 */
package com.bradavan.tibeibao.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradavan.tibeibao.utils.Init;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;

import java.io.Serializable;
import java.util.UUID;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MyBleDevice implements Serializable {
    public final String TAG = MyBleDevice.class.getSimpleName();
    /**
     * Both UUIDs are read from RxBleHelper's static values when the object is created.
     */
    private UUID mNotificationUUID = RxBleHelper.notificationUUID;
    private UUID writeUUID = RxBleHelper.writeUUID;
    private RxBleDevice rxBleDevice;
    /**
     * Non-null while a connection attempt or connection is live; connect() is skipped while it is
     * set.
     */
    private Subscription connectSubscription;
    /**
     * Only ever assigned here, so state changes are observed by a single subscription per object.
     */
    private Subscription stateSubscription;
    /**
     * Stays null until the delayed task in onConnection runs, so writes made right after
     * connecting are dropped.
     */
    private RxBleConnection rxBleConnection;

    private RxBleHelper rxBleHelper;
    private Context applicationContext;
    public static final String DEVICE="device";
    public static final String LAST_CONNECT_DEVICE="last_connect_device";

    public MyBleDevice(Context mApplicationContext, RxBleDevice rxBleDevice) {
        // Keeps the application context instead of the caller's context, since it outlives the
        // connection and is also used for SharedPreferences.
        this.applicationContext = mApplicationContext.getApplicationContext();
        this.rxBleDevice = rxBleDevice;
        rxBleHelper = RxBleHelper.getInstance(applicationContext);
    }

    public String getDeviceMac() {
        return rxBleDevice == null ? null : rxBleDevice.getMacAddress();
    }

    public String getDeviceName() {
        return rxBleDevice == null ? null : rxBleDevice.getName();
    }

    public RxBleDevice getRxBleDevice() {
        return rxBleDevice;
    }

    private void onConnectSuccessCallback(RxBleConnection rxBleConnection) {
        rxBleHelper.onConnectSuccessCallback(this, rxBleConnection);
    }

    private void onNotifyCallback(byte[] bytes) {
        rxBleHelper.onNotifyCallback(this, bytes);
    }

    private void onDisconnectedCallback() {
        rxBleHelper.onDisconnectedCallback(this);
    }

    public boolean isConnected() {
        return rxBleDevice != null && rxBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * The synchronized null check makes repeated calls no-ops while an attempt is pending; the
     * false argument requests a direct connection rather than auto-connect.
     */
    public synchronized void connect() {
        if (connectSubscription == null) {
            Init.showLog("connect", rxBleDevice.getMacAddress());
            if (stateSubscription == null) {
                stateSubscription = rxBleDevice.observeConnectionStateChanges().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(state -> onConnectionStateChange(state), throwable -> onConnectionStateError(throwable));
            }

            connectSubscription = rxBleDevice
                    .establishConnection(applicationContext, false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(() -> clearSubscription())
                    .subscribe(connection -> onConnection(connection), throwable -> onConnectionError(throwable));
        }
    }

    public void disconnect() {
        if (connectSubscription != null) {
            //unsubscribing -> clearSubscription -> RxBleHelper#onDisconnectedCallback
            connectSubscription.unsubscribe();
            // clearSubscription has already nulled this through doOnUnsubscribe; the line repeats
            // it.
            connectSubscription = null;
        }
    }

    final void onConnectionStateChange(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        Init.showLog("onConnectionStateChange", rxBleConnectionState.toString() + ", mac = " + rxBleDevice.getMacAddress());
    }

    final void onConnectionStateError(Throwable throwable) {
        Init.showLog("onConnectionStateError Error", throwable.toString() + ", mac = " + rxBleDevice.getMacAddress());
    }

    final void onConnection(final RxBleConnection rxBleConnection) {
        //延迟200毫秒再去找服务
        Log.e("myBledevice",Thread.currentThread().getName());
        Init.postDelayed(new Runnable() {
            @Override
            public void run() {
                // foundService assigns rxBleConnection itself before discovery starts, so the
                // assignment below repeats it.
                foundService(rxBleConnection);
                //记住最后一次连接的设备
                MyBleDevice.this.rxBleConnection=rxBleConnection;
                SharedPreferences sharedPreferences=applicationContext.getSharedPreferences(DEVICE,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString(LAST_CONNECT_DEVICE,rxBleDevice.getMacAddress());
                editor.apply();
            }
        },200);
    }
    /**
     * Forwards the error to the helper; unlike clearSubscription, nothing here clears
     * connectSubscription.
     */
    final void onConnectionError(Throwable throwable) {
        rxBleHelper.onConnectError(throwable);

        Init.showLog("onConnectionErrorCallback", throwable.toString() + ", mac = " + rxBleDevice.getMacAddress());
    }

    /**
     * Runs whenever the connection subscription is unsubscribed, including through disconnect().
     * Clearing the field allows a later connect().
     */
    final void clearSubscription() {
        Init.showLog("clearSubscription", "mac = " + rxBleDevice.getMacAddress());
        connectSubscription = null;
        onDisconnectedCallback();
    }

    private void foundService(final RxBleConnection rxBleConnection) {
        this.rxBleConnection=rxBleConnection;
        rxBleConnection
                .discoverServices()
                .subscribe(rxBleDeviceServices -> foundSuccess(rxBleDeviceServices), throwable -> foundFail(throwable),
                        () -> foundComplete());

    }


    final void foundSuccess(RxBleDeviceServices rxBleDeviceServices) {
        Init.showLog("discoverServices onNext", "mac = " + rxBleDevice.getMacAddress());
        // The discovered services are not inspected; notifications are opened on mNotificationUUID
        // through the stored connection.
        rxBleConnection.setupNotification(mNotificationUUID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observable -> openNotifySuccess(observable), throwable -> openNotifyFail(throwable));
    }

    final void foundFail(Throwable throwable) {
        Init.showLog("discoverServices Error", "mac = " + rxBleDevice.getMacAddress());
    }

    final void foundComplete() {
        Init.showLog("discoverServices onComplete", "mac = " + rxBleDevice.getMacAddress());
    }

    final void openNotifySuccess(Observable<byte[]> observable) {
        Init.showLog("openNotifySuccess", "mac = " + rxBleDevice.getMacAddress());
        // Success is reported only after notifications are enabled, so listeners see a device that
        // can both receive and be written to.
        onConnectSuccessCallback(rxBleConnection);
        observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> notifyData(bytes), throwable -> notifyDataFail(throwable));
    }

    final void openNotifyFail(Throwable throwable) {
        Init.showLog("openNotifyFail", throwable.toString());
    }

    final void notifyData(byte[] bytes) {

        // Catches anything thrown by the helper callbacks, which would otherwise reach the
        // subscriber's error path and end the notification stream.
        try {
            onNotifyCallback(bytes);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    final void notifyDataFail(Throwable throwable) {
        Init.showLog("notifyDataFail", throwable.toString());
        rxBleHelper.onNotifyError(throwable);

    }

    public void write(String writeData) {
        Init.showLog("write String", writeData);
        if(rxBleConnection != null) {
            // getBytes() uses the platform default charset.
            rxBleConnection.writeCharacteristic(writeUUID, writeData.getBytes()).subscribe(bytes -> logMsg("write String", "writeCharacteristic a ok")
                    , throwable -> logMsg("write String", "writeCharacteristic error")
            );
        }
    }

    public void write(byte[] writeData) {
        // Logs the outgoing bytes as hex; the write result goes to the anonymous Observer below,
        // which logs the echoed bytes or the error.
        Init.showLog("write byte", bytesToHexString(writeData));
        if(rxBleConnection != null) {
            rxBleConnection.writeCharacteristic(writeUUID, writeData).subscribe(new Observer<byte[]>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    Init.showLog(MyBleDevice.class.getName(),e.toString());
                }

                @Override
                public void onNext(byte[] bytes) {
                    Init.showLog(MyBleDevice.class.getName(),bytesToHexString(bytes));
                }
            });
        }

    }

    /**
     * Each byte is masked to 0–255 and padded to two hex digits, so {0x0A, (byte)0xFF} becomes
     * "0aff". Null or empty input returns null, not an empty string.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        String s=null;
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            s=stringBuilder.toString();
        }
        return s;
    }

    private void logMsg(String tag, String msg) {
        Init.showLog(TAG, "--- " + tag + " : " + msg);
    }
}
