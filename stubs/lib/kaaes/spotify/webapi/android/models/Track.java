// Stands in for kaaes spotify-web-api-android's model Track (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
	public String name, uri;
	public List<ArtistSimple> artists;
	public AlbumSimple album;
}
