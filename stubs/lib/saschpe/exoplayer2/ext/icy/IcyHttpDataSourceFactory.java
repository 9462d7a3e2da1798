// Stands in for the ExoPlayer ICY extension's IcyHttpDataSourceFactory: keeps the user agent and the metadata listener.
package saschpe.exoplayer2.ext.icy;

/**
 * Holds its arguments only; the extension's factory also implements createDataSource, which this
 * one lacks.
 */
public class IcyHttpDataSourceFactory {
	public final String userAgent;
	public final IcyHttpDataSource.IcyMetadataListener icyMetadataListener;

	IcyHttpDataSourceFactory(String userAgent, IcyHttpDataSource.IcyMetadataListener icyMetadataListener) {
		this.userAgent = userAgent;
		this.icyMetadataListener = icyMetadataListener;
	}

	public static class Builder {
		private final String userAgent;
		private IcyHttpDataSource.IcyMetadataListener listener;

		public Builder(String userAgent) {
			this.userAgent = userAgent;
		}

		public Builder setIcyMetadataChangeListener(IcyHttpDataSource.IcyMetadataListener listener) {
			this.listener = listener;
			return this;
		}

		public IcyHttpDataSourceFactory build() {
			return new IcyHttpDataSourceFactory(userAgent, listener);
		}
	}
}
