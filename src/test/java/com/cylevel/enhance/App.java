package com.cylevel.enhance;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.DiscoverActivity;
import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.sim.GattSpeakers;
import com.cylevel.enhance.sim.Servers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a user does: from the splash, through the screens it opens. */
public class App {
	/** A fresh phone (see HostedApp): servers and speakers reset, the app at its splash. */
	public static DiscoverActivity start() throws Exception {
		Servers.reset();
		Speaker.clear();
		GattSpeakers.install(RuntimeEnvironment.getApplication());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(1100);
		return next(splash, DiscoverActivity.class);
	}

	/** Starts the app, lets the speaker of that model advertise, taps it and returns the screen it opens. */
	public static Activity connect(String model, String address) throws Exception {
		DiscoverActivity discover = start();
		Speaker.add(model, address);
		GattSpeakers.advertise();
		idle(500);
		ListView list = (ListView) discover.findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		idle(3000);
		return next(discover, Activity.class);
	}

	/** The screen that the given one started, built and shown as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		Class<? extends Activity> started = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return type.cast(Robolectric.buildActivity(started, intent).setup().get());
	}

	/** Lets the main looper and the app's real-time timers run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A packet as the app writes it and the speaker logs it. */
	public static String packet(String command, String payload) {
		return String.format("01FE0000%s%02X00%s", command, payload.length() / 2 + 8, payload);
	}

	/** Lets the main looper run for that long, the speaker's and servers' answers included. */
	public static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}
}
