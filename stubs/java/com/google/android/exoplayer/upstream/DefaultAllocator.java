// Stand-in for ExoPlayer v1 (not served): hands out buffers of one size.
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    public final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
