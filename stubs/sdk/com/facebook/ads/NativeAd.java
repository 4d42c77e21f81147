// Stand-in for Audience Network's native ad, which the app only meets when ADG hands one over:
// the ADG stand-in never does, so none is ever made.
package com.facebook.ads;

import android.view.View;

public class NativeAd {

    public void registerViewForInteraction(View view) {
    }
}
