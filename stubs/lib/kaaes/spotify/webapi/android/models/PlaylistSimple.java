// Stands in for kaaes spotify-web-api-android's model PlaylistSimple (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class PlaylistSimple {
	public String name, uri;
	public UserPublic owner;
	public PlaylistTracksInformation tracks;
	public List<Image> images;
}
