// Stands in for the speaker itself: simulated speakers by address, shared by the com.actions.ibluz stand-in (library path) and the GATT stand-in, speaking the app's packets 01FE0000 group code len 00 payload.
package com.actions.ibluz.speaker;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set keeps its payload by group, code and first payload byte (the selector); a query (see
 * receive) is answered with code | 0x80 and the value kept for code + 1 under the query's
 * selector, else the last one kept for it, else an empty payload.
 */
public class Speaker {

	/** Whoever carries the speaker's own packets (battery, 06/81 button presses) to the app. */
	public interface Listener {
		void onPacket(byte[] packet);

		default void onDisconnected() {
		}
	}

	private static final Map<String, Speaker> speakers = new LinkedHashMap<>();

	public final String model;
	/** The advertised name, "iHome " and the model. */
	public final String name;
	/** Upper-case "AA:BB:CC:DD:EE:FF". */
	public final String address;
	/** Receives and keeps but never answers. */
	public boolean silent;
	public boolean connectable = true;
	/** Every packet received, as upper-case hex with no spaces. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, byte[]> kept = new HashMap<>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private int mode;
	private String fwVersion;
	private String pendingVersion;
	private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	private byte[] firmware;

	public static synchronized Speaker add(String model, String address) {
		Speaker speaker = new Speaker(model, address.toUpperCase());
		speakers.put(speaker.address, speaker);
		return speaker;
	}

	public static synchronized Speaker find(String address) {
		return address == null ? null : speakers.get(address.toUpperCase());
	}

	public static synchronized List<Speaker> all() {
		return new ArrayList<>(speakers.values());
	}

	/** Drops every speaker; each first drops its link, so nothing from an earlier run still listens. */
	public static synchronized void clear() {
		for (Speaker speaker : speakers.values()) {
			speaker.disconnect();
			speaker.listeners.clear();
		}
		speakers.clear();
	}

	private Speaker(String model, String address) {
		this.model = model;
		this.name = "iHome " + model;
		this.address = address;
		setFwVersion("0.77");
		keep(0, 0x11, new byte[] {1});					// power on
		keep(0, 0x13, new byte[] {1});					// audio source Bluetooth
		keep(0, 0x15, new byte[] {4});					// battery 0..5
		keep(0, 0x1B, name.getBytes(StandardCharsets.UTF_8));
		keep(0, 0x1E, addressBytes());
		keep(2, 0x04, new byte[] {10});					// volume
		keep(5, 0x04, new byte[] {87, 50});				// FM 87.50
		keep(4, 0x04, new byte[] {8});					// light brightness 1..8
		keep(4, 0x02, new byte[] {0});					// light mode
		keep(4, 0x06, new byte[] {0});					// disco off
		keep(4, 0x0A, new byte[] {0});					// second light mode
		keep(5, 0x06, new byte[] {1, 87, 50});			// preset 1: FM 87.50
		for (byte slot = 2; slot >= 1; slot--) {		// alarms off at 7:00, gentle wake
			keep(1, 0x06, new byte[] {slot, 0, 7, 0, 0, 0, 0, 10, 0, 0});
			keep(1, 0x1D, new byte[] {slot, 1, 0, 0, 0, 0});
		}
		keep(1, 0x0A, new byte[] {1, 9});				// snooze
		keep(1, 0x1B, new byte[] {1, 0, 0, 10});		// sleep timer off
	}

	/** An app packet: 01 FE 00 00, group, code, length (header included) 00, payload. */
	public static byte[] packet(int group, int code, byte[] payload) {
		byte[] packet = new byte[payload.length + 8];
		packet[0] = 1;
		packet[1] = (byte) 0xFE;
		packet[4] = (byte) group;
		packet[5] = (byte) code;
		packet[6] = (byte) packet.length;
		System.arraycopy(payload, 0, packet, 8, payload.length);
		return packet;
	}

	/**
	 * Reads one app packet; returns the reply packets. Queries are the odd codes below 0x10 and the
	 * even ones from 0x10 (0010 power, 0012 source, 001A name, 011A sleep timer, 011C gentle wake),
	 * but 001D asks the connect address that 001E sets.
	 */
	public List<byte[]> receive(byte[] packet) {
		int code = packet[5] & 0xFF;
		boolean evenQueries = code >= 0x10 && !(packet[4] == 0 && code >= 0x1D);
		return receive(packet, ((code & 1) == 0) == evenQueries);
	}

