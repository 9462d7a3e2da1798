/*
 * Checks the app's start under Robolectric. The splash passes to discovery after its delay, and
 * with Bluetooth off it shows a dialog whose buttons open the Bluetooth settings or close the app.
 * When Bluetooth comes on, the app exits and schedules an alarm that reopens the splash. The test
 * catches that exit through a SecurityManager so the JVM keeps running.
 */
package com.cylevel.enhance;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cylevel.enhance.activity.DiscoverActivity;
import com.cylevel.enhance.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J1 and J2: the start from the splash, and the Bluetooth dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensDiscoveryWithNoSpeaker() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 1100 ms of main-looper time is enough for the splash to start discovery and finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(DiscoverActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void bluetoothOffShowsTheDialog() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button opens the system Bluetooth settings while the splash stays. The
		// negative button can then be tried on the same dialog, and it finishes the splash.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void bluetoothDialogIsShownOnceAcrossAPause() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Robolectric.buildActivity(SplashActivity.class).setup().pause().resume();
		// Pausing and resuming must not add a second dialog, so exactly one is showing.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	@SuppressWarnings("removal")
	public void bluetoothTurnedOnRestartsAtTheSplash() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The adapter is switched on first, and then the state-change broadcast with STATE_ON is
		// sent.
		splash.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// System.exit would end the test JVM, so this manager turns it into an exception carrying
		// the status. checkPermission allows everything else, including removing the manager in
		// the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The exit happens while the main looper runs the queued work, so reaching fail means
			// it never came.
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not restart");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		AlarmManager alarms = (AlarmManager) splash.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent holds the relaunch intent, read back through its shadow.
		Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
	}
}
