// Stands in for kaaes spotify-web-api-android's model AlbumSimple (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
	public String name, uri;
	public List<Image> images;
}
