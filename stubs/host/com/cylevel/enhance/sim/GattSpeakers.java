// Stand-in for the speaker's GATT side: advertises simulated speakers to LE scans and answers writes on BluetoothLeService's characteristic with notifications.
package com.cylevel.enhance.sim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.speaker.SpeakerModel;
import com.cylevel.enhance.manager.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GattSpeakers {

	private static final Map<String, Speaker> speakers = new LinkedHashMap<String, Speaker>();

	/** One advertised speaker: its device, its model and its open GATT connections. */
	public static class Speaker {
		public final BluetoothDevice device;
		public final SpeakerModel model;
		final List<BluetoothGatt> gatts = new ArrayList<BluetoothGatt>();

		Speaker(BluetoothDevice device, SpeakerModel model) {
			this.device = device;
			this.model = model;
		}

		/** Sends an unsolicited packet (battery, button press) to every connection with notifications on. */
		public void push(final byte[] packet) {
			post(new Runnable() {
				@Override
				public void run() {
					for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(gatts)) {
						send(gatt, packet);
					}
				}
			});
		}

		/** The speaker drops every connection (switched off or out of range). */
		public void disconnect() {
			for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(gatts)) {
				shadowOf(gatt).notifyDisconnection(device.getAddress());
			}
		}

		private void send(BluetoothGatt gatt, byte[] packet) {
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			Relay relay = (Relay) shadow.getGattCallback();
			if (shadow.isConnected() && relay.notifying) {
				relay.app.onCharacteristicChanged(gatt, gatt.getService(BluetoothLeService.SERVICE_UUID)
						.getCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID), packet);
			}
		}

		void attach(final BluetoothGatt gatt) {
			final ShadowBluetoothGatt shadow = shadowOf(gatt);
			BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(c);
			shadow.setGattCallback(new Relay(this, shadow.getGattCallback()));
			gatts.add(gatt);
			// The link comes up a moment after connectGatt returns, as on a phone.
			post(new Runnable() {
				@Override
				public void run() {
					shadow.notifyConnection(device.getAddress());
				}
			});
		}
	}

	/** Sits between Robolectric's BluetoothGatt and the app's callback and hands writes to the model. */
	static class Relay extends BluetoothGattCallback {
		final Speaker speaker;
		final BluetoothGattCallback app;
		boolean notifying;

		Relay(Speaker speaker, BluetoothGattCallback app) {
			this.speaker = speaker;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
				notifying = false;
				speaker.gatts.remove(g);
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
				notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final byte[] packet = c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			// The speaker works on the main thread, one packet at a time, and answers by notification.
			post(new Runnable() {
				@Override
				public void run() {
					for (byte[] reply : speaker.model.receive(packet)) {
						speaker.send(g, reply);
					}
				}
			});
		}
	}

	/**
	 * Makes the app's bindService(BluetoothLeService) bind the real service (Robolectric hands out
	 * no binder by itself) and forgets the speakers of an earlier run. Call once per test.
	 */
	public static void install(Application app) {
		speakers.clear();
		Intent intent = new Intent(app, BluetoothLeService.class);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
	}

	/**
	 * Adds a speaker named name (e.g. "iBT297") at address and advertises it to the running LE
	 * scans. A connectGatt to it connects, its service has the characteristic, and what is written
	 * there goes to model.
	 */
	public static Speaker advertise(String name, String address, SpeakerModel model) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		final Speaker speaker = new Speaker(device, model);
		shadowOf(device).setGattConnectionInterceptor(gatt -> speaker.attach(gatt));
		speakers.put(address, speaker);
		advertise();
		return speaker;
	}

	/** Every speaker advertises once more to the running LE scans (as it does every moment). */
	public static void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			for (Speaker speaker : speakers.values()) {
				callback.onLeScan(speaker.device, -50, new byte[0]);
			}
		}
	}

	public static Speaker get(String address) {
		return speakers.get(address);
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
