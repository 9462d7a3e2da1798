/*
 * Exercises the smart button's audio pickers and Music Mode playback through the app's activities.
 * picker builds ModeSelectionActivity for a press type in Audio mode, taps the row matching the
 * source and returns the activity it starts. The choice is then read back from the manager's
 * ZenergyDevice, which keeps an audio name, type and identifier for each PressType. Lists and
 * players change on HTTP threads and timers, so eventually polls instead of asserting at once.
 * AuthenticationClient.testResponse, ExoPlayerFactory.player, Spotify.player and
 * HomeCenter.logoUrl are static and shared between tests. forgetLogin clears only the login
 * response.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.ModeSelectionActivity;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.fragment.ActionButtonFragment.PressType;
import com.cylevel.enhance.holder.AudioType;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.sim.Servers;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Spotify;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18-J20: the smart button's audio pickers save the chosen item as the press's audio; J12: Music Mode plays, pauses and resumes what a press started. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/** iHeartManager reads its URL setting when the app is created, before App.start points it here. */
	@After
	public void forgetLogin() {
		// Without this, the next test's Spotify picker would get this test's login answer instead
		// of starting signed out.
		AuthenticationClient.testResponse = null;
	}

	/** Opens Smart Button > Audio for the press as ActionButtonFragment does, and taps the source's row. */
	static Activity picker(Activity menu, PressType press, String source) throws Exception {
		Intent intent = new Intent(menu, ModeSelectionActivity.class).putExtra("pressType", press).putExtra("mode", "Audio");
		// setup takes the activity through create, start and resume, so its list adapter exists
		// before the loop reads it.
		ModeSelectionActivity modes = Robolectric.buildActivity(ModeSelectionActivity.class, intent).setup().get();
		ListView list = (ListView) modes.findViewById(R.id.listView1);
		// Each item is compared with the source name by equals; if none matches, nothing is
		// tapped.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).equals(source)) shadowOf(list).performItemClick(i);
		// Activity.class accepts whichever picker screen the tap starts.
		return App.next(modes, Activity.class);
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		// A list without an adapter, such as the Spotify list before login, gives an empty result.
		if (list.getAdapter() == null) return out;
		// populateItems makes the ListView build its child rows, so getChildAt can read their
		// titles.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
		return out;
	}

	static ZenergyDevice zDev() {
		return IBluetoothManager.sharedInstance.getZenergyDevice();
	}

	/** Lets the app run (main looper, HTTP threads, timers) until actual gives expected, for up to 10 s; then compares them. */
	static <T> void eventually(T expected, Supplier<T> actual) throws Exception {
		// The loop stops as soon as the value matches; after 500 rounds the assertion reports the
		// last value seen. The real sleep gives background threads time, which App.idle alone does
		// not.
		for (int i = 0; i < 500 && !expected.equals(actual.get()); i++) {
			App.idle(100);
			Thread.sleep(15);
		}
		assertEquals(expected, actual.get());
	}

	/** The path of the stream ExoPlayer plays, if any. */
	static String stream() {
		SimpleExoPlayer player = ExoPlayerFactory.player;
		// Null when no player has been created or it has no source yet.
		return player == null || player.source == null ? null : player.source.uri.getPath();
	}

	@Test
	public void spotifyPick() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		Activity spotify = picker(menu, PressType.Short, "Spotify");
		App.idle(200);
		// not signed in: the login prompt, and the sign-in went out unanswered
		assertEquals(View.VISIBLE, spotify.findViewById(R.id.buttonLogin).getVisibility());
		// Nothing answers the sign-in, so the intent is still pending here and the test answers it
		// below.
		Intent login = shadowOf(spotify).getNextStartedActivityForResult().intent;
		assertEquals(AuthenticationClient.ACTION_LOGIN, login.getAction());

		// The response must be set before receiveResult, so the picker reads the code "code-1"
		// when the result arrives.
		AuthenticationClient.testResponse = new AuthenticationResponse(AuthenticationResponse.Type.CODE, "code-1");
		shadowOf(spotify).receiveResult(login, Activity.RESULT_OK, new Intent());
		ListView list = (ListView) spotify.findViewById(R.id.listView1);
		eventually(List.of("Morning Mix", "Workout Beats"), () -> titles(list));
		assertEquals(View.GONE, spotify.findViewById(R.id.buttonLogin).getVisibility());
		// Row 1 is Workout Beats, stored as the short press's playlist URI.
		shadowOf(list).performItemClick(1);
		assertEquals("Spotify", zDev().getActionButtonAudio(PressType.Short));
		assertEquals("spotify:user:simlistener:playlist:0Workout", zDev().getActionButtonAudioIdentifier(PressType.Short));

		spotify.findViewById(R.id.buttonSaved).performClick();
		// Saved replaces the playlists with the saved tracks.
		eventually(List.of("Low Tide", "Satellite Heart"), () -> titles(list));

		spotify.findViewById(R.id.buttonSearch).performClick();
		((EditText) spotify.findViewById(R.id.editTextSearch)).setText("harbor");
		// tracks, then albums, then playlists
		eventually(List.of("Low Tide", "Lanterns", "Harbor"), () -> titles(list));
		// Row 2 of the search results is the album Harbor.
		shadowOf(list).performItemClick(2);
		assertEquals("spotify:album:0Harbor", zDev().getActionButtonAudioIdentifier(PressType.Short));

		spotify.findViewById(R.id.imageButtonSettings).performClick();
		App.idle(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the settings dialog signs out: the login button returns and the list is
		// hidden.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle(100);
		assertEquals(View.VISIBLE, spotify.findViewById(R.id.buttonLogin).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void iHeartPick() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		Activity iheart = picker(menu, PressType.Long, "iHeartRadio");
		((EditText) iheart.findViewById(R.id.editTextSearch)).setText("rock");
		ListView list = (ListView) iheart.findViewById(R.id.listView1);
		// the top result, then the stations, then the artists
		eventually(List.of("Lite Variety 106.7", "Lite Variety 106.7", "Classic Rock 94", "Rock Rebels"), () -> titles(list));
		// Row 3 is the artist Rock Rebels, id 2003. Row 0, the top result, is then stored as
		// station 1002, replacing the artist.
		shadowOf(list).performItemClick(3);
		assertEquals("iHeartRadio", zDev().getActionButtonAudio(PressType.Long));
		assertEquals(AudioType.Artist, zDev().getActionButtonAudioType(PressType.Long));
		assertEquals("2003", zDev().getActionButtonAudioIdentifier(PressType.Long));
		shadowOf(list).performItemClick(0);
		assertEquals(AudioType.Station, zDev().getActionButtonAudioType(PressType.Long));
		assertEquals("1002", zDev().getActionButtonAudioIdentifier(PressType.Long));
		// a search that finds nothing leaves the list blank
		((EditText) iheart.findViewById(R.id.editTextSearch)).setText("zzzz");
		// Polls on the row count, since an empty list and a not-yet-updated one differ only there.
		eventually(0, () -> titles(list).size());
	}

	/** A listener with no saved tracks whose Workout Beats playlist is empty, without a cover. */
	@Test
	public void spotifyEmptyListsAndPlaylistWithoutCover() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		// the Web API's data, fresh from its file at each start
		Field field = Servers.class.getDeclaredField("spotify");
		field.setAccessible(true);
		JsonObject data = (JsonObject) field.get(null);
		// The data is changed before the picker opens. Saved becomes empty, and Workout Beats, the
		// second playlist, gets no images and a track total of 0.
		data.add("saved", new JsonArray());
		JsonObject workout = data.getAsJsonArray("playlists").get(1).getAsJsonObject();
		workout.add("images", new JsonArray());
		workout.getAsJsonObject("tracks").addProperty("total", 0);
		Activity spotify = picker(menu, PressType.Short, "Spotify");
		AuthenticationClient.testResponse = new AuthenticationResponse(AuthenticationResponse.Type.CODE, "code-1");
		shadowOf(spotify).receiveResult(shadowOf(spotify).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		ListView list = (ListView) spotify.findViewById(R.id.listView1);
		eventually(List.of("Morning Mix", "Workout Beats"), () -> titles(list));
		spotify.findViewById(R.id.buttonSaved).performClick();
		// -1 while the adapter is missing, so the wait ends only once an adapter exists with zero
		// rows.
		eventually(0, () -> list.getAdapter() == null ? -1 : list.getAdapter().getCount());
		assertEquals(List.of(), titles(list));
	}

	/** The phone's music as MediaStore gives it. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, and MatrixCursor.addRow throws unless it
			// has exactly three columns, one for each value in a row.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {41, "Evening Walk", "Field Notes"});
			cursor.addRow(new Object[] {42, "Morning Run", "Field Notes"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void localMusicPick() throws Exception {
		// Registered under MediaStore's authority before connecting, so the picker's query reaches
		// it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		Activity local = picker(menu, PressType.Short, "Local Music");
		ListView list = (ListView) local.findViewById(R.id.listView1);
		assertEquals(List.of("Evening Walk", "Morning Run"), titles(list));
		// Row 1 is Morning Run, stored by its row id 42 as the string "42".
		shadowOf(list).performItemClick(1);
		assertEquals("Local Music", zDev().getActionButtonAudio(PressType.Short));
		assertEquals("42", zDev().getActionButtonAudioIdentifier(PressType.Short));
	}

	/** J12 playback: Music Mode shows what a press started and plays, pauses and skips it. */
	@Test
	public void musicModePlayback() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		// The long press is set to iHeartRadio item 2001; the speaker's button press then starts
		// it as stream track 3001.
		zDev().setActionButtonAudio("iheart", 1, "2001", PressType.Long);
		Speaker.find("11:22:33:44:55:66").pressButton(true);
		eventually("/iheart/stream/track/3001", MusicTest::stream);
		// The logo URL is built on the server's base URL.
		eventually(Servers.baseUrl() + "/iheart/img/4001.png", () -> HomeCenter.logoUrl);
		LinearLayout cards = (LinearLayout) menu.findViewById(R.id.layoutparent);
		// The last card is Music Mode, the order MenuTest checks for this model.
		cards.getChildAt(cards.getChildCount() - 1).performClick();
		App.idle(500);
		// The controls are found from the root view of the now-playing layout.
		View music = menu.findViewById(R.id.nowPlayingLayout).getRootView();
		music.findViewById(R.id.home_audio_pause).performClick();
		App.idle(100);
		// Pause clears ExoPlayer's playWhenReady, and the station, song and artist stay on screen.
		assertFalse(ExoPlayerFactory.player.playWhenReady);
		assertEquals("The Harbor Lights Radio", text(music, R.id.textViewStationName));
		assertEquals("Low Tide", text(music, R.id.textViewSongName));
		assertEquals("The Harbor Lights", text(music, R.id.textViewArtistName));
		assertNotNull(Servers.await("GET", "/iheart/img/4001.png"));

		music.findViewById(R.id.home_audio_play).performClick();
		App.idle(100);
		assertTrue(ExoPlayerFactory.player.playWhenReady);
		assertEquals(View.VISIBLE, music.findViewById(R.id.home_audio_pause).getVisibility());
		music.findViewById(R.id.home_audio_next).performClick();
		// Next moves the stream to track 3002, which the screen shows as Lanterns after Play.
		eventually("/iheart/stream/track/3002", MusicTest::stream);
		music.findViewById(R.id.home_audio_play).performClick();
		App.idle(100);
		assertEquals("Lanterns", text(music, R.id.textViewSongName));

		// a press that starts Spotify: Pause, then Play resumes it
		Activity spotify = picker(menu, PressType.Short, "Spotify");
		AuthenticationClient.testResponse = new AuthenticationResponse(AuthenticationResponse.Type.CODE, "code-1");
		shadowOf(spotify).receiveResult(shadowOf(spotify).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		// The press is made only once the Spotify player has logged in.
		eventually(true, () -> Spotify.player != null && Spotify.player.loggedIn);
		zDev().setActionButtonAudio("spotify", "spotify:user:simlistener:playlist:0Morning", PressType.Short);
		Speaker.find("11:22:33:44:55:66").pressButton(false);
		// The short press loads the Morning Mix playlist URI into the Spotify player; Pause and
		// Play then toggle its paused flag.
		eventually("spotify:user:simlistener:playlist:0Morning", () -> Spotify.player.uri);
		music.findViewById(R.id.home_audio_pause).performClick();
		App.idle(100);
		assertTrue(Spotify.player.paused);
		music.findViewById(R.id.home_audio_play).performClick();
		App.idle(100);
		assertFalse(Spotify.player.paused);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
