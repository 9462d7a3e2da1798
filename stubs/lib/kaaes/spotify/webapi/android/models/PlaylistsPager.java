// Stands in for kaaes spotify-web-api-android's model PlaylistsPager (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class PlaylistsPager {
	public Pager<PlaylistSimple> playlists;
}
