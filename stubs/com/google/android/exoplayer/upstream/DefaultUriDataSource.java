package com.google.android.exoplayer.upstream;

import android.content.Context;

/** Stand-in for ExoPlayer r1's URI data source. */
public class DefaultUriDataSource {
    public DefaultUriDataSource(Context context, Object listener, String userAgent, boolean allowCrossProtocolRedirects) {
    }
}
