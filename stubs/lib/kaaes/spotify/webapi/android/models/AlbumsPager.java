// Stands in for kaaes spotify-web-api-android's model AlbumsPager (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class AlbumsPager {
	public Pager<AlbumSimple> albums;
}
