package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/** Stand-in for ExoPlayer r1's sample source: it keeps the URI it would read. */
public class ExtractorSampleSource {
    public final Uri uri;

    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator, int bufferSize) {
        this.uri = uri;
    }
}
