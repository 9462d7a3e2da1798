// Stands in for the ExoPlayer ICY extension's IcyHttpDataSource: its metadata listener and metadata.
package saschpe.exoplayer2.ext.icy;

public class IcyHttpDataSource {
	public interface IcyMetadataListener {
		void onIcyMetaData(IcyMetadata icyMetadata);
	}

	public static class IcyMetadata {
		private final String streamTitle;

		public IcyMetadata(String streamTitle) {
			this.streamTitle = streamTitle;
		}

		public String getStreamTitle() {
			return streamTitle;
		}
	}
}
