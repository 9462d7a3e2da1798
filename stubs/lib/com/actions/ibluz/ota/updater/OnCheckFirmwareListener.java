// Stands in for the com.actions.ibluz SDK's OnCheckFirmwareListener: the speaker's firmware version.
package com.actions.ibluz.ota.updater;

public interface OnCheckFirmwareListener {
	void onCheckFWVersionSuccess(String versionName, String moduleNum);

	void onCheckFWVersionError(int errorCode);
}
