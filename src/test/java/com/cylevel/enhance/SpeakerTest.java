package com.cylevel.enhance;

import android.app.Activity;

import com.cylevel.enhance.activity.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** J3: a speaker of each path is found, tapped and connected. */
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
}
