// Stand-in for the parts of an Android device that Robolectric lacks: OkHttp's URL handling,
// an adapter that is on, media info for what MediaPlayer plays, and a DownloadManager that finishes.
package com.cylevel.enhance.sim;

import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import static org.robolectric.Shadows.shadowOf;

public class Host {
	private static boolean urlFactory;

	public static void install() {
		KeyStoreProvider.install();
		if (!urlFactory) {
			try {
				URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
			} catch (Error alreadySet) {
				// set by an earlier sandbox of this JVM
			}
			urlFactory = true;
		}
		Servers.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// as on a phone, a call in the wrong state reports an error instead of throwing
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	/** Fetches each request the app gave DownloadManager into its destination and reports it done. */
	public static void finishDownloads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		for (long id = 0; id < shadowOf(manager).getRequestCount(); id++) {
			DownloadManager.Request request = shadowOf(manager).getRequest(id);
			Uri destination = shadowOf(request).getDestination();
			try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
					FileOutputStream out = new FileOutputStream(new File(destination.getPath()))) {
				in.transferTo(out);
			}
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
	}
}
