package com.cylevel.enhance.utils;

/**
 * Told by IBluetoothManager when a speaker is found, connected or lost.
 */
public interface IDeviceNotifier {

	void deviceFoundSuccess();

	void deviceConnected();

	void deviceDisconnected();
}
