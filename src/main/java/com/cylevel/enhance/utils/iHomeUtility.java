package com.cylevel.enhance.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.cylevel.enhance.manager.IBluetoothManager;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between the speaker's hex byte strings and app values, plus model facts and the
 * shared progress dialog.
 */
public class iHomeUtility {

	private static ProgressDialog progressDialog;

	/** Two upper-case hex digits, e.g. 10 gives "0A". */
	public static String convertToHex(int value) {
		return String.format("%02X", value);
	}

	/** The value of a hex string, e.g. "0A" gives 10. */
	public static int convertToInt(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/** A hex byte as decimal, at least two digits, e.g. "0A" gives "10" and "01" gives "01". */
	public static String convertToString(String hex) {
		return String.format("%02d", convertToInt(hex));
	}

	/** Cuts text into pieces of the given length; the last piece may be shorter. */
	public static String[] splitStringEvery(String text, int length) {
		String[] parts = new String[(text.length() + length - 1) / length];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = text.substring(i * length, Math.min(text.length(), (i + 1) * length));
		}
		return parts;
	}

	/** The text held in the hex bytes data[start..], up to the first zero byte. */
	public static String dataToString(String[] data, int start) {
		byte[] bytes = new byte[data.length - start];
		int length = 0;
		for (int i = start; i < data.length && convertToInt(data[i]) != 0; i++) {
			bytes[length++] = (byte) convertToInt(data[i]);
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}

	/** The hex bytes of the text, e.g. "Hi" gives "4869". */
	public static String stringToData(String text) {
		return ConversionUtil.bytesToHex(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The hex bytes data[start..] as decimals joined by '|', e.g. {"01", "0A"} gives "1|10". */
	public static String dataToIntArrayString(String[] data, int start) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < data.length; i++) {
			if (i > start) sb.append("|");
			sb.append(convertToInt(data[i]));
		}
		return sb.toString();
	}

	/** Whether the name holds any of the models; a null name holds none. */
	public static boolean deviceNameContains(String name, String... models) {
		if (name == null) return false;
		for (String model : models) {
			if (name.contains(model)) return true;
		}
		return false;
	}

	public static int indexOfValueInArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}

	public static int indexOfValueInArray(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) return i;
		}
		return -1;
	}

	/** The highest volume the connected speaker takes with "0204". */
	public static int maxVolume() {
		return IBluetoothManager.sharedInstance.isConnectedTo("iBT751") ? 15 : 31;
	}

	/** Models whose alarm screen offers a single alarm. */
	public static boolean hasOnlyOneAlarm() {
		return IBluetoothManager.sharedInstance.isConnectedTo("iBT175", "iBT751");
	}

	/** Shows a spinner with the message; it closes by itself after the given seconds. */
	public static void showProgress(Context context, String message, int seconds) {
		hideProgress();
		progressDialog = ProgressDialog.show(context, null, message, true, false);
		final ProgressDialog shown = progressDialog;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shown == progressDialog) hideProgress();
			}
		}, seconds * 1000L);
	}

	public static void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
