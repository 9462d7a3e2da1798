// Stands in for ExoPlayer 2's SimpleExoPlayer: plays nothing, but keeps the source and playWhenReady, goes BUFFERING then READY after prepare, IDLE after stop, and tells its listeners on the main looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
	public ExtractorMediaSource source;
	public boolean playWhenReady;
	private int state = STATE_IDLE;

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			report(state);
		}
	}

	public int getPlaybackState() {
		return state;
	}

	/**
	 * resetPosition and resetState are ignored here; in ExoPlayer they decide whether the playback
	 * position and timeline are kept.
	 */
	public void prepare(final ExtractorMediaSource source, boolean resetPosition, boolean resetState) {
		this.source = source;
		setState(STATE_BUFFERING);
		handler.post(new Runnable() {
			public void run() {
				if (SimpleExoPlayer.this.source == source && state == STATE_BUFFERING) setState(STATE_READY);
			}
		});
	}

	public void stop() {
		source = null;
		setState(STATE_IDLE);
	}

	private void setState(int state) {
		this.state = state;
		report(state);
	}

	private void report(final int state) {
		final boolean playWhenReady = this.playWhenReady;
		handler.post(new Runnable() {
			public void run() {
				for (EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}
}
