package com.bradavan.tibeibao.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the 踢被宝 sensor, a Bluetooth LE device beside the bed. As a beacon it advertises
 * iBeacon frames, with the temperature × 100 as the major, to the scan callbacks that the app's
 * scan registered with Robolectric's Bluetooth adapter. As a GATT peripheral, on Robolectric's
 * GATT shadows, it offers service FFE0 with characteristic FFE1 (notify and write, with its 2902
 * descriptor), advertises that service's UUID, accepts every connection, sends the bytes it is
 * given as notifications and keeps what is written to it.
 */
public class Sensor {
    public static final String MAC = "C8:FD:19:00:00:01";
    private static final byte[] IBEACON = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
    private static final String UUID_HEX = "fda50693a4e24fb1afcfc6eb0764fe90";
    /** Flags, then the complete list of 16-bit service UUIDs: FFE0. */
    public static final byte[] SERVICE_FRAME = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xE0, (byte) 0xFF};
    private static final UUID SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic characteristic;

    /** The advertisement record that carries this temperature. */
    public static byte[] frame(float temperature) {
        ByteBuffer record = ByteBuffer.allocate(30).put(IBEACON);
        for (int i = 0; i < UUID_HEX.length(); i += 2) {
            record.put((byte) Integer.parseInt(UUID_HEX.substring(i, i + 2), 16));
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
            // Signal strength is fixed at -60 here, while a real advertisement's reading varies
            // with distance.
            scan.onLeScan(adapter.getRemoteDevice(MAC), -60, record);
        }
        Phone.idle();
    }

    /** From now on the sensor takes GATT connections: each gets the FFE0 service and is accepted. */
    public static void servePeripheral() {
        gatt = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(connection -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(connection).addDiscoverableService(service);
            shadowOf(connection).allowCharacteristicNotification(characteristic);
            gatt = connection;
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(connection).notifyConnection(MAC));
        });
    }

    /** Sends the bytes as a notification of FFE1 to the connected app. */
    public static void sendNotification(byte[] value) {
        characteristic.setValue(value);
        // Sent even if the app never enabled notifications through 2902, whereas a BLE peripheral
        // notifies only once that descriptor is set.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        Phone.idle();
    }

    /** What the app wrote to FFE1 last. */
    public static byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
