// Stands in for the Spotify Android SDK's player Config: the token and client id a player uses.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
	public final String oauthToken, clientId;

	public Config(Context context, String oauthToken, String clientId) {
		this.oauthToken = oauthToken;
		this.clientId = clientId;
	}
}
