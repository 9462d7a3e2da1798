package com.cylevel.enhance.utils;

import com.actions.ihome.bytes.ByteUtils;

/**
 * Byte conversions for data coming from the speaker.
 */
public class ConversionUtil {

	/**
	 * Upper-case hex of every byte with no separators, e.g. {0x01, (byte) 0xFE} gives "01FE".
	 */
	public static String bytesToHex(byte[] bytes) {
		return ByteUtils.toHexString(bytes);
	}
}
