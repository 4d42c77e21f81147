// Stand-in for Google Mobile Ads' ad size: the SDK's API is not served here; only the size the
// app names.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
