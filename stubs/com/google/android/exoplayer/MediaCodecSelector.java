package com.google.android.exoplayer;

/** Stand-in for ExoPlayer r1's codec selector. */
public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
