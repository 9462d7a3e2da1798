// Stand-in for the speaker's GATT side: advertises the simulated speakers (com.actions.ibluz.speaker.Speaker) to LE scans and answers writes on BluetoothLeService's characteristic with notifications.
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
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.manager.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;

public class GattSpeakers {
	/** Speakers connected from now on offer the service without its characteristic, as an iBT297 on firmware 0.58. */
	public static boolean oldFirmware;

	/**
	 * Makes the app's bindService(BluetoothLeService) bind the real service; Robolectric hands out
	 * no binder by itself. Call once per test, before the app binds it.
	 */
	public static void install(Application app) {
		Intent intent = new Intent(app, BluetoothLeService.class);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
	}

	/** Every speaker in Speaker.all() advertises once to the LE scans running now. */
	public static void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (final Speaker speaker : Speaker.all()) {
			BluetoothDevice device = adapter.getRemoteDevice(speaker.address);
			shadowOf(device).setName(speaker.name);
			shadowOf(device).setGattConnectionInterceptor(gatt -> attach(speaker, gatt));
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
					shadowOf(adapter).getLeScanCallbacks())) {
				callback.onLeScan(device, -50, new byte[0]);
			}
		}
	}

	/** A new connectGatt to the speaker: it offers the service and comes up a moment later, as on a phone. */
	private static void attach(final Speaker speaker, final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		if (!oldFirmware) service.addCharacteristic(c);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(c);
		final Relay relay = new Relay(speaker, gatt, shadow.getGattCallback());
		shadow.setGattCallback(relay);
		post(new Runnable() {
			@Override
			public void run() {
				if (speaker.connectable) {
					shadow.notifyConnection(speaker.address);
				} else {
					relay.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
				}
			}
		});
	}

	/** Sits between Robolectric's BluetoothGatt and the app's callback: writes go to the speaker, its packets come back as notifications. */
	static class Relay extends BluetoothGattCallback implements Speaker.Listener {
		final Speaker speaker;
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		boolean notifying;

		Relay(Speaker speaker, BluetoothGatt gatt, BluetoothGattCallback app) {
			this.speaker = speaker;
			this.gatt = gatt;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			speaker.removeListener(this);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				speaker.addListener(this);
			} else {
				notifying = false;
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
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			final byte[] packet = c.getValue().clone();
			app.onCharacteristicWrite(g, c, status);
			// The speaker takes one packet at a time on the main thread and answers by notification.
			post(new Runnable() {
				@Override
				public void run() {
					for (byte[] reply : speaker.receive(packet)) {
						send(reply);
					}
				}
			});
		}

		@Override
		public void onPacket(final byte[] packet) {
			post(new Runnable() {
				@Override
				public void run() {
					send(packet);
				}
			});
		}

		@Override
		public void onDisconnected() {
			post(new Runnable() {
				@Override
				public void run() {
					shadowOf(gatt).notifyDisconnection(speaker.address);
				}
			});
		}

		private void send(byte[] packet) {
			if (shadowOf(gatt).isConnected() && notifying) {
				app.onCharacteristicChanged(gatt, gatt.getService(BluetoothLeService.SERVICE_UUID)
						.getCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID), packet);
			}
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
