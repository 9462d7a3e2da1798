package com.cylevel.enhance.utils;

import android.text.SpannableString;

/**
 * Styled text that a BootstrapTextView shows.
 */
public class BootstrapText extends SpannableString {

	public BootstrapText(CharSequence source) {
		super(source);
	}
}
