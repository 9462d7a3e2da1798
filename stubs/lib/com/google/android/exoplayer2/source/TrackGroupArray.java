// Stands in for ExoPlayer 2's TrackGroupArray (only passed to listeners).
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
