package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/** Stand-in for ExoPlayer r1's audio renderer; it renders nothing. */
public class MediaCodecAudioTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector selector) {
    }
}
