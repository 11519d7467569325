package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer r1's buffer allocator. */
public class DefaultAllocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
