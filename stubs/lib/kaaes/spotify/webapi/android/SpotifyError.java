// Stands in for kaaes spotify-web-api-android's SpotifyError: a failed Web API call.
package kaaes.spotify.webapi.android;

import retrofit.RetrofitError;

public class SpotifyError extends Exception {
	public SpotifyError(RetrofitError error) {
		super(error);
	}
}
