/*
 * Tests RxBleHelper through its observer callbacks, with the Sensor stub as a GATT peripheral:
 * connecting, notifications, writes, disconnecting, reconnecting a remembered device found by its
 * service frame, scans that follow the Bluetooth state, and BleUtils helpers. Each callback is
 * recorded as a short string in heard, and hear waits for one string and then clears the list.
 * Every test starts from a fresh helper singleton with the adapter on and fine location granted.
 */
package com.bradavan.tibeibao.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bradavan.tibeibao.stubs.Phone;
import com.bradavan.tibeibao.stubs.Sensor;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleScanException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE helper for its callers, with the sensor as a GATT peripheral. */
@RunWith(RobolectricTestRunner.class)
public class RxBleHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A copy-on-write list lets observer callbacks add events while the test thread polls it in
     * waitFor.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private RxBleHelper helper;
    private MyBleDevice device;

    @Before
    public void observe() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RxBleHelper.clearInstance();
        helper = RxBleHelper.getInstance(app);
        helper.registerRxBleDeviceObserver(new RxBleDeviceObserver() {
            @Override
            public void onScanBleDevice(RxBleScanResult result) {
                heard.add("scan " + result.getBleDevice().getMacAddress());
            }

            @Override
            public void onScanFailure(int errorCode) {
                heard.add("failure " + errorCode);
            }

            @Override
            public void onConnectSuccess(MyBleDevice connected, RxBleConnection connection) {
                device = connected;
                heard.add("connected " + connected.getDeviceMac());
            }

            @Override
            public void onDisconnected(MyBleDevice disconnected) {
                heard.add("disconnected " + disconnected.getDeviceMac());
            }

            @Override
            public void onNotify(MyBleDevice from, byte[] bytes) {
                heard.add("notify " + MyBleDevice.bytesToHexString(bytes));
            }
        });
        Sensor.servePeripheral();
    }

    /**
     * Clearing after the match drops older events too, so the next hear only sees events that come
     * later.
     */
    private void hear(String event) {
        Phone.waitFor(() -> heard.contains(event));
        heard.clear();
    }

    /**
     * Sends the adapter state broadcast the helper listens for, then runs the posted main-thread
     * work.
     */
    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Phone.idle();
    }

    @Test
    public void connectNotifyWriteAndDisconnect() {
        helper.connect(Sensor.MAC);
        hear("connected " + Sensor.MAC);
        assertTrue(helper.isConnected(Sensor.MAC));
        assertEquals(device, helper.getConnectedDevice());
        assertEquals(Sensor.MAC, app.getSharedPreferences(MyBleDevice.DEVICE, Context.MODE_PRIVATE)
                .getString(MyBleDevice.LAST_CONNECT_DEVICE, null));

        Sensor.sendNotification(new byte[]{0x0a, 0x5a});
        hear("notify 0a5a");
        device.write("hi");
        Phone.waitFor(() -> Arrays.equals("hi".getBytes(), Sensor.written()));
        device.write(new byte[]{1, 2});
        Phone.waitFor(() -> Arrays.equals(new byte[]{1, 2}, Sensor.written()));

        helper.disconnect(Sensor.MAC);
        hear("disconnected " + Sensor.MAC);
        helper.connect(Sensor.MAC);
        hear("connected " + Sensor.MAC);
        // disconnectAll must also clear the connected device, so it then returns null.
        helper.disconnectAll();
        hear("disconnected " + Sensor.MAC);
        assertNull(helper.getConnectedDevice());
    }

    @Test
    public void rememberedDeviceIsFoundAgainByItsServiceAndReconnected() {
        helper.setReconnectedDeviceMac(Sensor.MAC);
        helper.connect(Sensor.MAC);
        hear("connected " + Sensor.MAC);
        helper.disconnect(Sensor.MAC);
        hear("disconnected " + Sensor.MAC);
        Sensor.advertise(Sensor.frame(26f));
        assertTrue(heard.isEmpty());
        Sensor.advertise(Sensor.SERVICE_FRAME);
        assertEquals("scan " + Sensor.MAC, heard.get(0));
        hear("connected " + Sensor.MAC);
    }

    @Test
    public void scanFollowsBluetoothAndReportsFailures() {
        helper.startBleScan();
        Sensor.advertise(Sensor.frame(26f));
        hear("scan " + Sensor.MAC);
        bluetooth(BluetoothAdapter.STATE_OFF);
        Phone.waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        helper.setReconnectedDeviceMac(Sensor.MAC);
        bluetooth(BluetoothAdapter.STATE_ON);
        Phone.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        helper.stopBleScan();
        Phone.waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(false);
        helper.startBleScan();
        hear("failure " + BleScanException.BLUETOOTH_DISABLED);
        shadowOf(adapter).setEnabled(true);
        helper.startBleScan();
        Sensor.advertise(Sensor.frame(26f));
        hear("scan " + Sensor.MAC);
    }

    @Test
    public void bleUtilsFollowTheAdapterAndFormatMacs() {
        assertFalse(BleUtils.isSupportBle(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(BleUtils.isSupportBle(app));
        assertTrue(BleUtils.isOpenBle(app));
        shadowOf(adapter).setEnabled(false);
        assertFalse(BleUtils.isOpenBle(app));
        assertEquals("c8fd19000001", BleUtils.getMacWithoutColons(Sensor.MAC));
        assertEquals(Sensor.MAC, BleUtils.getMacWithColons("c8fd19000001"));
    }
}
