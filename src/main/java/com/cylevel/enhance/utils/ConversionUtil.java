package com.cylevel.enhance.utils;

/**
 * Byte conversions for data coming from the speaker.
 */
public class ConversionUtil {

	/**
	 * Upper-case hex of every byte with no separators, e.g. {0x01, (byte) 0xFE} gives "01FE".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
