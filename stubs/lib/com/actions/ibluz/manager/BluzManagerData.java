// Stands in for the com.actions.ibluz SDK's BluzManagerData: the manager's listener types.
package com.actions.ibluz.manager;

public class BluzManagerData {

	public interface OnManagerReadyListener {
		void onReady();
	}

	public interface OnCustomCommandListener {
		void onReady(int what, int arg1, int arg2, byte[] params);
	}

	public interface OnCustomDataListener {
		void onReady(byte[] data);
	}

	public interface OnGlobalUIChangedListener {
		void onBatteryChanged(int level, boolean isCharging);

		void onVolumeChanged(int volume, boolean isMuted);

		void onModeChanged(int mode);

		void onEQChanged(int eq);
	}

	public interface OnRadioUIChangedListener {
		void onStateChanged(int state);

		void onChannelChanged(int channel);

		void onBandChanged(int band);
	}
}
