// Stand-in for the Five ad SDK's ad interface: no SDK is served here; a marker that the ad views
// implement and that the listener gets back.
package com.five_corp.ad;

public interface FiveAdInterface {
}
