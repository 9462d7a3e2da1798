// Stands in for the Spotify Android SDK's player Error codes (only the ones the stand-in reports).
package com.spotify.sdk.android.player;

public enum Error {
	kSpErrorFailed, kSpErrorNotLoggedIn
}
