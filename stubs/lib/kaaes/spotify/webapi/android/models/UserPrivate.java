// Stands in for kaaes spotify-web-api-android's model UserPrivate (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class UserPrivate {
	public String id;
}
