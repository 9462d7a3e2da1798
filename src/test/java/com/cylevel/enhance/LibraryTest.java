package com.cylevel.enhance;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.actions.ibluz.speaker.Speaker;
import com.actions.ihome.IHomeDevice;
import com.actions.ihome.IHomeTranslator;
import com.actions.ihome.bytes.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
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
		final IHomeDevice device = IHomeDevice.create(context);
		final IHomeTranslator translator = IHomeTranslator.create(context, data -> received.add(ByteUtils.toHexString(data)));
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
