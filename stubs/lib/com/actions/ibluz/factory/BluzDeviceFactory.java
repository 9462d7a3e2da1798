// Stands in for the com.actions.ibluz SDK's BluzDeviceFactory: its device links to the simulated speakers (com.actions.ibluz.speaker.Speaker); callbacks come on the main looper.
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.speaker.Speaker;

public class BluzDeviceFactory {

	public static IBluzDevice getDevice(Context context) {
		return new BluzDevice();
	}

	public static IBluzDevice getDevice(Context context, String type) {
		return new BluzDevice();
	}

	/** Connects to a registered, connectable speaker; anything else fails with SPP failure (14). */
	private static class BluzDevice implements IBluzDevice, Speaker.Listener {
		private OnConnectionListener connectionListener;
		private OnDiscoveryListener discoveryListener;
		private BluetoothDevice connected;
		private Speaker speaker;

		private static void post(Runnable runnable) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}

		public boolean isEnabled() {
			return BluetoothAdapter.getDefaultAdapter().isEnabled();
		}

		public boolean enable() {
			return BluetoothAdapter.getDefaultAdapter().enable();
		}

		public boolean disable() {
			return BluetoothAdapter.getDefaultAdapter().disable();
		}

		public void startDiscovery() {
			BluetoothAdapter.getDefaultAdapter().startDiscovery();
		}

		public void retry(BluetoothDevice device) {
			connect(device);
		}

		public synchronized void connect(final BluetoothDevice device) {
			final Speaker found = Speaker.find(device.getAddress());
			if (found == null || !found.connectable) {
				post(() -> {
					if (discoveryListener != null) discoveryListener.onConnectionStateChanged(device, 14);
				});
				return;
			}
			if (speaker != null) speaker.removeListener(this);
			speaker = found;
			speaker.addListener(this);
			connected = device;
			post(() -> {
				if (connectionListener != null) connectionListener.onConnected(device);
			});
		}

		public synchronized void disconnect(BluetoothDevice device) {
			if (connected != null && connected.getAddress().equals(device.getAddress())) {
				onDisconnected();
			}
		}

		/** The link went down, from either end. */
		public synchronized void onDisconnected() {
			final BluetoothDevice device = connected;
			if (device == null) return;
			speaker.removeListener(this);
			speaker = null;
			connected = null;
			post(() -> {
				if (connectionListener != null) connectionListener.onDisconnected(device);
			});
		}

		public void onPacket(byte[] packet) {
		}

		/** Else a speaker the phone itself has linked (bonded). */
		public BluetoothDevice getConnectedDevice() {
			if (connected == null) {
				for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
					if (Speaker.find(device.getAddress()) != null) return device;
				}
			}
			return connected;
		}

		public BluetoothDevice getConnectedA2dpDevice() {
			return connected;
		}

		public void setOnConnectionListener(OnConnectionListener listener) {
			connectionListener = listener;
		}

		public void setOnDiscoveryListener(OnDiscoveryListener listener) {
			discoveryListener = listener;
		}

		public synchronized void release() {
			if (speaker != null) speaker.removeListener(this);
			speaker = null;
			connected = null;
			connectionListener = null;
			discoveryListener = null;
		}
	}
}
