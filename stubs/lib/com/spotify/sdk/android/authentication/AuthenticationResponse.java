// Stands in for the Spotify Android SDK's AuthenticationResponse: a type and, for CODE, the code.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
	public enum Type { CODE, TOKEN, ERROR, EMPTY, UNKNOWN }

	private final Type type;
	private final String code;

	public AuthenticationResponse(Type type, String code) {
		this.type = type;
		this.code = code;
	}

	public Type getType() {
		return type;
	}

	public String getCode() {
		return code;
	}
}
