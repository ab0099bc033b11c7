package com.bradavan.tibeibao.stubs;

import android.bluetooth.BluetoothAdapter;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the 踢被宝 sensor, a Bluetooth LE beacon beside the bed: it advertises iBeacon
 * frames, with the temperature × 100 as the major, to the scan callbacks that the app's scan
 * registered with Robolectric's Bluetooth adapter.
 */
public class Sensor {
    public static final String MAC = "C8:FD:19:00:00:01";
    private static final byte[] IBEACON = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
    private static final String UUID = "fda50693a4e24fb1afcfc6eb0764fe90";

    /** The advertisement record that carries this temperature. */
    public static byte[] frame(float temperature) {
        ByteBuffer record = ByteBuffer.allocate(30).put(IBEACON);
        for (int i = 0; i < UUID.length(); i += 2) {
            record.put((byte) Integer.parseInt(UUID.substring(i, i + 2), 16));
        }
        record.putShort((short) Math.round(temperature * 100)); // major
        record.putShort((short) 1); // minor
        record.put((byte) 0xC5); // TX power at 1 m
        return record.array();
    }

    /** Sends one advertisement to every scan that is running, once the app's scan has started. */
    public static void advertise(byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Phone.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(adapter.getRemoteDevice(MAC), -60, record);
        }
        Phone.idle();
    }
}
