// Stands in for kaaes spotify-web-api-android's model Pager (only the fields the app reads).
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
	public List<T> items;
}
