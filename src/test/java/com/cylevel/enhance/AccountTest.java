/*
 * Robolectric tests that drive the account screens as a user would: logging in and out from the
 * Smart Button card, the start after login that fetches the user, devices and plugs, the sign-up
 * and password reset errors, and the web page screen. The simulated Servers answer each request
 * and record it, and the tests check those records and the alert texts. The static helpers at the
 * end open the card, log in and catch the next alert.
 */
package com.cylevel.enhance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.enhance.activity.DiscoverActivity;
import com.cylevel.enhance.activity.LoginActivity;
import com.cylevel.enhance.activity.ResetPasswordActivity;
import com.cylevel.enhance.activity.SignUpActivity;
import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.activity.WebViewActivity;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.sim.Servers;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Optional;
import java.util.function.Supplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 logged in, J21 (log in, sign up, reset password, log out) and J24. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Before login the card hides its list and shows Login. Logging in swaps both, and logging out
	 * swaps them back.
	 */
	@Test
	public void loginFromSmartButtonCardThenLogout() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		View card = smartButton(menu);
		ListView list = (ListView) card.findViewById(R.id.listView1);
		assertEquals(View.INVISIBLE, list.getVisibility());
		LoginActivity login = openLogin(menu, card);
		type(login, R.id.editTextEmail, "sam@example.com");
		type(login, R.id.editTextPassword, "wrong");
		// A wrong password first brings the server's error text as an alert, and the real login
		// follows on the same screen.
		assertEquals("Unable to log in with provided credentials.", alertAfter(login.findViewById(R.id.buttonLogin)::performClick));
		logIn(menu, login);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, card.findViewById(R.id.buttonLogin).getVisibility());

		// In the logged-in list, item 8 asks to log out. Confirming the positive button does it.
		assertEquals("Logout sam@example.com?", alertAfter(() -> shadowOf(list).performItemClick(8)));
		lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The short idle lets the logout run on the main looper before the visibility checks.
		App.idle(100);
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.buttonLogin).getVisibility());
	}

	/**
	 * A login screen opened on its own leads to the splash, which fetches the account, devices,
	 * products and plugs before going on to discovery.
	 */
	@Test
	public void loggedInStartLoadsAccountDevicesAndPlugs() throws Exception {
		App.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editTextEmail, "sam@example.com");
		type(login, R.id.editTextPassword, "secret123");
		login.findViewById(R.id.buttonLogin).performClick();
		App.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Activity splash = App.next(login, SplashActivity.class);
		// The user and device calls carry the token the login gave. The plug call carries the key
		// stored for the user on the simulated server.
		assertTrue(Servers.await("GET", "/ihome/api/v3/user/").authorization.startsWith("token "));
		assertNotNull(Servers.await("GET", "/ihome/api/v3/device/"));
		assertNotNull(Servers.await("GET", "/evrythng/products"));
		assertEquals("evt-key-sam", Servers.await("GET", "/evrythng/thngs").authorization);
		// Idling past the splash's wait lets it start the discover screen.
		App.idle(1100);
		assertEquals(DiscoverActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** The EVRYTHNG key the cloud gives at login is kept encrypted in chunks and sent whole, however long, whatever was kept before. */
	@Test
	public void longEvrythngKeysAreSentWhole() throws Exception {
		App.start();
		// Reaches into the simulated server's user record so each round can hand out a different
		// key at login.
		JsonObject sam = ((JsonObject) ReflectionHelpers.getStaticField(Servers.class, "ihome")).getAsJsonArray("users").get(0).getAsJsonObject();
		// The keys are 600, 300 and then 800 characters long, so a shorter key after a longer one
		// shows that nothing of the earlier key is left in what is sent.
		for (String key : new String[] {"a".repeat(600), "b".repeat(300), "c".repeat(800)}) {
			sam.addProperty("evrythng_api_key", key);
			// Requests before the mark belong to earlier rounds, so only this round's plug call is
			// read.
			int mark = Servers.requests.size();
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.editTextEmail, "sam@example.com");
			type(login, R.id.editTextPassword, "secret123");
			login.findViewById(R.id.buttonLogin).performClick();
			App.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			App.next(login, SplashActivity.class);
			Supplier<Optional<Servers.Request>> thngs = () -> Servers.requests.subList(mark, Servers.requests.size()).stream().filter(r -> r.path.equals("/evrythng/thngs")).findFirst();
			App.waitFor(() -> thngs.get().isPresent());
			assertEquals(key, thngs.get().get().authorization);
		}
	}

	/**
	 * Sign-up is checked three times on one screen: with a malformed email, with an email the
	 * server already holds, and with a new one.
	 */
	@Test
	public void signUpChecksFieldsAndShowsServerError() throws Exception {
		App.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.textViewSignUp).performClick();
		SignUpActivity signUp = App.next(login, SignUpActivity.class);
		type(signUp, R.id.editTextFirstName, "Ann");
		type(signUp, R.id.editTextLastName, "Lee");
		type(signUp, R.id.editTextEmail, "ann@");
		type(signUp, R.id.editTextPassword, "password1");
		type(signUp, R.id.editTextPasswordRepeat, "password1");
		// A malformed email brings the format alert, and focus goes back to the email field.
		assertEquals("The email format entered is not valid. Please use a valid email address.", alertAfter(signUp.findViewById(R.id.buttonSubmit)::performClick));
		assertTrue(signUp.findViewById(R.id.editTextEmail).hasFocus());

		type(signUp, R.id.editTextEmail, "sam@example.com");
		// A taken email returns the server's error text as the alert.
		assertEquals("A user with that email already exists.", alertAfter(signUp.findViewById(R.id.buttonSubmit)::performClick));

		type(signUp, R.id.editTextEmail, "ann@example.com");
		signUp.findViewById(R.id.buttonSubmit).performClick();
		App.waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
		assertEquals(SplashActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
		// The recorded register request carries the first name that was typed.
		assertEquals("Ann", Servers.await("POST", "/ihome/api/v3/register/").json().getAsJsonObject().get("first_name").getAsString());
	}

	/**
	 * Reset first with an unknown email, which gets the server's error, and then with a known one,
	 * which gets the confirmation.
	 */
	@Test
	public void resetPasswordShowsServerErrorThenConfirms() throws Exception {
		App.start();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.textViewForgotPassword).performClick();
		ResetPasswordActivity reset = App.next(login, ResetPasswordActivity.class);
		type(reset, R.id.editTextEmail, "nobody@example.com");
		assertEquals("There is no account with this email.", alertAfter(reset.findViewById(R.id.buttonReset)::performClick));

		type(reset, R.id.editTextEmail, "sam@example.com");
		assertTrue(alertAfter(reset.findViewById(R.id.buttonReset)::performClick).startsWith("Your password has been reset."));
		lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle(100);
		// Confirming the success alert starts the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		// The reset request is recorded with the email as its JSON body.
		assertTrue(Servers.requests.toString().contains("POST /ihome/api/v3/password/reset/ {\"email\":\"sam@example.com\"}"));
	}

	/**
	 * The page given in the weburl extra is the one the WebView loads.
	 */
	@Test
	public void webPageIsShown() throws Exception {
		String page = Servers.baseUrl() + "/ihome/support/iBT297";
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("weburl", page)).setup().get();
		assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	// ---- steps shared with SmartButtonTest

	/** Taps the menu's Smart Button card and returns the screen it opens. */
	static View smartButton(Activity menu) throws Exception {
		// Clicks each card titled Smart Button. The 500 ms idle lets the fragment commit before
		// the content frame's fragment is read.
		ViewGroup cards = (ViewGroup) menu.findViewById(R.id.layoutparent);
		for (int i = 0; i < cards.getChildCount(); i++)
			if (((TextView) cards.getChildAt(i).findViewById(R.id.menu_name)).getText().toString().equals("Smart Button"))
				cards.getChildAt(i).performClick();
		App.idle(500);
		return menu.getFragmentManager().findFragmentById(android.R.id.content).getView();
	}

	/** Taps the card's Login button: the login screen covers the menu. */
	static LoginActivity openLogin(Activity menu, View card) throws Exception {
		card.findViewById(R.id.buttonLogin).performClick();
		// performPause is not public, so reflection pauses the menu as Android would when the
		// login screen covers it.
		ReflectionHelpers.callInstanceMethod(Activity.class, menu, "performPause");
		return App.next(menu, LoginActivity.class);
	}

	/** Logs in as sam on the login screen; the splash it opens closes and the menu shows again. */
	static void logIn(Activity menu, LoginActivity login) throws Exception {
		type(login, R.id.editTextEmail, "sam@example.com");
		type(login, R.id.editTextPassword, "secret123");
		login.findViewById(R.id.buttonLogin).performClick();
		App.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// A login started from the card finishes itself, and the splash it opens finishes too
		// instead of moving on to discovery.
		assertTrue(login.isFinishing());
		assertTrue(App.next(login, SplashActivity.class).isFinishing());
		// Resuming the menu by hand stands in for returning from the login screen, so the card can
		// show its logged-in state.
		ReflectionHelpers.callInstanceMethod(Activity.class, menu, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back from login"));
		App.idle(100);
	}

	/** Connects an iBT297, logs in from its Smart Button card and returns the card's list. */
	static ListView loggedInSmartButton() throws Exception {
		Activity menu = App.connect("iBT297", "11:22:33:44:55:66");
		View card = smartButton(menu);
		logIn(menu, openLogin(menu, card));
		App.waitFor(() -> HomeCenter.devices.size() > 0); // the plugs have loaded
		return (ListView) card.findViewById(R.id.listView1);
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	static AlertDialog lastDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps, waits for the alert that brings and returns its message. */
	static String alertAfter(Runnable tap) throws Exception {
		// Counting the dialogs shown before the tap keeps an alert from an earlier step from being
		// taken for the new one.
		int shown = ShadowDialog.getShownDialogs().size();
		tap.run();
		App.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
		return shadowOf(lastDialog()).getMessage().toString();
	}
}
