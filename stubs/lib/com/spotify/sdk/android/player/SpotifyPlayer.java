// Stands in for the Spotify Android SDK's SpotifyPlayer: plays nothing, but keeps the URI it was asked to play and whether it is paused.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

public class SpotifyPlayer implements Player {
	public interface InitializationObserver {
		void onInitialized(SpotifyPlayer player);

		void onError(Throwable error);
	}

	public final Config config;
	public boolean loggedIn, paused;
	public String uri;

	SpotifyPlayer(Config config) {
		this.config = config;
	}

	@Override
	public void playUri(OperationCallback callback, String uri, int index, int positionInMs) {
		this.uri = uri;
		paused = false;
		done(callback);
	}

	@Override
	public void pause(OperationCallback callback) {
		paused = true;
		done(callback);
	}

	@Override
	public void resume(OperationCallback callback) {
		paused = false;
		done(callback);
	}

	@Override
	public boolean logout() {
		loggedIn = false;
		return true;
	}

	/** The player logs in with its token once it has a callback to tell, on the main looper as the SDK does. */
	@Override
	public void addConnectionStateCallback(final ConnectionStateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loggedIn = config.oauthToken != null;
				if (loggedIn) callback.onLoggedIn();
				else callback.onLoginFailed(Error.kSpErrorFailed);
			}
		});
	}

	private void done(OperationCallback callback) {
		if (callback == null) return;
		if (loggedIn && uri != null) callback.onSuccess();
		else callback.onError(loggedIn ? Error.kSpErrorFailed : Error.kSpErrorNotLoggedIn);
	}
}
