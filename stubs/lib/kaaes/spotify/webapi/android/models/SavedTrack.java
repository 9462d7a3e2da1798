// Stands in for kaaes spotify-web-api-android's model SavedTrack (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class SavedTrack {
	public Track track;
}
