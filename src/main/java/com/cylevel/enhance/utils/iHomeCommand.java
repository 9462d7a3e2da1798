package com.cylevel.enhance.utils;

/**
 * Command data shared by the screens.
 */
public class iHomeCommand {

	/** US FM band, 87.5 to 108.0 MHz in 0.1 MHz steps (String.valueOf gives "87.5", "87.6", ...). */
	public static final float[] fmUsa = new float[206];

	static {
		for (int i = 0; i < fmUsa.length; i++) {
			fmUsa[i] = (875 + i) / 10f;
		}
	}
}