	public synchronized List<byte[]> receive(byte[] packet, boolean query) {
		StringBuilder hex = new StringBuilder();
		for (byte b : packet) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		log.add(hex.toString());
		int group = packet[4] & 0xFF;
		int code = packet[5] & 0xFF;
		byte[] payload = Arrays.copyOfRange(packet, 8, packet.length);
		List<byte[]> replies = new ArrayList<>();
		if (!query) {
			keep(group, code, payload);
			if (group == 0 && code == 0x13 && payload.length > 0) {
				mode = payload[0] == 3 ? 4 : 0;		// the source Radio is radio mode (4)
			}
		} else if (!silent) {
			byte[] value = payload.length > 0 ? kept.get(key(group, code + 1, payload[0] & 0xFF)) : null;
			if (value == null) {
				value = value(group, code + 1);
			}
			replies.add(packet(group, code | 0x80, value != null ? value : new byte[0]));
		}
		return replies;
	}

	/** The last payload set with (group, code), or null. */
	public synchronized byte[] value(int group, int code) {
		return kept.get(key(group, code, "last"));
	}

	private void keep(int group, int code, byte[] payload) {
		if (payload.length > 0) {
			kept.put(key(group, code, payload[0] & 0xFF), payload);
		}
		kept.put(key(group, code, "last"), payload);
	}

	private static String key(int group, int code, Object selector) {
		return group + "/" + code + "/" + selector;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/** Sends a packet of the speaker's own to whoever listens. */
	public void push(byte[] packet) {
		for (Listener listener : listeners) {
			listener.onPacket(packet);
		}
	}

	public void setBattery(int level) {
		synchronized (this) {
			keep(0, 0x15, new byte[] {(byte) level});
		}
		push(packet(0, 0x94, new byte[] {(byte) level}));
	}

	/** 06/81: the address low byte first, then a zero byte and the key code, 1 short, 2 long. */
	public void pressButton(boolean longPress) {
		byte[] payload = new byte[8];
		byte[] address = addressBytes();
		for (int i = 0; i < 6; i++) {
			payload[i] = address[5 - i];
		}
		payload[7] = (byte) (longPress ? 2 : 1);
		push(packet(6, 0x81, payload));
	}

	/** The speaker drops the link. */
	public void disconnect() {
		for (Listener listener : listeners) {
			listener.onDisconnected();
		}
	}

	public synchronized int getMode() {
		return mode;
	}

	public synchronized void setMode(int mode) {
		this.mode = mode;
	}

	public synchronized String getFwVersion() {
		return fwVersion;
	}

	/** "0.77" is answered to 0003 as 00/83 with 00 4D. */
	public synchronized void setFwVersion(String version) {
		fwVersion = version;
		String[] parts = version.split("\\.");
		keep(0, 0x04, new byte[] {(byte) Integer.parseInt(parts[0]), (byte) Integer.parseInt(parts[1])});
	}

	/** The last firmware file received whole over the custom data channel, or null. */
	public synchronized byte[] firmware() {
		return firmware;
	}

	/**
	 * The firmware channel (custom data): 'V' asks "V" version "\n" module; 'D' carries a piece of
	 * the file and 'E' version ends it, each answered 'A'; 'B' reboots into the new version; 'R'
	 * drops what was received.
	 */
	public synchronized byte[] receiveData(byte[] data) {
		if (silent) {
			return null;
		}
		switch (data[0]) {
			case 'V':
				return ("V" + fwVersion + "\n" + model).getBytes(StandardCharsets.UTF_8);
			case 'D':
				incoming.write(data, 1, data.length - 1);
				return new byte[] {'A'};
			case 'E':
				pendingVersion = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
				firmware = incoming.toByteArray();
				incoming.reset();
				return new byte[] {'A'};
			case 'B':
				if (pendingVersion != null) {
					setFwVersion(pendingVersion);
					pendingVersion = null;
				}
				return null;
			case 'R':
				incoming.reset();
				pendingVersion = null;
				return null;
		}
		return null;
	}

	private byte[] addressBytes() {
		byte[] bytes = new byte[6];
		String[] parts = address.split(":");
		for (int i = 0; i < 6; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
