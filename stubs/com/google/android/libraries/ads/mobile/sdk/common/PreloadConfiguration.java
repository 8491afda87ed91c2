// Stand-in for the Google Mobile Ads SDK ("nextgen"): no network, no real ads; it serves blank ads at once.
package com.google.android.libraries.ads.mobile.sdk.common;

public class PreloadConfiguration {
    /** Buffer size when none is given. */
    static final int BUFFER_POR_DEFECTO = 2;

    private final int bufferSize;

    public PreloadConfiguration(AdRequest request) {
        this(request, BUFFER_POR_DEFECTO);
    }

    public PreloadConfiguration(AdRequest request, int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
