// Stands in for ExoPlayer 2's ExoPlaybackException (only passed to listeners).
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
}
