package com.cylevel.enhance.manager;

/**
 * Told by IBluetoothManager when the connected speaker's state changes.
 */
public interface IHomeObserver {

	/** The periodic sync has refreshed the speaker's state. */
	void update();

	/** The speaker's power state was reported. */
	void updateSpeakerState();

	/** The speaker's battery level was reported. */
	void updateSpeakerStateTweak();

	/** The speaker is gone. */
	void updateDisconnected();
}
