// Stand-in for Google Mobile Ads' ad request: the SDK's API is not served here; an empty value
// object made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
