/*
 * Drives the firmware update through the app's screens, from the version check to the bytes the
 * speaker ends up holding. Each test first calls connect with a model, a firmware version and an
 * address. It then reaches the "Firmware Update Available" prompt through updateNow and follows
 * FirmwareUpdateActivity's status line. Along the way it checks the version sent in the
 * firmware/check request and the file the speaker received. Time moves only through App.idle and
 * App.waitFor, so the durations given there decide which stage a status check sees. The static
 * GattSpeakers.oldFirmware flag is set by one test and reset in its finally block.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.DiscoverActivity;
import com.cylevel.enhance.activity.FirmwareUpdateActivity;
import com.cylevel.enhance.activity.FirmwareUpdateInstructions;
import com.cylevel.enhance.activity.MenuActivity;
import com.cylevel.enhance.activity.SettingsActivity;
import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.sim.GattSpeakers;
import com.cylevel.enhance.sim.Host;
import com.cylevel.enhance.sim.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J6, J7: the firmware check against the cloud and the update sent to the speaker. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	/** A speaker running that firmware, paired with the phone (for its audio) and connected in the app. */
	private static MenuActivity connect(String model, String version, String address) throws Exception {
		// The discovery screen is open before the speaker is added, and the speaker gets its
		// firmware version before it advertises.
		DiscoverActivity discover = App.start();
		Speaker.add(model, address).setFwVersion(version);
		GattSpeakers.advertise();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The bonded set holds just this one device; leavingBeforeTheSpeakerConnectsStopsTheSearch
		// later swaps it for headphones.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(address)));
		// 500 ms lets the advertisement reach the list, so the tap on row 0 has something to hit.
		App.idle(500);
		shadowOf((ListView) discover.findViewById(R.id.listView1)).performItemClick(0);
		// 3000 ms lets the connection reach the point where MenuActivity is started.
		App.idle(3000);
		MenuActivity menu = App.next(discover, MenuActivity.class);
		// Callers get the menu only after the version has been read from the speaker, so the
		// prompt or check that depends on it can follow.
		App.waitFor(() -> IBluetoothManager.sharedInstance.getZenergyDevice().fw_version != null);
		return menu;
	}

	/**
	 * Tests compare this text with exact strings, so any change to the activity's wording breaks
	 * them.
	 */
	private static String status(FirmwareUpdateActivity update) {
		return ((TextView) update.findViewById(R.id.textViewStatus)).getText().toString();
	}

	/** The prompt shown (by MenuActivity itself for an iBT297 below 0.77): Update Now. */
	private static FirmwareUpdateActivity updateNow(Activity from) throws Exception {
		// Polls until the latest dialog has this exact title; a dialog shown earlier with another
		// title does not satisfy the wait.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Firmware Update Available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(100);
		// The prompt can come from MenuActivity or SettingsActivity, so the caller passes the
		// screen expected to start the update.
		FirmwareUpdateActivity update = App.next(from, FirmwareUpdateActivity.class);
		// 3000 ms lets the update screen begin its first step, so callers see its first status at
		// once.
		App.idle(3000);
		return update;
	}

	@Test
	public void settingsButtonFindsFirmwareUpToDate() throws Exception {
		// At 0.80 the check finds nothing newer.
		MenuActivity menu = connect("iBT297", "0.80", "11:22:33:44:55:01");
		menu.findViewById(R.id.imageButtonSettings).performClick();
		App.next(menu, SettingsActivity.class).findViewById(R.id.buttonFirmwareUpdate).performClick();
		// The version travels without its dot: 0.80 is sent as "080", and 0.76 as "076" in the
		// next test.
		Servers.Request check = Servers.await("POST", "firmware/check");
		assertEquals("080", check.json().getAsJsonObject().get("version").getAsString());
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Firmware is up to date".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("Firmware is up to date", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void oldFirmwareIsUpdatedFromTheCloud() throws Exception {
		// 0.76 on an iBT297 makes the prompt appear on the menu itself, without opening Settings.
		MenuActivity menu = connect("iBT297", "0.76", "11:22:33:44:55:02");
		FirmwareUpdateActivity update = updateNow(menu);
		assertEquals("076", Servers.await("POST", "firmware/check").json().getAsJsonObject().get("version").getAsString());
		// The download is still held here; Host.finishDownloads releases it, and the transfer to
		// the speaker follows.
		assertEquals("Downloading firmware ...", status(update));
		Host.finishDownloads();
		App.idle(500);
		Speaker speaker = Speaker.all().get(0);
		// The speaker must hold the OTA file byte for byte, and it then reports 0.80.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/firmware/IBT297_V080.OTA")), speaker.firmware());
		assertEquals("0.80", speaker.getFwVersion());
		assertEquals("Speaker rebooting...", status(update));
		// 40 s of idle time covers the reboot wait before the screen reports completion.
		App.idle(40000);
		assertEquals("Firmware update completed.", status(update));
		update.findViewById(R.id.buttonReboot).performClick();
		App.next(update, SplashActivity.class);
	}

	@Test
	public void firmwareForAnotherModelIsRefused() throws Exception {
		MenuActivity menu = connect("iBT297", "0.76", "11:22:33:44:55:03");
		// A file with the same name as the expected download is placed in the app's downloads
		// directory first. Its header line names version 1.05 for iBT751, so the model check
		// refuses it, and the speaker keeps no firmware and stays at 0.76.
		File file = new File(menu.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "IBT297_V080.OTA");
		Files.write(file.toPath(), "1.05 iBT751\n".getBytes());
		FirmwareUpdateActivity update = updateNow(menu);
		assertEquals("Can not update machine using firmware with different module num.", status(update));
		assertNull(Speaker.all().get(0).firmware());
		assertEquals("0.76", Speaker.all().get(0).getFwVersion());
	}

	@Test
	public void w39IsUpdatedOverThePhonesOwnLink() throws Exception {
		MenuActivity menu = connect("iBTW39", "0.30", "11:22:33:44:55:04");
		// For the W39 the test waits for bt_connect_address as well, before going through
		// Settings.
		App.waitFor(() -> IBluetoothManager.sharedInstance.getZenergyDevice().bt_connect_address != null);
		menu.findViewById(R.id.imageButtonSettings).performClick();
		SettingsActivity settings = App.next(menu, SettingsActivity.class);
		settings.findViewById(R.id.buttonFirmwareUpdate).performClick();
		FirmwareUpdateActivity update = updateNow(settings);
		// The address is stored with its colons removed: 11:22:33:44:55:04 becomes 112233445504.
		// Only the first value of the BT_ADDRESS preferences is read.
		assertEquals("112233445504", update.getSharedPreferences("BT_ADDRESS", 0).getAll().values().iterator().next());
		Host.finishDownloads();
		App.idle(500);
		// The W39 receives its own file, V040, over the same path.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/firmware/IBTW39_V040.OTA")), Speaker.all().get(0).firmware());
		assertEquals("Speaker rebooting...", status(update));
	}

	@Test
	public void leavingBeforeTheSpeakerConnectsStopsTheSearch() throws Exception {
		MenuActivity menu = connect("iBT297", "0.76", "11:22:33:44:55:06");
		// the phone is paired with headphones only, so the screen keeps looking for the speaker
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headphones = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headphones).setName("Headphones");
		shadowOf(adapter).setBondedDevices(Collections.singleton(headphones));
		FirmwareUpdateActivity update = updateNow(menu);
		// the user closes the screen; its search for the speaker ends with it
		update.finish();
		// 11 s after the screen has finished, the speaker must still have received nothing.
		App.idle(11000);
		assertNull(Speaker.all().get(0).firmware());
	}

	@Test
	public void speakerWithoutServiceIsForcedToUpdate() throws Exception {
		// Set before App.connect so the speaker is advertised in this state; finally clears it
		// even when an assertion fails.
		GattSpeakers.oldFirmware = true;
		try {
			MenuActivity menu = (MenuActivity) App.connect("iBT297", "11:22:33:44:55:05");
			Speaker speaker = Speaker.all().get(0);
			// The pairing that MenuActivity asks for (createBond), accepted on the phone.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(speaker.address)));
			FirmwareUpdateActivity update = updateNow(menu);
			// The check reports 058 here, not the 0.76 that connect gives the other tests.
			assertEquals("058", Servers.await("POST", "firmware/check").json().getAsJsonObject().get("version").getAsString());
			Host.finishDownloads();
			App.idle(500);
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/firmware/IBT297_V080.OTA")), speaker.firmware());
			// This path ends on the instructions screen instead of the reboot status.
			App.next(update, FirmwareUpdateInstructions.class);
		} finally {
			GattSpeakers.oldFirmware = false;
		}
	}
}
