/*
 * Drives the speaker's physical button end to end. After connecting a model and logging in, the
 * test sets short and long press rules on the device record and presses the simulated speaker's
 * button. It then checks the vibration, the packets written to the speaker, the plug and IFTTT
 * requests, and what audio plays. Each press waits for the rule's IFTTT event, and requests are
 * read from a mark so each check sees only that press's traffic.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.LoginActivity;
import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;
import com.cylevel.enhance.fragment.ColorModeFragment.TabMode;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.sim.Servers;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Spotify;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.cylevel.enhance.MusicTest.eventually;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: a press on the speaker's button runs the press's rule end to end, once per audio source. */
@RunWith(RobolectricTestRunner.class)
public class ButtonPressTest {
	static final String ADDRESS = "11:22:33:44:55:39";

	@After
	public void forgetLogin() {
		// A Spotify auth reply left in this static would carry over into later tests, so it is
		// cleared after each one.
		AuthenticationClient.testResponse = null;
	}

	/** The plug and IFTTT requests the servers got from the mark on, as "METHOD path body", sorted. */
	static List<String> sent(int mark) {
		List<String> out = new ArrayList<String>();
		for (Servers.Request r : Servers.requests.subList(mark, Servers.requests.size()))
			if (r.path.startsWith("/evrythng/thngs/") || r.path.startsWith("/ifttt/"))
				out.add(r.method + " " + r.path + " " + r.body.trim());
		// Sorting makes the comparison independent of the order in which the requests arrive.
		out.sort(null);
		return out;
	}

	/** Presses the speaker's button and waits for the press's IFTTT event, the rule's last step. */
	static int press(Speaker speaker, boolean longPress) throws Exception {
		// The log is cleared so the packet checks see only this press.
		speaker.log.clear();
		int mark = Servers.requests.size();
		speaker.pressButton(longPress);
		String event = longPress ? "\"press\":\"Long\"" : "\"press\":\"Short\"";
		// The IFTTT event is the rule's last step, so once it has arrived the earlier steps have
		// had their turn.
		eventually(true, () -> sent(mark).stream().anyMatch(r -> r.startsWith("POST /ifttt/api/enhance_button/events") && r.contains(event)));
		// Returns the mark so the caller can read that press's requests with sent.
		return mark;
	}

	@Test
	public void pressRunsRule() throws Exception {
		Activity menu = App.connect("iBTW39", ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		ZenergyDevice dev = MusicTest.zDev();
		// signed in (Smart Button > Login): the splash loads the plugs, the menu registers the speaker
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editTextEmail)).setText("sam@example.com");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("secret123");
		login.findViewById(R.id.buttonLogin).performClick();
		eventually(true, () -> shadowOf(login).peekNextStartedActivity() != null);
		App.next(login, SplashActivity.class);
		// Waits until the device has a server id and the plugs have loaded, since the rules refer
		// to both.
		eventually(true, () -> dev.id > 0 && !HomeCenter.devices.isEmpty());

		// short press: light mode 3, desk lamp on, fan off, a Spotify playlist at volume 12
		Activity spotify = MusicTest.picker(menu, PressType.Short, "Spotify");
		// A prepared auth code answers the login the Spotify picker started, so its playlists can
		// load and the first one can be chosen.
		AuthenticationClient.testResponse = new AuthenticationResponse(AuthenticationResponse.Type.CODE, "code-1");
		shadowOf(spotify).receiveResult(shadowOf(spotify).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		ListView list = (ListView) spotify.findViewById(R.id.listView1);
		eventually(2, () -> MusicTest.titles(list).size());
		shadowOf(list).performItemClick(0);
		dev.setActionButtonLightMode(3, TabMode.Primary, PressType.Short);
		dev.setActionButtonControl("UTdesklamp01", 1, PressType.Short);
		dev.setActionButtonControl("UTfan0000001", 2, PressType.Short);
		dev.setActionButtonAudioVolume(12, PressType.Short);

		int mark = press(speaker, false);
		Vibrator vibrator = (Vibrator) menu.getSystemService(Context.VIBRATOR_SERVICE);
		// The short press vibrates with this pattern.
		assertArrayEquals(new long[] {0, 400, 200}, shadowOf(vibrator).getPattern());
		// containsAll lets other packets be logged as well. These four must be among them, and the
		// payload 0C is the volume of 12 set above.
		assertTrue(speaker.log.toString(), speaker.log.containsAll(List.of(App.packet("0402", "03"), App.packet("0013", "01"), App.packet("0204", "0C"), App.packet("0604", "10"))));
		// The fan is turned off, the lamp's power property is set to 1, and the event names the
		// short press.
		eventually(List.of("POST /evrythng/thngs/UTfan0000001/actions/_turnOff {\"type\":\"_turnOff\"}",
			"POST /ifttt/api/enhance_button/events {\"device_id\":\"1\",\"device_name\":\"iHome iBTW39\",\"press\":\"Short\",\"product_name\":\"iBTw39\"}",
			"PUT /evrythng/thngs/UTdesklamp01/properties/targetpowerstate1 [{\"value\":\"1\"}]"), () -> sent(mark));
		assertEquals("spotify:user:simlistener:playlist:0Morning", Spotify.player.uri);
		assertFalse(Spotify.player.paused);

		// long press: an iHeart station at volume 8; the playlist stops
		dev.setActionButtonAudio("iheart", 3, "1002", PressType.Long);
		dev.setActionButtonAudioVolume(8, PressType.Long);
		press(speaker, true);
		// The long press writes volume 8 (payload 08) along with the same other packets.
		assertTrue(speaker.log.toString(), speaker.log.containsAll(List.of(App.packet("0013", "01"), App.packet("0204", "08"), App.packet("0604", "10"))));
		// Playing the station pauses the playlist the short press started.
		assertTrue(Spotify.player.paused);
		eventually("/iheart/stream/station/1002", MusicTest::stream);

		// the long press now plays an artist's radio, the short one a track on the phone
		dev.setActionButtonAudio("iheart", 1, "2001", PressType.Long);
		press(speaker, true);
		// With the artist rule, the long press streams a track.
		eventually("/iheart/stream/track/3001", MusicTest::stream);
		List<DataSource> played = new ArrayList<DataSource>();
		// Records each data source handed to a media player, giving it a 60 second duration, so
		// the local track's content URI can be checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Keeps every player's shadow so their states can be checked after the next press.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		dev.setActionButtonAudio("local", "42", PressType.Short);
		press(speaker, false);
		assertEquals(List.of(DataSource.toDataSource(menu, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 42))), played);
		// No stream is reported once the local track plays.
		assertEquals(null, MusicTest.stream());

		// the next local track: the player of the one before is released
		dev.setActionButtonAudio("local", "41", PressType.Short);
		press(speaker, false);
		// The second local track makes a second player. The first has ended and the second is
		// playing.
		assertEquals(2, players.size());
		assertEquals(List.of(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), List.of(players.get(0).getState(), players.get(1).getState()));
	}
}
