// Stands in for ExoPlayer 2's DefaultTrackSelector (nothing to select here).
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
