/*
 * Static helpers that check whether the device can use Bluetooth Low Energy and whether its
 * adapter is on, ask the user to turn it on, and convert MAC strings between colon-separated and
 * bare twelve-character forms. Both checks use the same gate order: platform version, then the BLE
 * feature flag, then the adapter.
 */
package com.bradavan.tibeibao.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtils {
    /**
     * 是否支持蓝牙
     * @param context
     * @return
     */
    public static boolean isSupportBle(Context context) {
        boolean b = false;
        //先判断4.3版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (context != null) {
                b = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                if (b) {
                    BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = mBluetoothManager.getAdapter();
                    // The feature flag can be true while no adapter is returned, so a missing
                    // adapter still counts as unsupported.
                    if (adapter == null) {
                        b = false;
                    }
                }
            }
        }
        return b;
    }

    public static boolean isOpenBle(Context context) {
        boolean b = false;
        //先判断4.3版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (context != null) {
                b = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                if (b) {
                    BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adapter = mBluetoothManager.getAdapter();
                    // Unlike isSupportBle, a present but disabled adapter also yields false.
                    if (adapter == null || !adapter.isEnabled()) {
                        b = false;
                    }
                }
            }
        }
        return b;
    }

    public static void openBle(Activity from, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // With a null activity nothing is started; otherwise the user's choice returns to that
        // activity's onActivityResult under requestCode.
        if (from != null) {
            from.startActivityForResult(enableBtIntent, requestCode);
        }
    }


    /**
     * 去掉冒号的mac
     *
     * @param srcMac
     * @return
     */
    public static String getMacWithoutColons(String srcMac) {
        // Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
        String mac = srcMac.replaceAll(":", "");
        return mac.toLowerCase();
    }

    /**
     * FF:FF:FF:FF:FF:FF
     *
     * @param srcMac mac地址
     * @return
     */
    public static String getMacWithColons(String srcMac) {
        // Needs at least 12 characters, or substring throws; extra characters are dropped.
        // Example: "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
        String mac = srcMac.substring(0, 2);
        mac += ":" + srcMac.substring(2, 4);
        mac += ":" + srcMac.substring(4, 6);
        mac += ":" + srcMac.substring(6, 8);
        mac += ":" + srcMac.substring(8, 10);
        mac += ":" + srcMac.substring(10, 12);
        return mac.toUpperCase();
    }
}
