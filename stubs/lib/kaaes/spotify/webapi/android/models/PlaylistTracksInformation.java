// Stands in for kaaes spotify-web-api-android's model PlaylistTracksInformation (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class PlaylistTracksInformation {
	public int total;
}
