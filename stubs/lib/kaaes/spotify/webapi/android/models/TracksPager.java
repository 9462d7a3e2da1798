// Stands in for kaaes spotify-web-api-android's model TracksPager (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class TracksPager {
	public Pager<Track> tracks;
}
