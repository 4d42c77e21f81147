// Stand-in for the Ad Generation SDK's native ad: no SDK is served here. A type only: the ADG
// stand-in never receives an ad, so none is ever made.
package com.socdm.d.adgeneration.nativead;

public class ADGNativeAd {
}
