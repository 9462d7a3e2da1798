/*
 * Drives MenuActivity for a connected speaker: the cards it builds under layoutparent, the device
 * name and battery icon updated from the speaker's packets, and the return to DiscoverActivity.
 * The return happens through devices_view, through a disconnect, or after a 20 s timeout when the
 * speaker never answers. tap and cards are shared helpers. tap advertises, selects row 0 of the
 * discovery list and returns the MenuActivity that opens, and cards reads each card's menu_name in
 * order.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.DiscoverActivity;
import com.cylevel.enhance.activity.MenuActivity;
import com.cylevel.enhance.sim.GattSpeakers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J4: the home menu of a connected speaker, and the ways back to the discovery screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void gattSpeakerMenuShowsItsCardsAndTheNameItReports() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		// A GATT speaker (iBT297) gets these five cards in this order.
		assertEquals(Arrays.asList("Alarms", "Smart Button", "Sleep Timer", "Color Mode", "Music Mode"), cards(menu));
		// The speaker was renamed earlier: the name it answers to 001A replaces the advertised one.
		Speaker.find("11:22:33:44:55:66").receive(Speaker.packet(0, 0x1B, "Kitchen".getBytes(StandardCharsets.UTF_8)));
		final TextView name = (TextView) menu.findViewById(R.id.home_device_name);
		// The name changes after the packet is handled, so the test waits before asserting.
		App.waitFor(() -> "Kitchen".contentEquals(name.getText()));
		assertEquals("Kitchen", name.getText().toString());
		menu.findViewById(R.id.devices_view).performClick();
		App.next(menu, DiscoverActivity.class);
	}

	@Test
	public void librarySpeakerMenuShowsItsBatteryAndLeavesOnDisconnect() throws Exception {
		Activity menu = App.connect("iBT90", "11:22:33:44:55:77");
		// A library speaker (iBT90) gets only the two mode cards, and its name is prefixed with
		// iHome.
		assertEquals(Arrays.asList("Color Mode", "Music Mode"), cards(menu));
		assertEquals("iHome iBT90", ((TextView) menu.findViewById(R.id.home_device_name)).getText().toString());
		ImageView battery = (ImageView) menu.findViewById(R.id.home_batteryicon);
		// A speaker at battery level 4 shows ic_battery_4; after setBattery(2) and 300 ms the icon
		// is ic_battery_2.
		assertEquals(R.drawable.ic_battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
		Speaker speaker = Speaker.find("11:22:33:44:55:77");
		speaker.setBattery(2);
		App.idle(300);
		assertEquals(R.drawable.ic_battery_2, shadowOf(battery.getDrawable()).getCreatedFromResId());
		// Disconnecting alone is enough for the menu to go back to discovery.
		speaker.disconnect();
		App.idle(300);
		App.next(menu, DiscoverActivity.class);
	}

	@Test
	public void speakerThatNeverAnswersIsDroppedAfter20s() throws Exception {
		DiscoverActivity discover = App.start();
		// A silent speaker never answers after the tap, so only the timeout can end the wait.
		Speaker.add("iBT297", "11:22:33:44:55:66").silent = true;
		Activity menu = tap(discover);
		App.idle(19000);
		// At 19 s nothing has been started yet.
		assertNull(shadowOf(menu).getNextStartedActivity());
		// Another 1.5 s takes the total past 20 s, and discovery opens.
		App.idle(1500);
		App.next(menu, DiscoverActivity.class);
	}

	@Test
	public void anotherSpeakersServicesDoNotStopTheTimeout() throws Exception {
		DiscoverActivity discover = App.start();
		Speaker.add("iBT297", "11:22:33:44:55:66").silent = true;
		Activity menu = tap(discover);
		// another speaker's services are found meanwhile: the 20 s timeout still runs
		menu.sendBroadcast(new Intent("com.cylevel.enhance.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
				.putExtra("com.cylevel.enhance.bluetooth.le.DEVICE_ADDRESS", "11:22:33:44:55:99"));
		// The broadcast carries address 11:22:33:44:55:99, not the silent speaker's, so the menu
		// still leaves after 20.5 s.
		App.idle(20500);
		App.next(menu, DiscoverActivity.class);
	}

	/** Lets the speaker advertise, taps it and returns the screen that opens. */
	static Activity tap(DiscoverActivity discover) throws Exception {
		GattSpeakers.advertise();
		App.idle(500);
		shadowOf((ListView) discover.findViewById(R.id.listView1)).performItemClick(0);
		// 3000 ms lets the connection start MenuActivity before App.next looks for it.
		App.idle(3000);
		return App.next(discover, MenuActivity.class);
	}

	private static List<String> cards(Activity menu) {
		ViewGroup parent = (ViewGroup) menu.findViewById(R.id.layoutparent);
		List<String> titles = new ArrayList<String>();
		// Each child of layoutparent is one card, read in layout order.
		for (int i = 0; i < parent.getChildCount(); i++) {
			titles.add(((TextView) parent.getChildAt(i).findViewById(R.id.menu_name)).getText().toString());
		}
		return titles;
	}
}
