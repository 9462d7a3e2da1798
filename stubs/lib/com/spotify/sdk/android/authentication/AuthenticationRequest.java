// Stands in for the Spotify Android SDK's AuthenticationRequest: holds what a login asks for.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
	/**
	 * Public here; the SDK keeps these private behind getters such as getClientId and getScopes.
	 */
	public final String clientId, redirectUri;
	public final AuthenticationResponse.Type type;
	public final String[] scopes;

	AuthenticationRequest(String clientId, AuthenticationResponse.Type type, String redirectUri, String[] scopes) {
		this.clientId = clientId;
		this.type = type;
		this.redirectUri = redirectUri;
		this.scopes = scopes;
	}

	public static class Builder {
		private final String clientId, redirectUri;
		private final AuthenticationResponse.Type type;
		private String[] scopes;

		public Builder(String clientId, AuthenticationResponse.Type type, String redirectUri) {
			this.clientId = clientId;
			this.type = type;
			this.redirectUri = redirectUri;
		}

		public Builder setScopes(String[] scopes) {
			this.scopes = scopes;
			return this;
		}

		public AuthenticationRequest build() {
			return new AuthenticationRequest(clientId, type, redirectUri, scopes);
		}
	}
}
