// Stands in for kaaes spotify-web-api-android's SpotifyCallback: a retrofit Callback whose failures come as SpotifyError.
package kaaes.spotify.webapi.android;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class SpotifyCallback<T> implements Callback<T> {
	public abstract void failure(SpotifyError error);

	@Override
	public void failure(RetrofitError error) {
		failure(new SpotifyError(error));
	}
}
