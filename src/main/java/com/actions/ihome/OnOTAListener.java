/*
 * Callback for firmware-upgrade progress, completion, errors and version strings. The translator
 * reports ERROR_UNKNOWN itself when no updater exists; other codes come from the updater
 * unchanged.
 */
package com.actions.ihome;

public interface OnOTAListener {
    public static final int ERROR_FW_TOO_LARGE = 0x01;
	public static final int ERROR_FW_MISMATCH = 0x02;
	public static final int ERROR_VERSION_NAME_ILLEGAL = 0x03;
	public static final int ERROR_PART_CHEKSUM_FAIL = 0x4;
	public static final int ERROR_UNKNOWN = 0x99;

    public abstract void onOTAProgress(int current, int total);

    public abstract void onOTAComplete();

    public abstract void onOTAError(int what);

    public abstract void onOTACurrentVersion(String version);
    public abstract void onOTAUpgradeVersion(String version);
}
