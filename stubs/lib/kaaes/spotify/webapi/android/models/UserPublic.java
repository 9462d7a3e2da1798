// Stands in for kaaes spotify-web-api-android's model UserPublic (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

public class UserPublic {
	public String display_name;
}
