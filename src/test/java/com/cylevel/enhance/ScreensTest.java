/*
 * Drives the app's screens under Robolectric against a simulated speaker looked up by address.
 * Each test connects through App.connect, then either feeds the speaker packets with
 * Speaker.receive and checks what the views show, or works the views and waits until the speaker's
 * log holds the packet the app should write. App.packet builds the expected log entries from a hex
 * command and a hex payload, and App.waitFor and App.idle let the main looper run until a
 * condition holds or for a set time. The helpers at the end find views, fake touches and list
 * picks, and wait out the app's query rounds so that checks land between two rounds.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.SettingsActivity;
import com.cylevel.enhance.fragment.NewFMFragment;
import com.cylevel.enhance.fragment.NewNapFragment;
import com.cylevel.enhance.fragment.SleepTimerFragment;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.wefika.horizontalpicker.HorizontalPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5, J8-J13: the speaker's screens send what the user picks and show what the speaker reports. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Every test but the nap test connects to a speaker at this address, and the simulated speaker
	 * is then fetched by the same address.
	 */
	static final String ADDRESS = "11:22:33:44:55:66";

	@Test
	public void settingsRenameAndSupport() throws Exception {
		Activity menu = App.connect("iBT297", ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		// The wait covers both the app's 0003 query reaching the speaker and the menu showing the
		// device name, which differs from the bare model the settings screen shows.
		App.waitFor(() -> speaker.log.contains(App.packet("0003", "")) && text(menu, R.id.home_device_name).equals("iHome iBT297"));
		menu.findViewById(R.id.imageButtonSettings).performClick();
		SettingsActivity settings = App.next(menu, SettingsActivity.class);
		assertEquals("iHome iBT297", text(settings, R.id.textViewName));
		assertEquals("iBT297", text(settings, R.id.textViewModel));
		assertEquals("FW 0.77", text(settings, R.id.textViewFirmware));
		// The product picture is checked by the drawable resource it was created from, which
		// Robolectric's shadow records.
		assertEquals(R.drawable.enh_new_ibt297, shadowOf(((ImageView) settings.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

		settings.findViewById(R.id.buttonRename).performClick();
		App.idle(100);
		// The rename dialog is the last one shown, and its custom view is the EditText the new
		// name is typed into.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bedroom");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(100);
		// The settings screen shows the new name at once, before the speaker has answered
		// anything.
		assertEquals("Bedroom", text(settings, R.id.textViewName));
		App.waitFor(() -> speaker.log.contains(App.packet("001B", "426564726F6F6D")));
		// the speaker's name reply (009A) keeps the new name on the menu
		int asked = speaker.log.lastIndexOf(App.packet("001A", ""));
		App.waitFor(() -> speaker.log.lastIndexOf(App.packet("001A", "")) > asked && text(menu, R.id.home_device_name).equals("Bedroom"));

		settings.findViewById(R.id.buttonSupport).performClick();
		// The Support button starts a view intent rather than a screen of the app, and only the
		// end of its URL, built from the model, is checked.
		Intent web = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString(), web.getDataString().endsWith("/support/product/iBT297"));
	}

	@Test
	public void sleepTimer() throws Exception {
		// The selected button lives in a static field that outlives a single test in the JVM, so
		// it is cleared before the screen is built.
		SleepTimerFragment.selectedButtonValue = -1;
		Activity menu = App.connect("iBT233", ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		// set on the speaker itself: 90 minutes at volume 12
		speaker.receive(Speaker.packet(1, 0x1B, new byte[] {1, 1, 4, 12}));
		// The four report bytes come back as sleepTimerInfo1, each as two digits joined by bars.
		// The card is opened only after that, so the checks below see the stored report.
		App.waitFor(() -> "01|01|04|12".equals(IBluetoothManager.sharedInstance.getZenergyDevice().sleepTimerInfo1));
		openCard(menu, "Sleep Timer");
		assertEquals(12, ((SeekBar) menu.findViewById(R.id.volumeSeekBar)).getProgress());
		// The 90-minute button is marked from the speaker's report, and Off is left unmarked.
		assertMarked(menu, R.id.nintyminsButton, R.id.offButton);

		menu.findViewById(R.id.thirtyminsButton).performClick();
		// Choosing 30 minutes sends 011B with the report's bytes except the third, 02 in place of
		// 04. The last byte stays 0C, the volume 12.
		App.waitFor(() -> speaker.log.contains(App.packet("011B", "0101020C")));
		assertMarked(menu, R.id.thirtyminsButton, R.id.nintyminsButton);
		menu.findViewById(R.id.offButton).performClick();
		// Off clears both middle bytes and also sends 0011 with 00, and both writes must appear in
		// the log.
		App.waitFor(() -> speaker.log.contains(App.packet("011B", "0100000C")) && speaker.log.contains(App.packet("0011", "00")));
		assertMarked(menu, R.id.offButton, R.id.thirtyminsButton);
	}

	@Test
	public void alarms() throws Exception {
		Activity menu = App.connect("iBT297", ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		// alarm 2 set on the speaker itself: 18:05, radio, every day, on
		speaker.receive(Speaker.packet(1, 0x06, new byte[] {2, 1, 18, 5, 0, 2, 3, 15, 0, 0}));
		// The wait is only for alarmInfo2 being set at all. The card then formats it: hour 18
		// shows as 6 with PM, and minute 5 is padded to 05.
		App.waitFor(() -> IBluetoothManager.sharedInstance.getZenergyDevice().alarmInfo2 != null);
		openCard(menu, "Alarms");
		assertEquals("6 : 05", text(menu, R.id.timerText1));
		assertEquals("PM", text(menu, R.id.ampmText1));
		assertEquals("Everyday", text(menu, R.id.repeatmode1));
		assertTrue(((Switch) menu.findViewById(R.id.alarm_switch1)).isChecked());

		// alarm 1: 7:30, weekdays, radio preset 2, volume 12, snooze 10, gentle wake Glow
		menu.findViewById(R.id.settings).performClick();
		// The settings button opens the alarm editor, and the half-second idle lets it come up
		// before its rows are tapped.
		App.idle(500);
		menu.findViewById(R.id.editAlarmCenterLayout).performClick();
		// The time row opens a TimePickerDialog, fetched as the latest dialog and set directly
		// rather than through its wheels.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each row opens the editor's option list editalarmlist, and the tap picks an option by
		// its position in that list.
		pick(menu, R.id.repeatLayout, R.id.editalarmlist, 1);
		pick(menu, R.id.waketoLayout, R.id.editalarmlist, 2);
		// Choosing the wake source opens a list dialog for the preset, so this pick goes to that
		// dialog, not to the editor.
		pick(ShadowDialog.getLatestDialog(), 2);
		menu.findViewById(R.id.snoozeLayout).performClick();
		// Snooze position 9 ends up as 0A, that is 10, in the 010A write.
		pick(ShadowDialog.getLatestDialog(), 9);
		pick(menu, R.id.gentleWakeLayout, R.id.editalarmlist, 2);
		((SeekBar) menu.findViewById(R.id.volumeBar)).setProgress(7);
		menu.findViewById(R.id.alarm_save).performClick();
		App.idle(500);
		// Saving sends three writes: the alarm itself (0106, with 07 and 1E for 7:30), the snooze
		// (010A) and the gentle wake (011D). The checks do not depend on their order.
		App.waitFor(() -> speaker.log.contains(App.packet("0106", "0100071E0002010C0200")) && speaker.log.contains(App.packet("010A", "010A"))
				&& speaker.log.contains(App.packet("011D", "010109000000")));
		assertEquals("7 : 30", text(menu, R.id.timerText));
		assertEquals("Weekdays", text(menu, R.id.repeatmode));

		Switch alarm1 = (Switch) menu.findViewById(R.id.alarm_switch);
		alarm1.performClick();
		// Turning the switch on resends the same alarm packet with its second byte raised from 00
		// to 01.
		App.waitFor(() -> speaker.log.contains(App.packet("0106", "0101071E0002010C0200")));
		// As with the rename, the latest 0105 query with 01 is found first, so the checks below
		// run only after the speaker has been asked again. The switch and the time must survive
		// that reply.
		int asked = speaker.log.lastIndexOf(App.packet("0105", "01"));
		App.waitFor(() -> speaker.log.lastIndexOf(App.packet("0105", "01")) > asked);
		App.idle(500);
		assertTrue(alarm1.isChecked());
		assertEquals("7 : 30", text(menu, R.id.timerText));
	}

	@Test
	public void napButtonIsMarkedAndKept() throws Exception {
		NewNapFragment.selectedButtonValue = -1;
		// No speaker is connected here; the fragment sits in a bare Activity, so only its own
		// button marking is tested.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new NewNapFragment()).commit();
		App.idle(100);
		activity.findViewById(R.id.sixtyminsButton).performClick();
		assertMarked(activity, R.id.sixtyminsButton, R.id.fifteenButton);
		// A new fragment instance must still mark sixty minutes, so the choice has to be kept
		// outside the fragment. The unmarked check uses another button this time.
		activity.getFragmentManager().beginTransaction().replace(android.R.id.content, new NewNapFragment()).commit();
		App.idle(100);
		assertMarked(activity, R.id.sixtyminsButton, R.id.thirtyminsButton);
	}

	@Test
	public void colorMode() throws Exception {
		Activity menu = App.connect("iBT297", ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		ZenergyDevice device = IBluetoothManager.sharedInstance.getZenergyDevice();
		// The test waits for the device's brightness to be filled in before it opens the card.
		App.waitFor(() -> device.brightness != null);
		openCard(menu, "Color Mode");
		HorizontalPicker picker = (HorizontalPicker) menu.findViewById(R.id.picker);
		// Moving three items left lands on Single Color, and only the label is checked, not the
		// index.
		swipe(picker, 3);
		App.idle(200);
		assertEquals("Single Color", picker.getValues()[picker.getSelectedItem()]);
		View wheel = menu.findViewById(R.id.colorpicker);
		assertEquals(View.VISIBLE, wheel.getVisibility());
		// a tap on the wheel's right edge: red
		touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 2f);
		touch(wheel, MotionEvent.ACTION_UP, wheel.getWidth(), wheel.getHeight() / 2f);
		SeekBar brightness = (SeekBar) menu.findViewById(R.id.colorBar);
		brightness.setProgress(4);
		// setProgress alone does not call the listener's stop-tracking method, so the test calls
		// it as a finished drag would.
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		// Three writes are expected: 0402 with 03 for Single Color, 0402 with the tapped colour,
		// and 0404 with 05 for the bar's progress 4.
		App.waitFor(() -> speaker.log.contains(App.packet("0402", "03")) && speaker.log.contains(App.packet("0402", "64FF0000"))
				&& speaker.log.contains(App.packet("0404", "05")));

		// the speaker switches to Glow by itself: picker and preview follow
		speaker.receive(Speaker.packet(4, 0x02, new byte[] {9}));
		// A 0402 packet from the speaker with 9 selects Glow in the picker, hides the wheel and
		// swaps the preview image, while the brightness bar keeps its progress 4.
		App.waitFor(() -> "Glow".contentEquals(picker.getValues()[picker.getSelectedItem()]));
		assertEquals(View.GONE, wheel.getVisibility());
		assertEquals(R.drawable.light_glow, shadowOf(((ImageView) menu.findViewById(R.id.center_image)).getDrawable()).getCreatedFromResId());
		assertEquals(4, brightness.getProgress());
	}

	@Test
	public void musicModeSourceAndVolume() throws Exception {
		Activity menu = App.connect("iBT297", ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		App.waitFor(() -> IBluetoothManager.sharedInstance.getZenergyDevice().volume != null);
		// The card opens only between two query rounds; see endOfRound.
		endOfRound(speaker);
		openCard(menu, "Music Mode");
		SeekBar volume = (SeekBar) menu.findViewById(R.id.volumeBar);
		assertEquals(10, volume.getProgress());
		volume.setProgress(20);
		// Progress 20 goes out as hex 14 only once the drag ends, hence the listener call.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		App.waitFor(() -> speaker.log.contains(App.packet("0204", "14")));
		// turned up on the speaker itself: the bar follows
		speaker.receive(Speaker.packet(2, 0x04, new byte[] {25}));
		// A 0204 packet from the speaker with 25 moves the bar there, and waitFor allows for the
		// hop through the main looper.
		App.waitFor(() -> volume.getProgress() == 25);

		HorizontalPicker source = (HorizontalPicker) menu.findViewById(R.id.audio_source_picker);
		assertEquals("Radio", source.getValues()[1]);
		// Swiping one item selects Radio. This sends 0013 with 03 and puts the FM fragment in the
		// content frame.
		swipe(source, 1);
		App.idle(500);
		App.waitFor(() -> speaker.log.contains(App.packet("0013", "03")));
		assertTrue(menu.getFragmentManager().findFragmentById(android.R.id.content) instanceof NewFMFragment);
	}

	@Test
	public void fmRadio() throws Exception {
		fmRadio("iBT297", 1, "016214");
	}

	/** On the library path the speaker answers 0503 only in radio mode, which choosing Radio puts it in. */
	@Test
	public void fmRadioLibraryPath() throws Exception {
		fmRadio("iBT233", 2, "016202");
	}

	/** radio: the source picker's Radio item; stored: preset 1 at 98.2 as the app sends it for the model. */
	static void fmRadio(String model, int radio, String stored) throws Exception {
		Activity menu = App.connect(model, ADDRESS);
		Speaker speaker = Speaker.find(ADDRESS);
		// the speaker is tuned to 98.1
		speaker.receive(Speaker.packet(5, 0x04, new byte[] {98, 10}));
		endOfRound(speaker);
		openCard(menu, "Music Mode");
		// The Radio item's position differs by model, hence the radio parameter.
		swipe(menu.findViewById(R.id.audio_source_picker), radio);
		App.idle(500);
		HorizontalPicker dial = (HorizontalPicker) menu.findViewById(R.id.fm_source_picker);
		App.waitFor(() -> text(menu, R.id.selected_fm_station).equals("98.1"));
		assertEquals("98.1", dial.getValues()[dial.getSelectedItem()]);

		// Tapping right of the selected station steps up by 0.1, from 98.1 to 98.2, and tunes the
		// speaker.
		tapRight(dial);
		App.waitFor(() -> speaker.log.contains(App.packet("0504", "6214")));
		menu.findViewById(R.id.setPreset).performClick();
		// Set Preset opens a list dialog, and position 1 stores the current station with a payload
		// that differs by model and so is passed in.
		pick(ShadowDialog.getLatestDialog(), 1);
		App.waitFor(() -> speaker.log.contains(App.packet("0506", stored)));
		tapRight(dial);
		App.waitFor(() -> speaker.log.contains(App.packet("0504", "621E")));
		// The index of the 98.3 tune makes the preset recall below prove a new tune logged after
		// it.
		int tuned = speaker.log.lastIndexOf(App.packet("0504", "621E"));
		endOfRound(speaker);
		// Two whole rounds are waited out before the label is read.
		endOfRound(speaker);
		assertEquals("98.3", text(menu, R.id.selected_fm_station));

		// preset 2 recalled: the speaker's preset reply moves the dial and tunes to it
		menu.findViewById(R.id.preset_two).performClick();
		// The recall sends 0505 with 01. The speaker's preset reply then leads to a fresh 98.2
		// tune that must come after the 98.3 one.
		App.waitFor(() -> speaker.log.contains(App.packet("0505", "01")) && speaker.log.lastIndexOf(App.packet("0504", "6214")) > tuned);
		endOfRound(speaker);
		assertEquals("98.2", text(menu, R.id.selected_fm_station));
		assertEquals("98.2", dial.getValues()[dial.getSelectedItem()]);
		assertEquals(R.drawable.preset_selected_border, shadowOf(menu.findViewById(R.id.preset_two).getBackground()).getCreatedFromResId());

		((SeekBar) menu.findViewById(R.id.fm_volumeSeekBar)).setProgress(12);
		// This bar writes on a progress change with no stop-tracking call, and 12 goes out as 0C.
		App.waitFor(() -> speaker.log.contains(App.packet("0204", "0C")));
	}

	static void assertMarked(Activity activity, int marked, int unmarked) {
		// Marking is told apart only by the background's source drawable: the selected border for
		// the chosen button, the plain border for the other.
		assertEquals(R.drawable.button_selected_border, shadowOf(activity.findViewById(marked).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_border, shadowOf(activity.findViewById(unmarked).getBackground()).getCreatedFromResId());
	}

	/** Opens a row's option list and taps an option. */
	static void pick(Activity activity, int row, int list, int position) throws InterruptedException {
		activity.findViewById(row).performClick();
		App.idle(200);
		// The idles before and after the item click let the list appear and the choice be handled.
		shadowOf((ListView) activity.findViewById(list)).performItemClick(position);
		App.idle(200);
	}

	/** Taps an item of a list dialog. */
	static void pick(Dialog dialog, int position) throws InterruptedException {
		App.idle(200);
		// The idle before the tap lets the dialog's list fill, and the idle after it lets the
		// choice take effect.
		shadowOf((ListView) dialog.findViewById(R.id.spinnerList)).performItemClick(position);
		App.idle(200);
	}

	/** Swipes a picker left by that many items. */
	static void swipe(View picker, int items) {
		// Starting from the middle, each item moves the release a third of the width to the left;
		// with 3 items the finger ends half a width past the left edge.
		float y = picker.getHeight() / 2f, x = picker.getWidth() / 2f;
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		touch(picker, MotionEvent.ACTION_UP, x - items * picker.getWidth() / 3f, y);
	}

	/** Taps the item right of the selected one. */
	static void tapRight(View picker) {
		// Five sixths of the width is the middle of the right third, where the item after the
		// selected one sits when three items show.
		float x = picker.getWidth() * 5 / 6f, y = picker.getHeight() / 2f;
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		touch(picker, MotionEvent.ACTION_UP, x, y);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0, and the event goes straight to the view
		// rather than through the window.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void openCard(Activity menu, String title) throws InterruptedException {
		LinearLayout cards = (LinearLayout) menu.findViewById(R.id.layoutparent);
		// Every card whose title matches is clicked. With no match nothing is clicked and the idle
		// still runs, so a wrong title shows up only as later failed view lookups.
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			if (title.equals(((TextView) card.findViewById(R.id.menu_name)).getText().toString())) {
				card.performClick();
			}
		}
		App.idle(500);
	}

	/**
	 * Waits out the sync round in progress (its last query is 0012), so that the music screen, which
	 * registers as an observer before its views are set, opens between two rounds.
	 */
	static void endOfRound(Speaker speaker) throws InterruptedException {
		// Only a 0012 logged after this point ends the wait, and the 600 ms sleep then adds real
		// time on the test thread before the caller goes on.
		int asked = speaker.log.lastIndexOf(App.packet("0012", ""));
		App.waitFor(() -> speaker.log.lastIndexOf(App.packet("0012", "")) > asked);
		Thread.sleep(600);
	}
}
