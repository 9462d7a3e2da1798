// Stands in for the com.actions.ibluz SDK's IRadioManager: the speaker's FM radio.
package com.actions.ibluz.manager;

public interface IRadioManager {
	void setOnRadioUIChangedListener(BluzManagerData.OnRadioUIChangedListener listener);

	void setBand(int band);

	/** The channel in kHz, e.g. 101500. */
	void select(int channel);
}
