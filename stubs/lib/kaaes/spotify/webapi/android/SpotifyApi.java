// Stands in for kaaes spotify-web-api-android's SpotifyApi: a retrofit 1.9 client of the Web API at System property spotify.api.url.
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {
	private String accessToken;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public SpotifyService getService() {
		return new RestAdapter.Builder().setEndpoint(System.getProperty("spotify.api.url", "https://api.spotify.com/v1"))
			.setRequestInterceptor(new RequestInterceptor() {
				@Override
				public void intercept(RequestFacade request) {
					if (accessToken != null) request.addHeader("Authorization", "Bearer " + accessToken);
				}
			}).build().create(SpotifyService.class);
	}
}
