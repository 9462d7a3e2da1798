// Stands in for the Spotify Android SDK's Spotify: makes the stand-in player and reports it initialised on the main looper.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

public class Spotify {
	/** The player in use, for tests; null once destroyed. */
	public static SpotifyPlayer player;

	public static SpotifyPlayer getPlayer(Config config, Object owner, final SpotifyPlayer.InitializationObserver observer) {
		final SpotifyPlayer p = player = new SpotifyPlayer(config);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				observer.onInitialized(p);
			}
		});
		return p;
	}

	public static void destroyPlayer(Object owner) {
		if (owner == player) player = null;
	}
}
