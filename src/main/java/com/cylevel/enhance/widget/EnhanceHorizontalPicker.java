package com.cylevel.enhance.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.wefika.horizontalpicker.HorizontalPicker;

/**
 * The FM dial: a HorizontalPicker that the speaker's replies move without firing its listeners.
 * An index of -1 (a frequency not on the dial) leaves the dial where it is.
 */
public class EnhanceHorizontalPicker extends HorizontalPicker {

	public EnhanceHorizontalPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelectedItem(int index) {
		if (index < 0) return;
		super.setSelectedItem(index);
	}
}
