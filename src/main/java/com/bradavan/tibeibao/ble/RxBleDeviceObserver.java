/*
 * Callback base with empty bodies, so listeners override only the scan, connection and
 * notification events they need.
 */
package com.bradavan.tibeibao.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleScanResult;

public class RxBleDeviceObserver {
    public void onScanBleDevice(RxBleScanResult rxBleScanResult){};

    public void onScanFailure(int errorCode){}

    /**
     * The helper calls this after notifications open, not at link establishment.
     */
    public void onConnectSuccess(MyBleDevice device, RxBleConnection rxBleConnection){}

    public void onDisconnected(MyBleDevice device){}

    public void onConnectError(Throwable throwable){}

    public void onNotify(MyBleDevice device, byte[] bytes){}

    public void onNotifyError(Throwable throwable){}

}
