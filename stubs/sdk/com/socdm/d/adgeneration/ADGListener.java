// Stand-in for the Ad Generation SDK's ad listener: no SDK is served here. Written in Java so
// that overrides may declare the error code nullable or not; every method does nothing by default.
package com.socdm.d.adgeneration;

public abstract class ADGListener {

    public void onReceiveAd() {
    }

    public void onReceiveAd(Object ad) {
    }

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onClickAd() {
    }
}
