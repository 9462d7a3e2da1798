// Stands in for kaaes spotify-web-api-android's model Image (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class Image {
	public String url;
}
