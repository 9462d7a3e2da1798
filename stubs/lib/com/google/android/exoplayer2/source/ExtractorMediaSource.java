// Stands in for ExoPlayer 2's ExtractorMediaSource: the URI to play and the data source factory to read it with.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class ExtractorMediaSource {
	public final Uri uri;
	public final Object dataSourceFactory;

	ExtractorMediaSource(Uri uri, Object dataSourceFactory) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
	}

	public static class Factory {
		private final Object dataSourceFactory;

		public Factory(Object dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public ExtractorMediaSource createMediaSource(Uri uri) {
			return new ExtractorMediaSource(uri, dataSourceFactory);
		}
	}
}
