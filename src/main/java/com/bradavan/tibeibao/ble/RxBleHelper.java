/*
 * Wraps an RxBleClient as a process-wide singleton that scans for devices, keeps one MyBleDevice
 * per MAC address, and relays scan, connection and notification events to every registered
 * observer. Scan results arrive on the main thread through onScanResult, which notifies observers
 * and then calls connect when the result matches the reconnect MAC. The shared state is
 * scanSubscription, which marks whether a scan is running, the MAC-keyed device map, and
 * reconnectedDeviceMac. A disconnect of the reconnect target triggers a filtered rescan, and
 * Bluetooth adapter on/off broadcasts stop or start scanning.
 */
package com.bradavan.tibeibao.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleScanException;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class RxBleHelper {
	private static RxBleHelper instance;
	private RxBleClient mRxBleClient;
	/**
	 * A copy-on-write list lets an observer unregister while a relay loop is running, with no
	 * ConcurrentModificationException, because each loop iterates over a snapshot.
	 */
	private CopyOnWriteArrayList<RxBleDeviceObserver> mRxBleDeviceObservers;
	/**
	 * Entries are added only by connect and removed only when disconnectAll clears the whole map.
	 */
	private HashMap<String, MyBleDevice> myBleDeviceHashMap;
	/**
	 * Non-null while a scan is running, which lets the start methods ignore repeat calls; stop,
	 * restart and scan failure set it back to null.
	 */
	private Subscription scanSubscription;
	private Context applicationContext;
	private BleDeviceBroadcastReceiver bleBroadcastReceiver;
	/**
	 * A null or blank value turns off both rescan on disconnect and connect on scan match.
	 */
	private String reconnectedDeviceMac;
	/**
	 * Bound to the main looper and used only for the delayed restart, so stopBleScan can cancel
	 * that restart by clearing every pending callback.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public static final UUID filterServiceUUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	/**
	 * Notification and write both use the same characteristic UUID.
	 */
	public static final UUID notificationUUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
	public static final UUID writeUUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

	private RxBleHelper(Context context) {
		this.applicationContext = context.getApplicationContext();
		mRxBleClient = RxBleClient.create(applicationContext);
		mRxBleDeviceObservers = new CopyOnWriteArrayList<>();
		myBleDeviceHashMap = new HashMap<>();

		bleBroadcastReceiver = new BleDeviceBroadcastReceiver();
		IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Listens for adapter on/off changes so scanning follows the Bluetooth state.
		context.registerReceiver(bleBroadcastReceiver, stateChangeFilter);
	}

	/**
	 * Only the context from the first call is used, and only its application context is kept;
	 * contexts passed on later calls are ignored.
	 */
	public static RxBleHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (RxBleHelper.class) {
				if (instance == null) {
					instance = new RxBleHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Only drops the static reference, so the next getInstance call builds a new helper with a new
	 * client, an empty device map and a new receiver.
	 */
	public static void clearInstance(){
		instance = null;
	}

	public void registerRxBleDeviceObserver(RxBleDeviceObserver observer) {
		// Null observers and observers that are already registered are ignored, so each observer
		// gets every event once.
		if (observer != null && !mRxBleDeviceObservers.contains(observer)) {
			mRxBleDeviceObservers.add(observer);
		}
	}

	public void unregisterRxBleDeviceObserver(RxBleDeviceObserver observer) {
		if (observer != null && mRxBleDeviceObservers.contains(observer)) {
			mRxBleDeviceObservers.remove(observer);
		}
	}

	/**
	 * Each relay method calls every observer in turn and catches and prints any throwable, so one
	 * failing observer does not block the observers after it.
	 */
	public void onScanBleDeviceCallback(RxBleScanResult scanResult) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onScanBleDevice(scanResult);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	public void onScanFailureCallback(int errorCode) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onScanFailure(errorCode);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	public void onConnectSuccessCallback(MyBleDevice myBleDevice, RxBleConnection connection) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onConnectSuccess(myBleDevice, connection);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	public void onDisconnectedCallback(MyBleDevice myBleDevice) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onDisconnected(myBleDevice);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
		// The guard runs first, which keeps equals from being called on a null MAC. The rescan
		// happens after all observers have been told about the disconnect.
		if (isReconnectedIfNeed() && reconnectedDeviceMac.equals(myBleDevice.getDeviceMac())) {
			restartBleScanByUuidFilter();
		}
	}

	void onConnectError(Throwable throwable) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onConnectError(throwable);
			} catch (Throwable throwable1) {
				throwable1.printStackTrace();
			}
		}
	}

	public void onNotifyCallback(MyBleDevice myBleDevice, byte[] value) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onNotify(myBleDevice, value);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	public void onNotifyError(Throwable throwable) {
		for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
			try {
				observer.onNotifyError(throwable);
			} catch (Throwable throwable1) {
				throwable1.printStackTrace();
			}
		}
	}

	public boolean isReconnectedIfNeed() {
		// For example, "  " trims to length 0 and counts as not set.
		return reconnectedDeviceMac != null && reconnectedDeviceMac.trim().length() > 0;
	}

	public void setReconnectedDeviceMac(String reconnectedDeviceMac) {
		this.reconnectedDeviceMac = reconnectedDeviceMac;
	}

	public void startBleScanByUuidFilter() {
		if (scanSubscription == null) {
			// Filters the scan by service UUID and delivers results on the main thread; the call
			// does nothing while a scan is already running.
			scanSubscription = mRxBleClient.scanBleDevices(filterServiceUUID).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onScanResult, this::onScanFailure);
		}
	}

	public void startBleScan() {
		if (scanSubscription == null) {
			scanSubscription = mRxBleClient.scanBleDevices().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onScanResult, this::onScanFailure);
		}
	}

	public void restartBleScanByUuidFilter() {
		// With no scan running, the new scan starts at once. Otherwise the current scan is stopped
		// and a new one starts after 1500 ms.
		if(scanSubscription == null){
			startBleScanByUuidFilter();
		}else{
			scanSubscription.unsubscribe();
			scanSubscription = null;
			// Give the stack a moment before scanning again
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startBleScanByUuidFilter();
				}
			}, 1500);
		}
	}

	public void stopBleScan() {
		// Removes a pending delayed restart, so a stop is not undone when that restart fires up to
		// 1.5 s later.
		handler.removeCallbacksAndMessages(null);
		if (scanSubscription != null) {
			scanSubscription.unsubscribe();
			scanSubscription = null;
		}
	}

	final void onScanResult(RxBleScanResult scanResult) {
		// Catches exceptions from logging, observers and the reconnect attempt so they do not
		// reach the scan subscription.
		try {
			String msg = "onScanResult: name:" + scanResult.getBleDevice().getName() + " mac:" + scanResult.getBleDevice().getMacAddress();
			System.out.println(msg);
			onScanBleDeviceCallback(scanResult);
			reconnectDeviceIfNeed(scanResult);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	final void onScanFailure(Throwable throwable) {
		// Stays -1 when the throwable is not a BleScanException.
		int errorCode = -1;
		if (throwable instanceof BleScanException) {
			BleScanException bleScanException = (BleScanException) throwable;
			errorCode = bleScanException.getReason();
		}
		// The failed stream has already ended, so clearing it lets a later start call begin a new
		// scan.
		scanSubscription = null;
		onScanFailureCallback(errorCode);
		System.out.println("onScanFailure other error, " + throwable.toString());
	}

	private void reconnectDeviceIfNeed(RxBleScanResult scanResult) {
		if (isReconnectedIfNeed()) {
			RxBleDevice bleDevice = scanResult.getBleDevice();
			// This runs for every matching result while the scan continues. connect reuses the
			// existing map entry, so it does not create extra devices.
			if (bleDevice.getMacAddress().equals(reconnectedDeviceMac)) {
				connect(bleDevice.getMacAddress());
			}
		}
	}

	/**
	 * True as soon as any tracked device reports that it is connected.
	 */
	public boolean isConnect() {
		boolean isSuccess = false;
		for (MyBleDevice myBleDevice : myBleDeviceHashMap.values()) {
			if (myBleDevice != null && myBleDevice.isConnected()) {
				isSuccess = true;
				break;
			}
		}
		return isSuccess;
	}

	/**
	 * Returns the first connected device in HashMap order, which is not defined when several
	 * devices are connected.
	 */
	public MyBleDevice getConnectedDevice() {
		for (MyBleDevice myBleDevice : myBleDeviceHashMap.values()) {
			if (myBleDevice != null && myBleDevice.isConnected()) {
				return myBleDevice;
			}
		}
		return null;
	}

	/**
	 * Returns null both for an unknown MAC and for a known device that is not connected.
	 */
	public MyBleDevice getConnectedDevice(String macAddress) {
		MyBleDevice targetBleDevice = myBleDeviceHashMap.get(macAddress);
		if(targetBleDevice != null && targetBleDevice.isConnected()){
			return targetBleDevice;
		}
		return null;
	}

	public boolean isConnected(String macAddress) {
		MyBleDevice targetBleDevice = myBleDeviceHashMap.get(macAddress);
		return targetBleDevice != null && targetBleDevice.isConnected();
	}

	public void connect(String macAddress) {
		RxBleDevice bleDevice = mRxBleClient.getBleDevice(macAddress);
		// The RxBleDevice fetched above is used only when no entry exists yet for this MAC.
		MyBleDevice myBleDevice = myBleDeviceHashMap.get(macAddress);
		if (myBleDevice == null) {
			myBleDevice = new MyBleDevice(applicationContext, bleDevice);
			myBleDeviceHashMap.put(macAddress, myBleDevice);
		}
		myBleDevice.connect();
	}

	public void disconnectAll() {
		for (MyBleDevice myBleDevice : myBleDeviceHashMap.values()) {
			if (myBleDevice != null && myBleDevice.isConnected()) {
				myBleDevice.disconnect();
			}
		}
		// The map is cleared even of devices that were not connected, so the next connect builds a
		// new MyBleDevice.
		myBleDeviceHashMap.clear();
	}

	public void disconnect(String macAddress) {
		// Unlike disconnectAll, this keeps the map entry, so a later connect reuses the same
		// object.
		MyBleDevice targetBleDevice = myBleDeviceHashMap.get(macAddress);
		if (targetBleDevice != null && targetBleDevice.isConnected()) {
			targetBleDevice.disconnect();
		}
	}

	private class BleDeviceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// If the extra is missing, ERROR matches no case and nothing happens.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						System.out.println("Bluetooth off");
						stopBleScan();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						System.out.println("Turning Bluetooth off");
						break;
					case BluetoothAdapter.STATE_ON:
						System.out.println("Bluetooth on");
						// When Bluetooth comes back on, a reconnect target starts an unfiltered
						// scan; the disconnect path uses the UUID-filtered scan instead.
						if(isReconnectedIfNeed()){
							startBleScan();
						}
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						System.out.println("Turning Bluetooth on");
						break;
				}
			}
		}
	}
}
