/*
 * Tests the connection step under Robolectric for a speaker of each path and for one that refuses.
 * App.connect runs the whole find-tap-connect flow for the first two, while the failure test
 * advertises an unconnectable speaker itself and checks that discovery stays open.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.widget.ListView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.DiscoverActivity;
import com.cylevel.enhance.activity.MenuActivity;
import com.cylevel.enhance.sim.GattSpeakers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J3: a speaker of each path is found, tapped and connected; a failed connection is reported. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
	@Test
	public void gattSpeakerConnects() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		assertEquals(MenuActivity.class, menu.getClass());
	}

	@Test
	public void librarySpeakerConnects() throws Exception {
		Activity menu = App.connect("iBT90", "11:22:33:44:55:77");
		assertEquals(MenuActivity.class, menu.getClass());
	}

	@Test
	public void failedConnectionIsReported() throws Exception {
		DiscoverActivity discover = App.start();
		// The speaker is added before advertising so the running scan sees it. With connectable
		// false, the simulated GATT reports status 133 and a disconnect instead of connecting.
		Speaker.add("iBT175", "11:22:33:44:55:88").connectable = false;
		GattSpeakers.advertise();
		App.idle(500);
		ListView list = (ListView) discover.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(0);
		// Three seconds of idle let the failure be reported before the checks.
		App.idle(3000);
		assertEquals(discover.getString(R.string.discover_connect_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(discover).getNextStartedActivity());
		assertEquals(false, discover.isFinishing());
	}
}
