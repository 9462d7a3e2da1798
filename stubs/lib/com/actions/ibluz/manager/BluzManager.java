// Stands in for the com.actions.ibluz SDK's BluzManager: custom commands and data, mode, volume and radio of the linked simulated speaker (com.actions.ibluz.speaker.Speaker); callbacks come on the main looper.
package com.actions.ibluz.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.speaker.Speaker;

import java.util.Arrays;

public class BluzManager {

	/** Custom command code, then the speaker's packet group, query command and set command. */
	private static final int[][] CODES = {
			{0x60, 0, 0x10, 0x11},
			{128, 0, 0x01, 0x01}, {129, 0, 0x02, 0x02}, {130, 0, 0x03, 0x03}, {131, 0, 0x10, 0x11},
			{132, 0, 0x12, 0x13}, {133, 0, 0x15, 0x16}, {134, 0, 0x17, 0x18}, {135, 0, 0x19, 0x19},
			{160, 1, 0x01, 0x02}, {161, 1, 0x03, 0x04}, {173, 1, 0x05, 0x06}, {162, 1, 0x07, 0x08},
			{163, 1, 0x09, 0x0A}, {164, 1, 0x0B, 0x0C}, {165, 1, 0x0D, 0x0E}, {166, 1, 0x0F, 0x0F},
			{167, 1, 0x10, 0x11}, {168, 1, 0x12, 0x12}, {169, 1, 0x13, 0x13}, {170, 1, 0x14, 0x14},
			{171, 1, 0x15, 0x15}, {172, 1, 0x16, 0x17}, {174, 1, 0x18, 0x19}, {175, 1, 0x1A, 0x1B},
			{144, 2, 0x01, 0x02}, {149, 3, 0x01, 0x02}, {136, 4, 0x01, 0x02}, {137, 4, 0x03, 0x04},
			{153, 5, 0x05, 0x06}};

	private Speaker speaker;
	private BluzManagerData.OnCustomCommandListener customCommandListener;
	private BluzManagerData.OnCustomDataListener customDataListener;
	private BluzManagerData.OnGlobalUIChangedListener globalUIChangedListener;
	private RadioManager radioManager;

	/** Battery reports the speaker sends by itself. */
	private final Speaker.Listener speakerListener = new Speaker.Listener() {
		public void onPacket(byte[] packet) {
			if (packet[4] == 0 && (packet[5] & 0xFF) == 0x94) {
				final int level = packet[8];
				post(() -> {
					if (globalUIChangedListener != null) globalUIChangedListener.onBatteryChanged(level, false);
				});
			}
		}
	};

	public BluzManager(Context context, IBluzDevice device, final BluzManagerData.OnManagerReadyListener listener) {
		BluetoothDevice connected = device.getConnectedDevice();
		speaker = connected == null ? null : Speaker.find(connected.getAddress());
		if (speaker != null) speaker.addListener(speakerListener);
		post(() -> listener.onReady());
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** The type (3 query, 4 set) above the one-byte code. */
	public static int buildKey(int type, int key) {
		return (type << 8) | key;
	}

	/** Each reply comes back to the custom command listener under the key that asked; a mode the command changes is reported. */
	public void sendCustomCommand(final int key, int arg1, int arg2, byte[] data) {
		Speaker s = speaker;
		if (s == null) return;
		boolean query = (key >> 8) == 3;
		final int mode = s.getMode();
		for (int[] code : CODES) {
			if (code[0] == (key & 0xFF)) {
				byte[] packet = Speaker.packet(code[1], query ? code[2] : code[3], data != null ? data : new byte[0]);
				for (byte[] reply : s.receive(packet, query)) {
					final byte[] params = Arrays.copyOfRange(reply, 8, reply.length);
					post(() -> {
						if (customCommandListener != null) customCommandListener.onReady(key, 0, 0, params);
					});
				}
			}
		}
		final int newMode = s.getMode();
		if (newMode != mode) {
			post(() -> {
				if (globalUIChangedListener != null) globalUIChangedListener.onModeChanged(newMode);
			});
		}
	}

	public void sendCustomData(byte[] data) {
		Speaker s = speaker;
		final byte[] reply = s == null ? null : s.receiveData(data);
		if (reply != null) {
			post(() -> {
				if (customDataListener != null) customDataListener.onReady(reply);
			});
		}
	}

	public void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener) {
		customCommandListener = listener;
	}

	public void setOnCustomDataListener(BluzManagerData.OnCustomDataListener listener) {
		customDataListener = listener;
	}

	/** A new listener first hears the battery and volume the speaker has. */
	public void setOnGlobalUIChangedListener(final BluzManagerData.OnGlobalUIChangedListener listener) {
		globalUIChangedListener = listener;
		final Speaker s = speaker;
		if (listener != null && s != null) {
			post(() -> {
				listener.onBatteryChanged(s.value(0, 0x15)[0], false);
				listener.onVolumeChanged(s.value(2, 0x04)[0], false);
			});
		}
	}

	public void setSystemTime() {
	}

	public void setVolume(final int volume) {
		Speaker s = speaker;
		if (s != null) s.receive(Speaker.packet(2, 0x04, new byte[] {(byte) volume}), false);
		post(() -> {
			if (globalUIChangedListener != null) globalUIChangedListener.onVolumeChanged(volume, false);
		});
	}

	/** Always answered with onModeChanged. */
	public void setMode(final int mode) {
		Speaker s = speaker;
		if (s != null) s.setMode(mode);
		post(() -> {
			if (globalUIChangedListener != null) globalUIChangedListener.onModeChanged(mode);
		});
	}

	public IRadioManager getRadioManager(final BluzManagerData.OnManagerReadyListener listener) {
		if (radioManager == null) radioManager = new RadioManager();
		post(() -> listener.onReady());
		return radioManager;
	}

	public void release() {
		if (speaker != null) speaker.removeListener(speakerListener);
		speaker = null;
		customCommandListener = null;
		customDataListener = null;
		globalUIChangedListener = null;
	}

	/** Band and channel live in the speaker as the 0502 and 0504 payloads (channel as MHz, hundredths). */
	private class RadioManager implements IRadioManager {
		private BluzManagerData.OnRadioUIChangedListener listener;

		/** A new listener first hears the band and channel the speaker has. */
		public void setOnRadioUIChangedListener(final BluzManagerData.OnRadioUIChangedListener listener) {
			this.listener = listener;
			final Speaker s = speaker;
			if (listener == null || s == null) return;
			post(() -> {
				byte[] band = s.value(5, 0x02);
				byte[] channel = s.value(5, 0x04);
				listener.onBandChanged(band == null ? 0 : band[0] & 0xFF);
				listener.onChannelChanged(channel == null ? 0 : (channel[0] & 0xFF) * 1000 + (channel[1] & 0xFF) * 10);
			});
		}

		public void setBand(final int band) {
			Speaker s = speaker;
			if (s != null) s.receive(Speaker.packet(5, 0x02, new byte[] {(byte) band}), false);
			final BluzManagerData.OnRadioUIChangedListener l = listener;
			if (l != null) post(() -> l.onBandChanged(band));
		}

		public void select(final int channel) {
			Speaker s = speaker;
			if (s != null) s.receive(Speaker.packet(5, 0x04, new byte[] {(byte) (channel / 1000), (byte) (channel % 1000 / 10)}), false);
			final BluzManagerData.OnRadioUIChangedListener l = listener;
			if (l != null) post(() -> l.onChannelChanged(channel));
		}
	}
}
