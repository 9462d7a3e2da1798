// The start command's host: starts the local servers and two simulated speakers (one of each path),
// then the app in Robolectric as Android would (HomeCenter, then the launcher SplashActivity), follows
// the screens it opens, prints the one showing and writes its PNG.
package com.cylevel.enhance.sim;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.actions.ibluz.speaker.Speaker;
import com.cylevel.enhance.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		GattSpeakers.install(RuntimeEnvironment.getApplication());
		Speaker.add("iBT297", "11:22:33:44:55:66");
		Speaker.add("iBT90", "11:22:33:44:55:77");
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			GattSpeakers.advertise();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null || next.getComponent() == null) break;
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View root = screen.getWindow().getDecorView();
		// The screen is drawn at a fixed 480 by 800 pixels, not at the emulated device's display
		// size, so the layout is measured to that frame.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("screen.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing: " + screen.getClass().getSimpleName() + " (" + png + ")");
	}
}
