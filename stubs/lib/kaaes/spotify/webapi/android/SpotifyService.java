// Stands in for kaaes spotify-web-api-android's SpotifyService: the Web API calls the app makes.
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.AlbumsPager;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistsPager;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.TracksPager;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Only these calls exist here; the library has many more, including overloads taking a map of
 * query options.
 */
public interface SpotifyService {
	@GET("/me")
	UserPrivate getMe();

	@GET("/users/{id}/playlists")
	void getPlaylists(@Path("id") String userId, Callback<Pager<PlaylistSimple>> callback);

	@GET("/me/tracks")
	void getMySavedTracks(Callback<Pager<SavedTrack>> callback);

	@GET("/search?type=track")
	void searchTracks(@Query("q") String q, Callback<TracksPager> callback);

	@GET("/search?type=album")
	void searchAlbums(@Query("q") String q, Callback<AlbumsPager> callback);

	@GET("/search?type=playlist")
	void searchPlaylists(@Query("q") String q, Callback<PlaylistsPager> callback);
}
