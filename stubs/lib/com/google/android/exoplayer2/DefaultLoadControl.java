// Stands in for ExoPlayer 2's DefaultLoadControl (nothing to control here).
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
