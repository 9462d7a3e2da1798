// Stands in for the Spotify Android SDK's Player interface.
package com.spotify.sdk.android.player;

public interface Player {
	interface OperationCallback {
		void onSuccess();

		void onError(Error error);
	}

	void playUri(OperationCallback callback, String uri, int index, int positionInMs);

	void pause(OperationCallback callback);

	void resume(OperationCallback callback);

	boolean logout();

	void addConnectionStateCallback(ConnectionStateCallback callback);
}
