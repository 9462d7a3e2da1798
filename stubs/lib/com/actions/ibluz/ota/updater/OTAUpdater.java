// Stands in for the com.actions.ibluz SDK's OTAUpdater: sends the firmware file to the simulated speaker over custom data in pieces ('V' version, 'D' data, 'E' end, 'B' reboot, 'R' reset; the speaker answers 'V' and 'A'), see com.actions.ibluz.speaker.Speaker.receiveData.
package com.actions.ibluz.ota.updater;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OTAUpdater {
	private static final int ERROR_UNKNOWN = 0x99;
	private static final int PIECE = 1024;

	private final OnSendOtaDataListener sender;
	private OnCheckFirmwareListener checkListener;
	private Update update;
	private byte[] file;
	/** Bytes sent so far; one past the file once the end mark is out. */
	private int sent;

	public OTAUpdater(Context context, OnSendOtaDataListener sender) {
		this.sender = sender;
	}

	public void getFirmWareVersion(OnCheckFirmwareListener listener) {
		checkListener = listener;
		sender.onSend(new byte[] {'V'});
	}

	public void startUpdate(Update update) {
		try {
			file = Files.readAllBytes(Paths.get(update.firmware));
		} catch (Exception e) {
			file = new byte[0];
		}
		if (file.length == 0) {
			update.listener.onUpdateError(ERROR_UNKNOWN);
			return;
		}
		this.update = update;
		sent = 0;
		sendNext();
	}

	private void sendNext() {
		int length = Math.min(PIECE, file.length - sent);
		byte[] data;
		if (length > 0) {
			data = new byte[length + 1];
			data[0] = 'D';
			System.arraycopy(file, sent, data, 1, length);
		} else {
			data = ("E" + update.getFileVersion()).getBytes(StandardCharsets.UTF_8);
			length = 1;
		}
		sent += length;
		sender.onSend(data);
	}

	/** What the speaker sent back on the custom data channel. */
	public void onReceive(byte[] data) {
		if (data[0] == 'V' && checkListener != null) {
			String[] version = new String(data, 1, data.length - 1, StandardCharsets.UTF_8).split("\n");
			checkListener.onCheckFWVersionSuccess(version[0], version.length > 1 ? version[1] : "");
		} else if (data[0] == 'A' && update != null) {
			if (sent > file.length) {
				Update done = update;
				update = null;
				done.listener.onUpdateComplete();
			} else {
				update.listener.onUpdateProgress(sent, file.length);
				sendNext();
			}
		}
	}

	public void suspendUpdate() {
		update = null;
	}

	public void resetMachineData() {
		sender.onSend(new byte[] {'R'});
	}

	public void confirmUpdateAndReboot() {
		sender.onSend(new byte[] {'B'});
	}

	public void release() {
		update = null;
		checkListener = null;
	}
}
