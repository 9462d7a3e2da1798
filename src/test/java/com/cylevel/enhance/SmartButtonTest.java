/*
 * Checks, under Robolectric with simulated cloud servers, what the Smart Button card sends. Each
 * test starts from AccountTest.loggedInSmartButton, which yields the card's ListView, then taps a
 * row by position and works the screen that opens. It then checks the row's summary and waits for
 * a PATCH whose rule_ih_short string parses to the expected JSON, while the first test reads the
 * POST that registers the speaker instead. Rows are read back through the adapter rather than from
 * the views on screen.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylevel.enhance.activity.IFTTTActivity;
import com.cylevel.enhance.activity.ModeSelectionActivity;
import com.cylevel.enhance.activity.iHomeControlActivity;
import com.cylevel.enhance.sim.Servers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.cylevel.enhance.AccountTest.loggedInSmartButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14-J17: the Smart Button card's rows for the short press of an iBT297; J23: the speaker kept in step with the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SmartButtonTest {
	@Test
	public void speakerIsRegisteredWithTheCloud() throws Exception {
		loggedInSmartButton();
		// The test waits until the request log mentions the POST, and only then does Servers.await
		// pick out its JSON body.
		App.waitFor(() -> Servers.requests.toString().contains("POST /ihome/api/v3/device/"));
		JsonObject device = Servers.await("POST", "/ihome/api/v3/device/").json().getAsJsonObject();
		// The id is 11:22:33:44:55:66 with its bytes in reverse order and no colons, and the
		// firmware is sent without the FW prefix the settings screen shows.
		assertEquals("665544332211", device.get("device_id").getAsString());
		assertEquals("iBT297", device.get("product_name").getAsString());
		assertEquals("0.77", device.get("fw_version").getAsString());
	}

	@Test
	public void lightModeIsSavedInTheRule() throws Exception {
		ListView card = loggedInSmartButton();
		ModeSelectionActivity modes = open(card, 2, ModeSelectionActivity.class);
		ListView list = (ListView) modes.findViewById(R.id.listView1);
		assertEquals("Slow Fade", text(list, 1, R.id.textViewTitle));
		shadowOf(list).performItemClick(1);
		// The check mark is read from a freshly built row, so it reflects the adapter's state
		// after the tap.
		assertEquals(R.drawable.ic_check, shadowOf(((ImageView) row(list, 1).findViewById(R.id.imageViewLeft)).getDrawable()).getCreatedFromResId());
		assertEquals("Slow Fade", text(card, 2, R.id.textViewDetails));
		// Slow Fade, at position 1, reaches the cloud as light mode 1.
		cloudGets("{\"light\":{\"mode\":1}}");
	}

	@Test
	public void audioChoicesAndVolumeAreSavedInTheRule() throws Exception {
		ListView card = loggedInSmartButton();
		ModeSelectionActivity modes = open(card, 0, ModeSelectionActivity.class);
		ListView list = (ListView) modes.findViewById(R.id.listView1);
		assertEquals("No Action", text(list, 4, R.id.textViewTitle));
		// No Action is tapped first and Turn Off Audio after it, and only the last choice must
		// reach the rule.
		shadowOf(list).performItemClick(4);
		assertEquals("Turn Off Audio", text(list, 3, R.id.textViewTitle));
		shadowOf(list).performItemClick(3);
		SeekBar volume = (SeekBar) modes.findViewById(R.id.seekBarVolume);
		volume.setProgress(20);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		// The screen stays open after a choice and after the volume drag, so both end up in one
		// rule.
		assertFalse(modes.isFinishing());
		assertEquals("Turn Off Audio", text(card, 0, R.id.textViewDetails));
		cloudGets("{\"audio\":{\"source\":\"off\",\"volume\":20}}");
	}

	@Test
	public void smartPlugsAreSavedInTheRule() throws Exception {
		ListView card = loggedInSmartButton();
		iHomeControlActivity controls = open(card, 1, iHomeControlActivity.class);
		ListView list = (ListView) controls.findViewById(R.id.listView1);
		// The list holds exactly two plugs.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Desk Lamp", text(list, 0, R.id.textViewTitle));
		row(list, 0).findViewById(R.id.buttonOn).performClick();
		assertEquals("Fan", text(list, 1, R.id.textViewTitle));
		row(list, 1).findViewById(R.id.buttonOff).performClick();
		assertEquals("When ShortPress Smart Button is activated, Desk Lamp will turn on and Fan will turn off.",
			((TextView) controls.findViewById(R.id.textViewDescription)).getText().toString());
		assertEquals("2 devices", text(card, 1, R.id.textViewDetails));
		// Each plug goes into the rule as its id mapped to true for on or false for off, in list
		// order.
		cloudGets("{\"home_control\":{\"smart_plugs\":[{\"UTdesklamp01\":true},{\"UTfan0000001\":false}]}}");
	}

	@Test
	public void iftttRowOpensTheIftttScreen() throws Exception {
		ListView card = loggedInSmartButton();
		IFTTTActivity ifttt = open(card, 3, IFTTTActivity.class);
		assertTrue(((TextView) ifttt.findViewById(R.id.textViewDescription)).getText().toString().startsWith("Each short press of the Smart Button sends an event to IFTTT"));
	}

	/** Taps a row of the Smart Button card and returns the screen it opens. */
	private static <T extends Activity> T open(ListView card, int row, Class<T> type) throws Exception {
		shadowOf(card).performItemClick(row);
		// App.next reads the activity the tap started from the card's own context, which must be
		// an Activity for the cast to hold.
		return App.next((Activity) card.getContext(), type);
	}

	/** The row as the list draws it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row from its current data instead of
		// reusing the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Waits for the app's sync (every 5 s) to PATCH the cloud's device with this short-press rule. */
	private static void cloudGets(String rule) throws Exception {
		// Any PATCH logged so far counts. rule_ih_short is itself a JSON string, so it is parsed
		// and compared as JSON, which ignores spacing and the order of object keys.
		App.waitFor(() -> Servers.requests.stream().anyMatch(r -> r.method.equals("PATCH")
			&& JsonParser.parseString(r.json().getAsJsonObject().get("rule_ih_short").getAsString()).equals(JsonParser.parseString(rule))));
	}
}
