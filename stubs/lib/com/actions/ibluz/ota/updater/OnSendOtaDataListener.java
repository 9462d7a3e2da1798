// Stands in for the com.actions.ibluz SDK's OnSendOtaDataListener: carries OTA data to the speaker.
package com.actions.ibluz.ota.updater;

public interface OnSendOtaDataListener {
	void onSend(byte[] data);
}
