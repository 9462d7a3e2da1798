/*
 * Bound service that holds GATT connections to speakers, keyed by address, and reports their life
 * cycle as broadcasts. A client binds through LocalBinder, calls initialize() to get the adapter,
 * then connect() for the main speaker or connectAsSecondary() for others. The GATT callback drives
 * the rest: a connection starts service discovery, discovery turns on notifications for the
 * command characteristic, and each notification is broadcast with the speaker's address. Writes go
 * to the main speaker unless an address is given.
 */
package com.cylevel.enhance.manager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cylevel.enhance.utils.ConversionUtil;
import com.cylevel.enhance.utils.Logger;

import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps one GATT connection per speaker address (the main speaker and any secondaries), turns on
 * notifications on the speaker's command characteristic and broadcasts what happens.
 */
public class BluetoothLeService extends Service {
	private static final String TAG = "BluetoothLeService";

	/**
	 * The speaker's command service and its characteristic, which carries both the packets written
	 * to the speaker and the notifications coming back.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("5a2e0001-7c1b-4d8e-9f3a-2b6c8d4e1f00");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("5a2e0002-7c1b-4d8e-9f3a-2b6c8d4e1f00");
	/**
	 * The standard Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the speaker to send notifications.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String ACTION_GATT_CONNECTED = "com.cylevel.enhance.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.cylevel.enhance.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_GATT_SERVICES_DISCOVERY_FAILED = "com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_FAILED";
	public static final String ACTION_DATA_AVAILABLE = "com.cylevel.enhance.bluetooth.le.ACTION_DATA_AVAILABLE";
	/**
	 * Every broadcast carries DEVICE_ADDRESS, but only ACTION_DATA_AVAILABLE passes data, so
	 * EXTRA_DATA is absent from the other actions.
	 */
	public static final String DEVICE_ADDRESS = "com.cylevel.enhance.bluetooth.le.DEVICE_ADDRESS";
	public static final String EXTRA_DATA = "com.cylevel.enhance.bluetooth.le.EXTRA_DATA";

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * One BluetoothGatt per address; an entry is added on the first connect and removed when that
	 * same object reports a disconnect.
	 */
	private final HashMap<String, BluetoothGatt> mGatts = new HashMap<String, BluetoothGatt>();
	/**
	 * Null until connect() or setAsMainDevice() is called; used by disconnect() and by the
	 * one-argument write.
	 */
	private String mMainAddress;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must return true before any connect; while the adapter is null, connectAsSecondary returns
	 * false.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/** Connects the speaker and makes it the one writeCustomCharacteristic(value) goes to. */
	public boolean connect(String address) {
		// Set before the connection starts, so writes without an address go to this speaker from
		// then on.
		mMainAddress = address;
		return connectAsSecondary(address);
	}

	public boolean connectAsSecondary(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Logger.e(TAG, "Bluetooth not initialized or no address");
			return false;
		}
		// A known speaker is reconnected through its existing connection.
		BluetoothGatt gatt = mGatts.get(address);
		if (gatt != null) {
			return gatt.connect();
		}
		// autoConnect false asks for a direct connection; returning true only means the attempt
		// started, and the outcome arrives later as ACTION_GATT_CONNECTED or
		// ACTION_GATT_DISCONNECTED.
		mGatts.put(address, mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback));
		return true;
	}

	/**
	 * Only switches the target; no connection is made, so if this address has no entry in mGatts,
	 * one-argument writes are dropped.
	 */
	public void setAsMainDevice(String address) {
		mMainAddress = address;
	}

	/** Disconnects the main speaker; ACTION_GATT_DISCONNECTED follows. */
	public void disconnect() {
		// With no main address or no stored connection, nothing happens and no broadcast follows.
		BluetoothGatt gatt = mGatts.get(mMainAddress);
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public void writeCustomCharacteristic(byte[] value) {
		writeCustomCharacteristic(value, mMainAddress);
	}

	/** Writes one packet to the speaker at address; dropped while its characteristic is not known. */
	public void writeCustomCharacteristic(byte[] value, String address) {
		BluetoothGatt gatt = mGatts.get(address);
		BluetoothGattCharacteristic characteristic = gatt == null ? null : getCustomCharacteristic(gatt);
		if (characteristic == null) {
			Logger.e(TAG, "Characteristic not found for " + address);
			return;
		}
		characteristic.setValue(value);
		// The value is sent as one characteristic write, and the caller learns nothing about
		// whether the stack accepted it.
		gatt.writeCharacteristic(characteristic);
	}

	private static BluetoothGattCharacteristic getCustomCharacteristic(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(SERVICE_UUID);
		// getService returns null until discovery has finished on this gatt, so writes made before
		// discovery find no characteristic.
		return service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
	}

	private void broadcastUpdate(String action, String address, byte[] data) {
		Intent intent = new Intent(action);
		intent.putExtra(DEVICE_ADDRESS, address);
		if (data != null) {
			// Receivers get the data as text from ConversionUtil.bytesToHex, not as raw bytes.
			intent.putExtra(EXTRA_DATA, ConversionUtil.bytesToHex(data));
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.i(TAG, "Connected to " + address);
				broadcastUpdate(ACTION_GATT_CONNECTED, address, null);
				// CONNECTED is broadcast before discovery, so writes only take effect after
				// ACTION_GATT_SERVICES_DISCOVERED.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Logger.i(TAG, "Disconnected from " + address);
				// The identity check leaves the map alone if a different object is stored for this
				// address; either way this gatt is closed, so the next connect for a removed
				// address builds a new one.
				if (mGatts.get(address) == gatt) {
					mGatts.remove(address);
				}
				gatt.close();
				broadcastUpdate(ACTION_GATT_DISCONNECTED, address, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String address = gatt.getDevice().getAddress();
			BluetoothGattCharacteristic characteristic = getCustomCharacteristic(gatt);
			// A failed status and a speaker without the command characteristic both end here, and
			// the connection stays open.
			if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERY_FAILED, address, null);
				return;
			}
			// The speaker answers through notifications on the same characteristic.
			gatt.setCharacteristicNotification(characteristic, true);
			// setCharacteristicNotification only turns on delivery on the phone's side, and the
			// descriptor write is what asks the speaker to notify; if the descriptor is missing,
			// nothing is written and discovery is still reported as a success.
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			// Sent as soon as the descriptor write is requested, not when it completes.
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, address, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// Each notification becomes one ACTION_DATA_AVAILABLE broadcast tagged with the
			// sender's address, so replies from secondary speakers can be told apart.
			broadcastUpdate(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), value);
		}

		// Below API 33 the value only comes in the characteristic.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Passing to the three-argument overload keeps a single broadcast path for both API
			// levels.
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}
	};
}
