// Stands in for kaaes spotify-web-api-android's model ArtistSimple (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
	public String name;
}
