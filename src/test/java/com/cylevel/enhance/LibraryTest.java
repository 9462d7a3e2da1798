package com.cylevel.enhance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.actions.ibluz.speaker.Speaker;
import com.actions.ihome.IHomeDevice;
import com.actions.ihome.IHomeTranslator;
import com.actions.ihome.OnOTAListener;
import com.actions.ihome.bytes.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J25: the device library alone, joined as IBluetoothManager.zenergyConnect joins it, against a speaker. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Test
	public void commandsRepliesBatteryAndRadioRoundTrip() throws Exception {
		Speaker.clear();
		Speaker speaker = Speaker.add("iBT90", "11:22:33:44:55:99");
		Context context = RuntimeEnvironment.getApplication();
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		IHomeTranslator translator = IHomeTranslator.create(context, data -> received.add(ByteUtils.toHexString(data)));
		connect(translator, speaker);
		// The speaker's power (the library's poll) and battery come unasked.
		assertTrue(received.toString(), received.contains("01FE00000090090001"));
		assertTrue(received.toString(), received.contains("01FE00000094090004"));

		// Audio source set to Aux, then asked: the custom commands 0013 and 0012, the kept value back as 00/92.
		translator.send(hex("01FE000000130900" + "03"));
		translator.send(hex("01FE000000120800"));
		settle();
		assertTrue(speaker.log.toString(), speaker.log.containsAll(List.of("01FE000000130900" + "03", "01FE000000120800")));
		assertTrue(received.toString(), received.contains("01FE00000092090003"));

		speaker.setBattery(2);
		settle();
		assertTrue(received.toString(), received.contains("01FE00000094090002"));

		// Tuning 101.5 switches the speaker to radio (mode 4) first; the frequency asked then comes back as 05/83.
		translator.send(hex("01FE000005040A00" + "6532"));
		settle();
		assertEquals(4, speaker.getMode());
		assertTrue(speaker.log.toString(), speaker.log.contains("01FE000005040A00" + "6532"));
		translator.send(hex("01FE000005030800"));
		settle();
		assertTrue(received.toString(), received.contains("01FE000005830A00" + "6532"));
		translator.setConnectedDevice(null);
	}

	@Test
	public void firmwareUpgradeReportsAnErrorUntilTheSpeakerIsReadyThenRuns() throws Exception {
		Speaker.clear();
		Speaker speaker = Speaker.add("iBT90", "11:22:33:44:55:98");
		final List<String> ota = Collections.synchronizedList(new ArrayList<String>());
		IHomeTranslator translator = IHomeTranslator.create(RuntimeEnvironment.getApplication(), data -> {});
		translator.setOnOTAListener(new OnOTAListener() {
			public void onOTAProgress(int current, int total) {
				ota.add("progress");
			}

			public void onOTAComplete() {
				ota.add("complete");
			}

			public void onOTAError(int what) {
				ota.add("error " + what);
			}

			public void onOTACurrentVersion(String version) {
				ota.add("current " + version);
			}

			public void onOTAUpgradeVersion(String version) {
				ota.add("upgrade " + version);
			}
		});
		File file = File.createTempFile("IBT90_V080", ".OTA");
		Files.write(file.toPath(), ("0.80 iBT90\n" + "x".repeat(3000)).getBytes());

		// No speaker yet: a command is dropped, and the upgrade says so instead of throwing.
		translator.send(hex("01FE000000130900" + "03"));
		translator.setUpgradeFile(file.getPath());
		translator.startUpgrade();
		assertEquals(List.of("error 153", "error 153"), ota);

		connect(translator, speaker);
		ota.clear();
		translator.setUpgradeFile(file.getPath());
		settle();
		assertTrue(ota.toString(), ota.containsAll(List.of("upgrade 0.80", "current 0.77")));
		translator.startUpgrade();
		settle();
		assertTrue(ota.toString(), ota.containsAll(List.of("progress", "complete")));
		translator.reboot();
		settle();
		assertEquals("0.80", speaker.getFwVersion());
		translator.setConnectedDevice(null);
	}

	/** Connects the speaker as IBluetoothManager.zenergyConnect does: the translator gets the device once it is connected. */
	private static void connect(final IHomeTranslator translator, Speaker speaker) throws InterruptedException {
		final IHomeDevice device = IHomeDevice.create(RuntimeEnvironment.getApplication());
		device.setOnConnectionListener(new IHomeDevice.OnConnectionListener() {
			@Override
			public void onConnected(BluetoothDevice d) {
				translator.setConnectedDevice(device);
			}

			@Override
			public void onDisconnected(BluetoothDevice d) {
			}
		});
		device.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(speaker.address));
		settle();
	}

	/** The library works on its own threads: lets them and the main looper run for a while. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			App.idle(50);
			Thread.sleep(10);
		}
	}

	private static byte[] hex(String packet) {
		return new BigInteger(packet, 16).toByteArray();
	}
}
