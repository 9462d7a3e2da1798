// Stands in for the Spotify Android SDK's AuthenticationClient: the login screen's intent goes out unanswered, and the response is EMPTY unless a test has set one.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {
	public static final String ACTION_LOGIN = "com.spotify.sdk.android.authentication.LOGIN";
	/** Set only by tests; there is no Spotify login here. */
	public static AuthenticationResponse testResponse;

	public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
		// no activity handles this intent; a test may answer it (ShadowActivity.receiveResult)
		activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("client_id", request.clientId), requestCode);
	}

	public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
		return testResponse != null ? testResponse : new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
	}
}
