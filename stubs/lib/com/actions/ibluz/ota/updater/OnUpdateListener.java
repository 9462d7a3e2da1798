// Stands in for the com.actions.ibluz SDK's OnUpdateListener: progress and result of a firmware update.
package com.actions.ibluz.ota.updater;

public interface OnUpdateListener {
	void onUpdateProgress(int current, int total);

	void onUpdateError(int errorCode);

	void onUpdateComplete();
}
